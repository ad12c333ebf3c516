/*
 * Searches saved clipboard entries for the clipboard result category and supplies the toolbar used
 * on them. search turns the key into a LIKE filter on textOrUri. That filter is one substring
 * pattern, or one pattern per whitespace-separated word joined by OR. It asks the ORM for at most
 * 100 entries, newest first by createTime. The toolbar is built on the first getMenu call and kept
 * in the inherited menu field for reuse.
 */
package app.search2;

import com.galnono.android.FooApp;
import com.galnono.android.clipboard.FVClipboardItem;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.modules.fs.ui.widget.AbsMultiMenuWidget;
import com.galnono.android.simpleorm.OrmEntity;

import java.util.List;

import app.util2.ResourceUtil;
import app.task.CancelChecker;

public abstract class ClipboardSearchPlugin extends BaseCategory {
    public ClipboardSearchPlugin(int id) {
        super(id);
    }

    @Override
    public AbsMultiMenuWidget getMenu() {
        if (this.menu != null) {
            return this.menu;
        }
        this.menu = new ClipboardToolbar(FooApp.context);
        return this.menu;
    }

    @Override
    public String getKey() {
        return "clipboard";
    }


    @Override
    public String getLabel(int count) {
        return ResourceUtil.getString(R.string.clipboard) + " (" + formatCount(count) + ")";
    }

    @Override
    public List search(String key, CancelChecker canceled) {
        // A null key returns null, not an empty list, so callers must handle both.
        if (key == null) {
            return null;
        }
        StringBuilder cause = new StringBuilder();
        cause.append("textOrUri like ?");
        // A one-word or blank key keeps this single pattern, which matches the whole key as a
        // substring.
        String[] parmas = new String[1];
        parmas[0] = "%" + key + "%";


        // For a multi-word key such as "foo  bar", the words are foo and bar. The filter becomes
        // "textOrUri like ? OR textOrUri like ?" with %foo% and %bar%, so an entry matches if it
        // contains any one word.
        String[] words = key.trim().split("\\s+");
        if (words.length > 1) {
            parmas = new String[words.length];
            for (int i = 0; i < words.length; i++) {
                if (i != 0) {
                    cause.append(" OR textOrUri like ?");
                }
                parmas[i] = "%" + words[i] + "%";
            }
        }

        // Patterns go in as bound parameters. Rows come back newest first, at most 100, and the
        // cancel checker is passed on to the query.
        return OrmEntity.query(FVClipboardItem.class, false, cause.toString(), parmas, null, null, "createTime desc", "100", canceled);
    }
}

/*
 * Edit dialog for bookmarks. With a single "web" bookmark it shows name, address and parent-folder
 * inputs; otherwise it shows only the folder input. The chosen parent is kept in parentId, which
 * starts at the first item's parent and changes when the user picks a folder. The caller reads
 * getParentId, getName and getUrl after isValid passes.
 */
package app.filetype;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import callback.DataCallback;
import app.talretro.StringIds;
import app.item.BookmarkItem;
import app.item.BookmarkRecord;
import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import bookmark.BookmarkManager;

import com.galnono.android.FooApp;
import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.dialog.input.FVChoiceInput;
import com.galnono.android.dialog.input.FVEditInput;

import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class EditBookmarkDialog extends StandardDialog {
    private FVEditInput nameInput;
    private FVEditInput webInput;
    private FVChoiceInput folderInput;
    /**
     * Parent folder id currently chosen, initially the first item's parentId.
     */
    private long parentId;

    public EditBookmarkDialog(Context cxt, List<BookmarkItem> items, TaskContext taskContext) {
        super(cxt, ResourceUtil.getString(StringIds.action_edit), taskContext);
        nameInput = null;
        webInput = null;
        folderInput = null;
        mContext = cxt;
        View editView = ThemeLayoutInflater.from(cxt).inflate(R.layout.edit_bookmark_dialog, null);
        setBodyView(editView);
        nameInput = editView.findViewById(R.id.input_1);
        webInput = editView.findViewById(R.id.input_2);
        folderInput = editView.findViewById(R.id.input_3);
        nameInput.setInputName(ResourceUtil.getString(StringIds.name));
        webInput.setInputName(ResourceUtil.getString(StringIds.web_site));
        folderInput.setInputName(ResourceUtil.getString(StringIds.favorite));
        // Name and address are prefilled only for a single web bookmark; for any other selection
        // both inputs are hidden.
        if (items.size() == 1 && "web".equals(items.get(0).type)) {
            nameInput.setInputValue(items.get(0).getTitle2());
            webInput.setInputValue(items.get(0).getLocation());
        } else {
            nameInput.setVisibility(View.GONE);
            webInput.setVisibility(View.GONE);
        }
        setDefaultNegativeButton();
        parentId = items.get(0).parentId;
        final BookmarkRecord record = BookmarkManager.getInstance().getNode(parentId);
        // A top-level folder (parentId 0) is labelled with its title alone; a deeper one is
        // labelled with the full path from getPath.
        String value = record.title;
        if (record.parentId != 0L)
            value = BookmarkManager.getInstance().getPath(record);
        folderInput.setValueText(value);
        folderInput.setOnChoiceClickListener(new FVChoiceInput.ChoiceClickListener() {
            @Override
            public boolean interceptClick() {
                // The picker always opens at the original parent, because this reads the record
                // captured when the dialog was built rather than the one last chosen.
                String url = BookmarkManager.getInstance().getUrl(record.bookmarkId);
                FooApp.WebWidgetHelper
                        .shareFiles(url, ResourceUtil.getString(StringResources.action_move_to), true, null, new DataCallback() {
                            @Override
                            public void onData(Object key, Object value) {
                                if (value == null)
                                    return;
                                BookmarkRecord record = BookmarkManager.getInstance().findByPath((String)value);
                                // A picked folder updates both the stored id and the shown path; a
                                // null value keeps the previous choice.
                                parentId = record.bookmarkId;
                                folderInput.setValueText(BookmarkManager.getInstance().getPath(record));
                            }
                        }, taskContext);
                return true;
            }
        });
    }

    public long getParentId() {
        return parentId;
    }

    public String getName() {
        // Returns the trimmed name; getUrl returns untrimmed text, and the toolbar trims it.
        return nameInput.getInputValue().trim();
    }

    public String getUrl() {
        return webInput.getInputValue();
    }

    /**
     * Checks the name, then the address, and marks only the first empty field. A whitespace-only
     * value counts as filled, because TextUtils.isEmpty tests only for null or zero length.
     */
    public boolean isValid() {
        String name = nameInput.getInputValue();
        if (TextUtils.isEmpty(name)) {
            nameInput.setErrorText(ResourceUtil.getString(StringIds.can_not_be_null));
            return false;
        }
        String url = webInput.getInputValue();
        if (TextUtils.isEmpty(url)) {
            webInput.setErrorText(ResourceUtil.getString(StringIds.can_not_be_null));
            return false;
        }
        return true;
    }
}

/*
 * Wraps a link shortcut as workflow data, using its title as the name and offering no children.
 * storeTo writes the shortcut into a nested bundle that loadFrom rebuilds through Shortcut.create,
 * and two items merge by comparing their uri.
 */
package workflow3;

import app.items.LinkShortcut;
import app.items.Shortcut;
import app.util2.BinaryBundle;
import workflow2.WfData;

public class ShortcutItem extends WfData {
    public LinkShortcut shortcut;

    public ShortcutItem() {
        super(25);
    }

    @Override
    public String getName() {
        return shortcut != null ? shortcut.title : "";
    }

    @Override
    public WfData getChild(int idx) {
        return null;
    }

    @Override
    public void loadFrom(BinaryBundle bb) {
        super.loadFrom(bb);
        BinaryBundle sc = (BinaryBundle) bb.get("wf_app_shortcut", null);
        if (sc != null) {
            shortcut = (LinkShortcut) Shortcut.create(sc);
        }
    }

    @Override
    public boolean canMerge(WfData data) {
        if (!this.matches(data)) {
            return false;
        }

        // A null shortcut on either side never merges, even with another null shortcut.
        return shortcut != null && ((ShortcutItem)data).shortcut != null && shortcut.uri.equals(((ShortcutItem)data).shortcut.uri);

    }

    @Override
    public void storeTo(BinaryBundle bb) {
        super.storeTo(bb);
        if (shortcut != null) {
            BinaryBundle sc = new BinaryBundle();
            shortcut.writeTo(sc);
            bb.putObject("wf_app_shortcut", sc);
        }
    }
}

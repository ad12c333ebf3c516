package menu;

import java.util.ArrayList;
import java.util.List;

import app.util2.ResourceUtil;
import app.util2.StringResources;
import workflow2.WorkflowActivity;

/**
 * A row of the workflow editor's action menu: a submenu (kind 0) or an action that
 * WorkflowActivity.create(groupId, id, menuId) builds. Names and icons come from
 * WorkflowActivity.getSubtypeLabel / getSubtypeValue; a type with several actions gets a submenu.
 */
public class ActivityMenuItem {
    // {type, number of subtypes, submenu name}; one subtype: the action stands at the root
    private static final int[][] TYPES = {
            {1, 1, 0}, {23, 1, 0}, {20, 1, 0}, {2, 1, 0}, {12, 1, 0}, {9, 2, 0}, {15, 1, 0}, {17, 1, 0},
            {16, 4, StringResources.variable}, {19, 1, 0}, {24, 1, 0}, {21, 3, StringResources.dialog}, {3, 1, 0},
            {5, 8, StringResources.app_plugin_name}, {7, 15, StringResources.txt}, {8, 13, StringResources.file},
            {10, 7, StringResources.web_page}, {13, 5, StringResources.music_plugin_name},
            {22, 2, 0}, {14, 14, StringResources.screen}, {6, 33, StringResources.system},
            {18, 10, StringResources.state}, {4, 1, 0}, {11, 59, StringResources.action}};

    public static final ActivityMenuItem ROOT = buildRoot();

    private final int kind;
    private final int groupId;
    private final int menuId;
    private final String name;
    private final int iconRes;
    private ActivityMenuItem parent;
    private final List children = new ArrayList();

    private ActivityMenuItem(int kind, int groupId, int menuId, String name, int iconRes) {
        this.kind = kind;
        this.groupId = groupId;
        this.menuId = menuId;
        this.name = name;
        this.iconRes = iconRes;
    }

    private static ActivityMenuItem buildRoot() {
        ActivityMenuItem root = new ActivityMenuItem(0, 0, 0, null, 0);
        for (int[] t : TYPES) {
            List actions = new ArrayList();
            for (int sub = 0; sub < t[1]; sub++) {
                String label = WorkflowActivity.getSubtypeLabel(t[0], sub);
                if (label != null && label.length() > 0)
                    actions.add(new ActivityMenuItem(1, t[0], sub, label, WorkflowActivity.getSubtypeValue(t[0], sub)));
            }
            if (actions.isEmpty())
                continue;
            ActivityMenuItem owner = root;
            if (actions.size() > 1 && t[2] != 0) {
                owner = new ActivityMenuItem(0, t[0], 0, ResourceUtil.getString(t[2]), ((ActivityMenuItem) actions.get(0)).iconRes);
                root.add(owner);
            }
            for (Object a : actions)
                owner.add((ActivityMenuItem) a);
        }
        return root;
    }

    private void add(ActivityMenuItem child) {
        child.parent = this;
        children.add(child);
    }

    /** A parentless list of every action whose name contains text, case ignored. */
    public static ActivityMenuItem search(String text) {
        ActivityMenuItem result = new ActivityMenuItem(0, 0, 0, text, 0);
        collect(ROOT, text.toLowerCase(), result.children);
        return result;
    }

    private static void collect(ActivityMenuItem item, String text, List out) {
        for (Object o : item.children) {
            ActivityMenuItem c = (ActivityMenuItem) o;
            if (c.kind == 0)
                collect(c, text, out);
            else if (c.name.toLowerCase().contains(text))
                out.add(c);
        }
    }

    public int getKind() {
        return kind;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getMenuId() {
        return menuId;
    }

    public String getName() {
        return name;
    }

    public int getIconRes() {
        return iconRes;
    }

    public ActivityMenuItem getParent() {
        return parent;
    }

    public List getChildren() {
        return children;
    }
}

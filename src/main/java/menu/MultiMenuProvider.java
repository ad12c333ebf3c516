package menu;

import com.galnono.android.widget.multimenu.MultiMenuLayout;

import java.util.List;

/**
 * Fills the row of menu views of a MultiMenuLayout. The layout binds itself through bindLayout and
 * then asks for the first update.
 */
public abstract class MultiMenuProvider {
    protected MultiMenuLayout menuLayout;

    public void bindLayout(MultiMenuLayout layout) {
        this.menuLayout = layout;
    }

    public void updateMenus() {
        refreshMenus();
    }

    public abstract List getMenus2();

    public abstract void refreshMenus();
}

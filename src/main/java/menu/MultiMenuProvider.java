package menu;

import android.graphics.Bitmap;
import android.view.View;

import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.widget.multimenu.MultiMenuLayout;

import java.util.List;

import app.util2.ImageUtils;

/**
 * Fills the row of menu views of a MultiMenuLayout. The layout binds itself through bindLayout and
 * then asks for the first update.
 */
public abstract class MultiMenuProvider {
    protected MultiMenuLayout menuLayout;

    /**
     * One fixed entry of the row: its icon resource doubles as its id.
     */
    public static class MultiMenuItem {
        final int icon;
        final String title;
        final View.OnClickListener clickListener;
        final View.OnLongClickListener longClickListener;

        public MultiMenuItem(int icon, String title, View.OnClickListener l, View.OnLongClickListener ll) {
            this.icon = icon;
            this.title = title;
            this.clickListener = l;
            this.longClickListener = ll;
        }

        public int getId() {
            return icon;
        }

        public boolean isEnabled() {
            return true;
        }

        /** Corner bitmap drawn over the icon; none by default. */
        public Bitmap getIcon() {
            return null;
        }
    }

    public void bindLayout(MultiMenuLayout layout) {
        this.menuLayout = layout;
    }

    public void updateMenus() {
        refreshMenus();
    }

    public abstract List getMenus2();

    public void refreshMenus() {
        refresh();
    }

    /**
     * Shows the MultiMenuItems of getMenus2 on the layout's views, in order; disabled items are
     * dimmed and not clickable, and views beyond the list are hidden.
     */
    public void refresh() {
        if (menuLayout == null) {
            return;
        }
        List items = getMenus2();
        int i = 0;
        for (; items != null && i < items.size() && i < menuLayout.menuItems.size(); i++) {
            MultiMenuItem item = (MultiMenuItem) items.get(i);
            MenuImageView view = (MenuImageView) menuLayout.menuItems.get(i);
            boolean enabled = item.isEnabled();
            view.setVisibility(View.VISIBLE);
            view.setImageResource(item.icon);
            view.setDrawText(item.title);
            view.setCornerBitmap(item.getIcon());
            ImageUtils.setEnabledAlpha(view, enabled);
            view.setOnClickListener(enabled ? item.clickListener : null);
            view.setOnLongClickListener(enabled ? item.longClickListener : null);
        }
        for (; i < menuLayout.menuItems.size(); i++) {
            ((View) menuLayout.menuItems.get(i)).setVisibility(View.GONE);
        }
    }
}

package menu;

import android.view.View;

import com.galnono.android.fooclasses.MenuImageView;

import java.util.List;

/**
 * One entry of a multi-selection menu row; each method gets the current selection.
 */
public interface MenuItem {
    boolean isAvailable(List selected);

    int getIconRes(List selected);

    String getText(List selected);

    View.OnClickListener getClickListener();

    View.OnLongClickListener getLongClickListener();

    boolean isMoreButton();

    void bindView(MenuImageView view, List selected);
}

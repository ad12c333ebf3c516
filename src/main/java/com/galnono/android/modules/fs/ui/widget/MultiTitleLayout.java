/*
 * Title bar shown while items are being selected. It reports the selected count out of the total,
 * toggles its select-all button between select and unselect, and dims the interval button when the
 * selection has no gaps. It acts as the MenuActionListener for a selection controller and forwards
 * clicks and selectability checks to the overridable hooks canSelectItem and onItemSelected.
 * initViews must run before updateMenus, and setSelectHandler before any button is tapped, because
 * the click handlers call into the FileListView it stores.
 */
package com.galnono.android.modules.fs.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnono.android.fooclasses.MenuImageView;

import java.util.List;

import app.talretro.StringIds;
import app.item.ExtraItem;
import app.util2.ResourceUtil;
import fileview.FileListView;
import com.galnono.android.galnono.fvvideoplayer.R;

public class MultiTitleLayout<T extends ExtraItem> extends LinearLayout implements SelectableListController.MenuActionListener {
    MenuImageView backView = null;
    MenuImageView intervalView = null;
    MenuImageView selectAllView = null;
    TextView selectionInfoView = null;

    FileListView selectHandler;

    public MultiTitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Disabled buttons drop to half opacity as well as ignoring taps.
     */
    private void setViewEnabled(ImageView view, boolean enabled) {
        if (enabled) {
            view.setAlpha(1.0f);
            view.setEnabled(true);
        } else {
            view.setAlpha(0.5f);
            view.setEnabled(false);
        }
    }

    public void initViews() {
        backView = findViewById(R.id.iv_back);
        backView.setDrawTextColor(ResourceUtil.getColor2(R.color.text_title_bar));
        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectHandler.refresh();
            }
        });


        intervalView = findViewById(R.id.iv_select_interval);
        intervalView.setDrawTextColor(ResourceUtil.getColor2(R.color.text_title_bar));
        intervalView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectHandler.hideAll();
            }
        });

        selectAllView = findViewById(R.id.iv_select_all);
        selectAllView.setDrawTextColor(ResourceUtil.getColor2(R.color.text_title_bar));
        selectionInfoView = findViewById(R.id.tv_selection_info);
    }

    /**
     * Hook for subclasses; by default every item may be selected.
     */
    public boolean canSelectItem(T item) {
        return true;
    }

    public void onItemSelected(T item) {

    }

    @Override
    public void handleItemClick(Object item) {
        // The cast is unchecked, so an item of the wrong type only fails where a subclass uses it
        // as T.
        onItemSelected((T) item);
    }

    @Override
    public boolean isEnabled(int action) {
        return true;
    }

    @Override
    public void updateMenus(List selectedItems, int totalSize, int firstSelectedIndex, int lastSelectedIndex) {

        // Shown as the selected count over the total, for example "3/10".
        selectionInfoView.setText(selectedItems.size() + "/" + totalSize);
        // When every item is selected, including 0 of 0, the button switches to its unselect icon
        // and label. Its click listener is replaced on each update to match that state.
        if (totalSize == selectedItems.size()) {
            // cancel all selections
            selectAllView.setImageResource(R.drawable.toolbar_unselect);
            selectAllView.setDrawText(ResourceUtil.getString(StringIds.action_mode_unselect_all));
            selectAllView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectHandler.showAll();
                }
            });

        } else {
            selectAllView.setImageResource(R.drawable.toolbar_selectall);
            selectAllView.setDrawText(ResourceUtil.getString(StringIds.action_mode_select_all));
            selectAllView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectHandler.onBackPressed();
                }
            });

        }

        // Interval selection is enabled only when the span from the first to the last selected
        // index contains unselected items. For example, first 2 and last 6 give a span of 5: with
        // 3 selected it is enabled, with 5 selected it is not. A single selected index always
        // disables it.
        if (lastSelectedIndex == firstSelectedIndex || (lastSelectedIndex - firstSelectedIndex + 1) <= selectedItems.size()) {
            setViewEnabled(intervalView, false);
        } else {
            setViewEnabled(intervalView, true);
        }
    }

    @Override
    public boolean isSelectable(Object obj) {
        return canSelectItem((T) obj);
    }

    @Override
    public void setMenuVisible(boolean visible) {
        // GONE takes the bar out of the layout rather than only hiding it.
        if (visible)
            setVisibility(View.VISIBLE);
        else
            setVisibility(View.GONE);
    }

    public void setSelectHandler(FileListView selectHandler) {
        this.selectHandler =  selectHandler;

    }
}

/*
 * Defines the contract for editing tools used with a CropEditor. attach hands over the editor,
 * setActive switches the tool on or off, and the remaining methods receive touch events, two
 * drawing passes and a release call. ToggleIcons marks a menu view as selected and tints it when
 * it is an ImageView.
 */
package com.galnono.android.widget.imgwidget;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import editor.CropEditor;
import app.theme.ThemeManager2;
import app.util2.ResourceUtil;
import com.galnono.android.galnono.fvvideoplayer.R;

public interface ImageEditPlugin {
    boolean setActive(boolean active, Runnable retractRunnable);
    boolean onEditTouch(MotionEvent event);
    void attach(CropEditor editor);
    void onRelease();
    void onDrawContent(Canvas canvas);
    void onDrawOver(Canvas canvas);

    static abstract class ToggleIcons {
        static void setToggled(View view, boolean toggle) {
            if (view instanceof ImageView) {
                ImageView image1 = (ImageView) view;
                // Untoggling passes a tint of 0. The selected state is set on any view, but the
                // tint is set only on ImageViews.
                int c = toggle ? ResourceUtil.getColor2(R.color.filter_icon_select) : 0;
                ThemeManager2.setTintColor(image1, c);
            }
            view.setSelected(toggle);
        }
    }
}

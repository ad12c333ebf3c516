/*
 * Provides a floating draw toolbar for editing over a screen recording, built on
 * FVImageEditDrawModule. setupEditor attaches a VideoEditorCanvas and binds undo, redo, close and
 * the eraser's long press to it. It also recolors the menu icons white with the current tool
 * highlighted. The button handlers use editor2, so setupEditor must run before the buttons are
 * tapped. dispatchTouchEvent makes the whole toolbar draggable: once the finger passes a small
 * slop, the toolbar follows it within bounds and the gesture stops reaching the buttons.
 */
package com.galnono.android.galnono.screencapture;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.fooclasses.SelfDrawView;
import com.galnono.android.galnono.fvvideoplayer.R;
import com.galnono.android.galnono.videoeditor.VideoEditorCanvas;
import com.galnono.android.widget.imgwidget.FVImageEditDrawModule;

import app.theme.ThemeManager2;
import app.util2.DisplayUtil;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

public class ScreenrecorderEditModule extends FVImageEditDrawModule {
    /**
     * Distance in pixels from the down point that a move must exceed, on either axis, before the
     * touch becomes a drag.
     */
    private static final float touchSlop = ViewDimens.dpToPx(10);
    /**
     * Horizontal bound: x must stay strictly between edgeMargin minus width and width minus
     * edgeMargin. With a 300 px wide toolbar and an edgeMargin of 120 px, x is kept inside (-180,
     * 180).
     */
    private static final float edgeMargin = ViewDimens.dpToPx(40);
    public interface OnCloseListener {
        void onClose();
    }
    private OnCloseListener closeListener;
    private VideoEditorCanvas editor2;

    private float lastRawX;
    private float lastRawY;
    /**
     * minY is left at 0 in this class and maxY is reset to the display height on every down, so y
     * must stay strictly between 0 and that height.
     */
    private float minY;
    private float maxY;

    private float downRawX;
    private float downRawY;
    private boolean dragging;
    /**
     * Paints unselected SelfDrawView icons solid white, with SRC_IN keeping only their shape.
     */
    private ColorFilter unselectedFilter = new PorterDuffColorFilter(ResourceUtil.getColor2(R.color.white),
            PorterDuff.Mode.SRC_IN);

    public ScreenrecorderEditModule(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    private void setupUndoButton() {
        MenuImageView undoButton = findViewById(R.id.foo_widget_image_menu_undo);
        undoButton.setDrawText(ResourceUtil.getString(R.string.undo));
        undoButton.setColorFilter(Color.WHITE);
        undoButton.setOnClickListener(view -> {
            editor2.undo();
            editor2.invalidateView();
        });
    }

    private void setupRedoButton() {
        MenuImageView redoButton = findViewById(R.id.foo_widget_image_menu_redo);
        redoButton.setDrawText(ResourceUtil.getString( R.string.redo));
        redoButton.setColorFilter(Color.WHITE);
        redoButton.setOnClickListener(view -> {
            editor2.redo();
            editor2.invalidateView();
        });
    }

    private void setupCloseButton() {
        MenuImageView closeButton = findViewById(R.id.foo_widget_image_menu_close);
        closeButton.setDrawText(ResourceUtil.getString(R.string.action_close));
        closeButton.setColorFilter(Color.WHITE);
        closeButton.setOnClickListener(view -> {
            if (closeListener != null) {
                closeListener.onClose();
            }
        });
    }

    private void setupEraserButton() {
        MenuImageView eraser = this.findViewById(R.id.foo_widget_image_menu_edit_eraser);
        // A long press wipes the whole canvas at once.
        eraser.setMark(true, normalIconColor);
        eraser.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                editor2.clear();
                return true;
            }
        });
    }

    /**
     * Paints every menu view in its unselected colors. setupEditor runs this before highlighting
     * the current tool, so the highlight is not overwritten.
     */
    private void resetIconColors() {
        for (View v : menuViews) {
            if (v instanceof ImageView) {
                ThemeManager2.setTintColor((ImageView) v, ResourceUtil.getColor2(R.color.white));
            }
            if (v instanceof SelfDrawView) {
                ((SelfDrawView) v).setSelectionColors(false,
                        ResourceUtil.getColor2(R.color.filter_icon_select),
                        ResourceUtil.getColor2(R.color.white));
                ((SelfDrawView) v).setUnselectedColorFilter(unselectedFilter);
            }
        }
    }

    public void setupEditor(VideoEditorCanvas editor, OnCloseListener closeListener1) {
        // Attaches first so the base module holds the editor before any button or tool selection
        // uses it.
        super.attach(editor);
        editor2 = editor;
        closeListener = closeListener1;

        resetIconColors();
        setupUndoButton();
        setupRedoButton();
        setupCloseButton();
        setupEraserButton();
        setMenuItemSelected(menuViews[toolMode], true);
        showApplyAll = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        float rawX = ev.getRawX();
        float rawY = ev.getRawY();
        if (action == MotionEvent.ACTION_DOWN) {
            lastRawX = rawX;
            lastRawY = rawY;
            downRawX = rawX;
            downRawY = rawY;
            dragging = false;
            maxY = DisplayUtil.getDisplayHeight(FooApp.context);
        } else if (action == MotionEvent.ACTION_MOVE) {
            // dx and dy are measured from the last accepted position, while the slop test uses the
            // down point. lastRawX and lastRawY only advance when a move on that axis is accepted,
            // so movement blocked at a bound builds up until the finger comes back.
            float dx = ev.getRawX() - lastRawX;
            float dy = ev.getRawY() - lastRawY;
            if (Math.abs(rawX - downRawX) > touchSlop
                    || Math.abs(rawY - downRawY) > touchSlop) {
                float nx = getX() + dx;
                float ny = getY() + dy;
                // Each axis is checked on its own, so the toolbar can still slide vertically while
                // it is pinned horizontally.
                if (nx > edgeMargin - getWidth() && nx < getWidth() - edgeMargin) {
                    setX(getX() + dx);
                    lastRawX = ev.getRawX();
                }
                if (ny > minY && ny < maxY) {
                    setY(getY() + dy);
                    lastRawY = ev.getRawY();
                }

                // On the first drag move, a cancel copy goes to the children so a pressed button
                // does not fire when the finger lifts. The copy is recycled because obtain hands
                // out a pooled event.
                if (!dragging) {
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                dragging = true;
            }
        }

        // Once dragging, every later event of the gesture, including the up, is consumed here. The
        // flag is cleared on the next down.
        if (dragging) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void setMenuItemSelected(View selected, boolean v) {
        if (selected instanceof ImageView) {
            ThemeManager2.setTintColor((ImageView) selected,
                    v ? ResourceUtil.getColor2(R.color.filter_icon_select) : ResourceUtil.getColor2(R.color.white));
        }
        selected.setSelected(v);
        if (selected instanceof SelfDrawView) {
            ((SelfDrawView) selected).setSelectionColors(v,
                    ResourceUtil.getColor2(R.color.filter_icon_select),
                    ResourceUtil.getColor2(R.color.white));
            ((SelfDrawView)selected).setUnselectedColorFilter(unselectedFilter);
        }
        selected.invalidate();
    }
}

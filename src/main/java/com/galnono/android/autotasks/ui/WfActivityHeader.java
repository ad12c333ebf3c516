/*
 * Header row for one workflow action: bindAction looks up its child views and fills the icon,
 * title and sequence label. It also wires the delete, disable and expand handlers and the
 * container touch handler. Those handlers read listener fields that are set separately, so the
 * setters can be called before or after binding and take effect on the next click. Tapping the
 * container expands the action and holding it fires the stored long-click listener. The enabled
 * flag, toggled by enable and disable, gates only the tap-to-expand path.
 */
package com.galnono.android.autotasks.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galnono.android.dialog.MessageDialog;
import com.galnono.android.fooclasses.BorderFrameLayout;
import com.galnono.android.fooclasses.CircleImageView;

import app.model.FloatWindowManager;
import app.util2.AndroidUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public class WfActivityHeader extends BorderFrameLayout {

    CircleImageView iconView;
    TextView nameText;
    CircleImageView delView;
    TextView seqText;
    View containerView;
    CircleImageView addView;
    CircleImageView disableView;
    CircleImageView expandView;
    boolean enabled = true;




    public WfActivityHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    /**
     * Does nothing until bindAction has run, since addView is found there; the same holds for
     * setDelVisible, setSeqNumber, setParamAddListener and setTitle.
     */
    public void setAddVisible(boolean visible) {
        if (addView != null) {
            AndroidUtils.setVisibilitySafe(addView, visible ? VISIBLE : GONE);
        }
    }

    public void setDelVisible(boolean visible) {
        if (delView != null) {
            AndroidUtils.setVisibilitySafe(delView, visible ? VISIBLE : GONE);
        }
    }

    /**
     * Only the container tap checks this flag; the expand button still forwards to expandListener.
     */
    public void disable() {
        enabled = false;
    }


    /**
     * Same as bindAction with expand passed as true.
     */
    public void setAction(String title, int iconBgColor, Bitmap icon, int actionIndex, int bitmapFilterColor, boolean global, boolean disable, OnClickListener  clickListener) {
        bindAction(title, iconBgColor, icon, actionIndex, bitmapFilterColor, global, disable, true, clickListener);
    }

    public void bindAction(String title, int iconBgColor, Bitmap icon, int actionIndex, int bitmapFilterColor, boolean global, boolean disable, boolean expand, OnClickListener  clickListener) {
        // Views are looked up only on the first bind, so bitmapFilterColor and the
        // theme-background flags are applied once and later binds reuse them.
        if (iconView == null) {
            iconView = findViewById(R.id.wf_action_header_icon);
            iconView.setEnableThemeBitmapBg(true);
            iconView.setFilterColor(bitmapFilterColor);
            nameText = findViewById(R.id.wf_action_header_name);
            delView = findViewById(R.id.wf_action_header_del);
            delView.setEnableThemeBitmapBg(true);
            seqText = findViewById(R.id.wf_action_header_seq);
            addView = findViewById(R.id.wf_action_header_add);
            disableView = findViewById(R.id.wf_action_header_disable);
            expandView = findViewById(R.id.wf_action_header_expand);
        }
        // The italic grey style is only set here; it is not reset when global is false.
        if (global) {
            nameText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
            nameText.setTextColor(ResourceUtil.getColor2(R.color.text_ff888888));
        }
        iconView.setBgByTheme(true, iconBgColor);
        iconView.setImageBitmap(icon);
        iconView.setOnClickListener(clickListener);
        nameText.setText(title);
        // Deletion asks for confirmation first, and without a delListener the tap does nothing at
        // all.
        delView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delListener != null) {

                    MessageDialog dialog = new MessageDialog(delView.getContext(), ResourceUtil.getString(StringResources.delete_confirm), FloatWindowManager.getUICreatorOf(delView));
                    dialog.setDefaultNegativeButton();
                    // The positive button closes the dialog, then passes the original
                    // delete-button view to delListener.
                    dialog.setPositiveButton(StringResources.button_confirm, vv -> {
                        dialog.dismiss();
                        delListener.onClick(v);
                    });
                    dialog.show();
                }
            }
        });
        // Two-digit zero padding: index 7 shows "07" and 123 shows "123". Zero or negative hides
        // the label, and the positive branch does not change visibility.
        if (actionIndex > 0)
            seqText.setText(String.format("%02d", actionIndex));
        else
            AndroidUtils.setVisibilitySafe(seqText, GONE);

        // Listener fields are read at click time, so setDisableListener and setExpandListener work
        // whether called before or after bindAction.
        disableView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (disableListener != null) {
                    disableListener.onClick(v);
                }
            }
        });
        setDisableEnabled(disable);

        expandView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandListener != null) {
                    expandListener.onClick(v);
                }
            }
        });
        setExpandEnabled(expand);

        containerView = findViewById(R.id.wf_action_header_container);
        // A short tap without movement expands; holding schedules the long-click callback.
        containerView.setOnTouchListener(new OnTouchListener() {

            // Each bind creates a new listener with its own copy of this state: the time and
            // screen position of the last ACTION_DOWN.
            long downTime = 0;
            int downX;
            int downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downTime = System.currentTimeMillis();
                    downX = (int) event.getRawX();
                    downY = (int) event.getRawY();

                    // Clears any pending long press from an earlier gesture, and the flag that
                    // would suppress the tap.
                    removeCallbacks(longPressRunnable);
                    longPressed = false;
                    if (longClickListener != null) {
                        postDelayed(longPressRunnable, ViewDimens.LONG_PRESS_TIMEOUT);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();
                    // Moving past the touch slop on either axis cancels the long press and returns
                    // the event unconsumed.
                    if (Math.abs(x - downX) > ViewDimens.getTouchSlop() || Math.abs(y - downY) > ViewDimens.getTouchSlop()) {
                        removeCallbacks(longPressRunnable);
                        return false;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // CANCEL is handled like UP, so a cancelled gesture that stayed within the
                    // slop and was short can still expand.
                    removeCallbacks(longPressRunnable);
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();
                    if ((Math.abs(x - downX) > ViewDimens.getTouchSlop() || Math.abs(y - downY) > ViewDimens.getTouchSlop())) {
                        return false;
                    }
                    // A long press that already fired suppresses the expand. Otherwise, with down
                    // at 1000 ms and up at 1250 ms, the 250 ms gap is under 300 and expandListener
                    // runs if enabled; up at 1400 ms does nothing.
                    if (!longPressed) {
                        if (System.currentTimeMillis() - downTime < 300 && expandListener != null && enabled) {
                            expandListener.onClick(v);
                        }
                    }
                    downTime = 0;
                    downX = 0;
                    downY = 0;

                    longPressed = false;
                }
                // Returning true for down, in-slop moves and short taps keeps the rest of the
                // gesture coming to this listener.
                return true;
            }
        });
    }


    public void enable() {
        enabled = true;
    }

    /**
     * Formats like bindAction, but returns silently if bindAction has not looked up seqText yet.
     */
    public void setSeqNumber(int actionIndex) {
        if (seqText == null) return;

        if (actionIndex > 0) {
            seqText.setText(String.format("%02d", actionIndex));
        } else
            AndroidUtils.setVisibilitySafe(seqText, GONE);
    }

    public void setDisableEnabled(boolean disable) {

    }

    public void setExpandEnabled(boolean enabled) {

    }



    public void setDisableListener(OnClickListener listener) {
        this.disableListener = listener;
    }


    public void setExpandListener(OnClickListener listener) {
        this.expandListener = listener;
    }

    OnClickListener delListener = null;

    OnClickListener disableListener = null;
    OnClickListener expandListener = null;
    

    
    public void setOnDelListener(OnClickListener listener) {
        delListener = listener;
    }

    /**
     * The listener is stored here rather than passed to super, so the platform's own long-click
     * handling is never registered. The callback runs only from longPressRunnable, after the
     * container is held for LONG_PRESS_TIMEOUT.
     */
    OnLongClickListener longClickListener = null;
    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        longClickListener = listener;
    }

    public void setParamAddListener(OnClickListener l) {
        if (addView != null)
            addView.setOnClickListener(l);
    }

    /**
     * Set by longPressRunnable and read on ACTION_UP, so a hold does not also count as a tap.
     */
    boolean longPressed = false;
    /**
     * Posted on ACTION_DOWN and removed on large moves, UP and CANCEL. It rechecks the listener
     * because the listener may be cleared while the post is waiting.
     */
    Runnable longPressRunnable = new Runnable() {

        @Override
        public void run() {
            if (longClickListener != null) {
                longPressed = true;
                longClickListener.onLongClick(WfActivityHeader.this);
            }
        }
    };

    public void setTitle(String title) {
        if (nameText != null)
            nameText.setText(title);
    }
}

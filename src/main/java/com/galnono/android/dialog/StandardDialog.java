/*
 * Gives BaseDialog a fixed layout with a title bar, a body container, up to three bottom buttons
 * and up to three title action icons. The constructor inflates the layout through getDialogView
 * and binds each button to a forwarder that reads its listener field at click time. It then calls
 * setFullScreen, which picks one of two layout variants and binds the title views and body
 * container, and only then calls setTitle and setBodyView, which depend on those bindings. Each
 * button setter stores the text and listener and shows the bottom bar, so buttons can be set or
 * replaced at any time after construction.
 */
package com.galnono.android.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnono.android.fooclasses.MenuImageView;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.ImageUtils;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.AndroidUtils;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public class StandardDialog extends BaseDialog {
    protected TextView tvCancel;
    private View.OnClickListener middleBtnListener;
    private View.OnClickListener negativeBtnListener;
    private View.OnClickListener positiveBtnListener;
    private TextView tvTitle;
    private View titlebarContainer;
    private FrameLayout titleTextContainer;
    private MenuImageView vTitleActionIcon;
    private MenuImageView vTitleActionIcon2;
    private MenuImageView vTitleActionIcon3;
    private TextView tvMiddle;
    private TextView tvConfirm;
    private View vBottomBtnLayout;
    /**
     * This initializer runs after BaseDialog's constructor but before this class's constructor
     * body, so the binding that setFullScreen makes in that body is not overwritten.
     */
    private FrameLayout _fLayout = null;
    /**
     * Read by the title's forwarder on each click, so it can be set after construction through
     * setTitleClickeListener.
     */
    View.OnClickListener titleClickListener = null;

    public StandardDialog(Context context, String title, TaskContext uiCreator) {
        this(context, title, null, uiCreator);
    }

    public StandardDialog(Context context, String title, View bodyView, TaskContext uiCreator) {
        this(context, title, bodyView, false, uiCreator);
    }

    public StandardDialog(Context context, String title, View bodyView, boolean fullScreen, TaskContext uiCreator) {
        super(context, uiCreator);
        mContext = context;
        vBottomBtnLayout = dialogView.findViewById(R.id.bottom_btn_layout);
        tvConfirm = dialogView.findViewById(R.id.tv_confirm);
        tvMiddle = dialogView.findViewById(R.id.tv_middle);
        tvCancel = dialogView.findViewById(R.id.tv_cancel);
        // Each forwarder reads its listener field when clicked. A button with no listener does
        // nothing, and setters can swap listeners later without rebinding.
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveBtnListener != null) {
                    positiveBtnListener.onClick(v);
                }
            }
        });
        tvMiddle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (middleBtnListener != null) {
                    middleBtnListener.onClick(v);
                }
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeBtnListener != null) {
                    negativeBtnListener.onClick(v);
                }
            }
        });

        // Must run before setTitle and setBodyView because it assigns tvTitle and _fLayout, which
        // both of them use.
        setFullScreen(fullScreen);
        setTitle(title);
        if (tvTitle != null) {
            tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (titleClickListener != null) {
                        titleClickListener.onClick(v);
                    }
                }
            });
        }
        // The three-argument constructor passes a null bodyView, which leaves the container empty;
        // subclasses then fill it with their own setBodyView call.
        setBodyView(bodyView);
    }

    /**
     * Width fills the parent and height wraps the content, centered; a caller can pass the result
     * to show.
     */
    public FrameLayout.LayoutParams getDefaultLayoutParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        return lp;
    }

    /**
     * Each setBodyView overload clears the container first, so at most one body view is held, and
     * a null view just empties it. This form fills the container in both directions.
     */
    public void setBodyView(View v) {
        _fLayout.removeAllViews();
        if (v != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            _fLayout.addView(v, lp);
        }
    }

    public void setBodyView(View v, LayoutParams lp) {
        _fLayout.removeAllViews();
        if (v != null) {
            _fLayout.addView(v, lp);
        }
    }

    /**
     * Same as the one-argument form but with horizontal margins in pixels; for example, 16 and 16
     * inset the body 16 pixels from each side.
     */
    public void setBodyView(View v, int leftMargin, int rightMargin) {
        _fLayout.removeAllViews();
        if (v != null) {
            LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp.leftMargin = leftMargin;
            lp.rightMargin = rightMargin;
            _fLayout.addView(v, lp);
        }
    }

    @Override
    public View getDialogView() {
        // Called from BaseDialog's constructor before this class's fields are set. It relies only
        // on mContext and dialogView, both assigned in BaseDialog, and inflates the layout once.
        if (dialogView == null) {
            dialogView = ThemeLayoutInflater.from(mContext).inflate(R.layout.confirm_dialog, null);
        }
        return dialogView;
    }

    public TextView getMiddleButton() {
        return tvMiddle;
    }

    public TextView getNegativeButton() {
        return tvCancel;
    }

    public TextView getPositiveButton() {
        return tvConfirm;
    }

    public ImageView getTitleActionIcon() {
        return vTitleActionIcon;
    }

    public TextView getTitleTextView() {
        return tvTitle;
    }

    public void setBottomBtnLayoutVisibility(boolean visibility) {
        vBottomBtnLayout.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds the view next to any custom views added earlier and hides the plain title. Any
     * exception is swallowed, such as one from titleTextContainer being null because the
     * full-screen branch never binds it.
     */
    public void setCustomTitleText(View view) {
        try {
            titleTextContainer.addView(view);
            AndroidUtils.setVisibilitySafe(tvTitle, View.GONE);
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds a Cancel button that dismisses the dialog, and turns off outside dismissal at the same
     * time.
     */
    public void setDefaultNegativeButton() {
        setEnableOutsideDismiss(false);
        setNegativeButton(StringResources.button_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    // Picks the normal or the full-screen part of the layout and binds the title and content views from it
    public void setFullScreen(boolean fullScreen) {
        // Only this branch binds titleTextContainer; the full-screen branch leaves it as it was,
        // and setTitle checks it for null before use.
        if (!fullScreen) {
            dialogView.findViewById(R.id.match_parent_layout).setVisibility(View.GONE);
            dialogView.findViewById(R.id.scroll_layout).setVisibility(View.VISIBLE);
            tvTitle = dialogView.findViewById(R.id.tv_title);
            titlebarContainer = dialogView.findViewById(R.id.title_bar_container);
            titleTextContainer = dialogView.findViewById(R.id.title_text_container);
            _fLayout = dialogView.findViewById(R.id.content);

            vTitleActionIcon = dialogView.findViewById(R.id.v_title_action);
            // In both variants all three icons start hidden, and the setTitleActionIcon methods
            // reveal them.
            if (vTitleActionIcon != null)
                vTitleActionIcon.setVisibility(View.GONE);
            vTitleActionIcon2 = dialogView.findViewById(R.id.v_title_action2);
            if (vTitleActionIcon2 != null)
                vTitleActionIcon2.setVisibility(View.GONE);
            vTitleActionIcon3 = dialogView.findViewById(R.id.v_title_action3);
            if (vTitleActionIcon3 != null)
                vTitleActionIcon3.setVisibility(View.GONE);
        } else {
            dialogView.findViewById(R.id.scroll_layout).setVisibility(View.GONE);
            dialogView.findViewById(R.id.match_parent_layout).setVisibility(View.VISIBLE);
            tvTitle = dialogView.findViewById(R.id.tv_title2);
            titlebarContainer = dialogView.findViewById(R.id.title_bar_container2);
            _fLayout = dialogView.findViewById(R.id.content2);

            vTitleActionIcon = dialogView.findViewById(R.id.v_title_action_b1);
            if (vTitleActionIcon != null)
                vTitleActionIcon.setVisibility(View.GONE);
            vTitleActionIcon2 = dialogView.findViewById(R.id.v_title_action_b2);
            if (vTitleActionIcon2 != null)
                vTitleActionIcon2.setVisibility(View.GONE);
            vTitleActionIcon3 = dialogView.findViewById(R.id.v_title_action_b3);
            if (vTitleActionIcon3 != null)
                vTitleActionIcon3.setVisibility(View.GONE);
        }
    }

    public void setMiddleButton(int textId, View.OnClickListener listener) {
        setMiddleButton(ResourceUtil.getString(textId), listener);
    }

    public void setMiddleButton(String text, View.OnClickListener listener) {
        vBottomBtnLayout.setVisibility(View.VISIBLE);
        tvMiddle.setVisibility(View.VISIBLE);
        tvMiddle.setText(text);
        // With a middle button present, the confirm and cancel buttons switch to width 0 and
        // weight 1, so the LinearLayout shares the row width by weight.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tvConfirm.getLayoutParams();
        lp.weight = 1f;
        lp.width = 0;
        lp = (LinearLayout.LayoutParams) tvCancel.getLayoutParams();
        lp.weight = 1f;
        lp.width = 0;

        middleBtnListener = listener;
    }

    public void setNegativeButton(int textId, View.OnClickListener listener) {
        setNegativeButton(ResourceUtil.getString(textId), listener);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        // Showing any button also shows the bottom bar; setBottomBtnLayoutVisibility(false) can
        // hide it again.
        vBottomBtnLayout.setVisibility(View.VISIBLE);
        tvCancel.setVisibility(View.VISIBLE);
        tvCancel.setText(text);
        negativeBtnListener = listener;
    }

    public void setPositiveButton(int textId, View.OnClickListener listener) {
        setPositiveButton(ResourceUtil.getString(textId), listener);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        vBottomBtnLayout.setVisibility(View.VISIBLE);
        tvConfirm.setVisibility(View.VISIBLE);
        tvConfirm.setText(text);
        positiveBtnListener = listener;
    }

    public void setSmallBottomBtnStyle() {
        View vBlank = dialogView.findViewById(R.id.v_blank_above_btn);
        View vBlankUnder = dialogView.findViewById(R.id.v_blank_under_btn);
        ViewGroup.LayoutParams lp = vBlank.getLayoutParams();
        // Both spacers around the buttons become 6 dp, converted to pixels for this context, and
        // the bottom divider is shown.
        lp.height = ViewDimens.toPixels(mContext, 6);
        vBlank.setLayoutParams(lp);
        lp = vBlankUnder.getLayoutParams();
        lp.height = ViewDimens.toPixels(mContext, 6);
        vBlankUnder.setLayoutParams(lp);

        View bottomDivider = dialogView.findViewById(R.id.bottom_divider);
        bottomDivider.setVisibility(View.VISIBLE);
    }

    public void setTitle(String title) {
        // A null title hides both the text view and its container; an empty string still shows the
        // text view, only blank.
        if (title == null) {
            tvTitle.setVisibility(View.GONE);
            if (titleTextContainer != null)
                titleTextContainer.setVisibility(View.GONE);
        }
        else {
            if (titleTextContainer != null)
                titleTextContainer.setVisibility(View.VISIBLE);
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        }
    }

    /**
     * A missing icon view makes the call a no-op, and a resId of 0 hides the icon and drops its
     * listener. Otherwise the image, the drawn text and the listener are replaced together.
     */
    public void setTitleActionIcon(int resId, String text, View.OnClickListener listener) {
        if (vTitleActionIcon == null) {
            return;
        }
        if (resId == 0) {
            vTitleActionIcon.setVisibility(View.GONE);
            vTitleActionIcon.setOnClickListener(null);
            return;
        }

        vTitleActionIcon.setVisibility(View.VISIBLE);
        vTitleActionIcon.setImageResource(resId);
        vTitleActionIcon.setDrawText(text);
        vTitleActionIcon.setOnClickListener(listener);
    }

    /**
     * Follows the same rules as setTitleActionIcon, for the second icon.
     */
    public void setTitleActionIcon2(int resId, String text, View.OnClickListener listener) {
        if (vTitleActionIcon2 == null) {
            return;
        }
        if (resId == 0) {
            vTitleActionIcon2.setVisibility(View.GONE);
            vTitleActionIcon2.setOnClickListener(null);
            return;
        }

        vTitleActionIcon2.setVisibility(View.VISIBLE);
        vTitleActionIcon2.setImageResource(resId);
        vTitleActionIcon2.setDrawText(text);
        vTitleActionIcon2.setOnClickListener(listener);
    }

    /**
     * Delegates to ImageUtils.setEnabledAlpha; a missing icon view makes it a no-op.
     */
    public void setTitleActionIcon2Enable(boolean enable) {
        if (vTitleActionIcon2 == null) {
            return;
        }

        ImageUtils.setEnabledAlpha(vTitleActionIcon2, enable);
    }

    /**
     * Follows the same rules as setTitleActionIcon, for the third icon.
     */
    public void setTitleActionIcon3(int resId, String text, View.OnClickListener listener) {
        if (vTitleActionIcon3 == null) {
            return;
        }
        if (resId == 0) {
            vTitleActionIcon3.setVisibility(View.GONE);
            vTitleActionIcon3.setOnClickListener(null);
            return;
        }

        vTitleActionIcon3.setVisibility(View.VISIBLE);
        vTitleActionIcon3.setImageResource(resId);
        vTitleActionIcon3.setDrawText(text);
        vTitleActionIcon3.setOnClickListener(listener);
    }

    public void setTitleActionIcon3Enable(boolean enable) {
        if (vTitleActionIcon3 == null) {
            return;
        }

        ImageUtils.setEnabledAlpha(vTitleActionIcon3, enable);
    }

    public void setTitleClickeListener(View.OnClickListener listener) {
        titleClickListener = listener;
    }

    /**
     * Takes a View visibility constant and goes through AndroidUtils.setVisibilitySafe, whereas
     * setTitlebarContainerVisible calls setVisibility directly.
     */
    public void setTitleVisibility(int visibility) {
        AndroidUtils.setVisibilitySafe(titlebarContainer, visibility);
    }

    public void setTitlebarContainerVisible(boolean visible) {
        titlebarContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}

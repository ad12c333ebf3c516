/*
 * Shows a floating row of choices from a ChoiceAdapter over a FrameLayout container, in one of
 * three modes chosen by actionType: 0 for text items, 1 for icon items, and 2 for a full-width
 * toolbar with a close button. attachTo records the container and finds the parent and index of
 * menu_container. setTopOffset looks up the title and item container views, so it must run before
 * populateItems, getViewHeight, reset or setTitle, and setAdapter picks the mode. updatePosition
 * builds layout params from an anchor view or a content rectangle and hands them to addToParent,
 * after which onMeasure and onSizeChanged clamp the left margin. Taps report the item index, or -1
 * for the close button, to the ChoicesChangeListener, and hide detaches the widget and undoes any
 * toolbar shift of the sibling view.
 */
package com.galnono.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnono.android.FooApp;

import choice.ChoiceAdapter;
import callback.ChoicesChangeListener;
import app.util2.AndroidUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVFloatActionWidget extends LinearLayout {

    Context context;
    /**
     * Set true by addToParent and false by hide; isShown returns it, and updateLeftMargin only
     * acts while it is true.
     */
    boolean attached = false;

    ChoiceAdapter adapter;
    /**
     * 0 means text items, 1 icon items and 2 the full-width toolbar; setAdapter sets it and reset
     * returns it to 0.
     */
    int actionType = 0;
    /**
     * Container set by attachTo; updatePosition measures every position relative to its location
     * on screen.
     */
    FrameLayout parentContainer;
    private TextView titleView = null;
    private LinearLayout actionContainer = null;
    /**
     * Top margin for the toolbar mode; the value 0 leaves the default margin in place.
     */
    private int topOffset = 0;

    /**
     * Index in parentContainer of the child that the toolbar mode pushes down so the toolbar does
     * not cover it.
     */
    int parentIndex = 0;

    /**
     * Position of menu_container inside menuParent; -1 makes addToParent append to parentContainer
     * instead.
     */
    int menuIndex = 0;
    FrameLayout menuParent;

    /**
     * Each item view carries its adapter index as its tag and the close button carries -1, so both
     * branches pass the tag straight through as the choice; taps are ignored while no listener is
     * set.
     */
    OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dataSelectedListener != null) {
                if ((int) v.getTag() == -1) {
                    dataSelectedListener.onChoiceChanged(-1, v);
                } else {
                    dataSelectedListener.onChoiceChanged((int) v.getTag(), v);
                }
            }
        }
    };
    ChoicesChangeListener dataSelectedListener = null;
    /**
     * True while the child at parentIndex is pushed down by the toolbar height; it stops
     * updatePosition from pushing twice and tells hide to undo the shift.
     */
    boolean shifted = false;
    /**
     * When set, this rectangle replaces the anchor's bounds for text and icon placement; it is
     * taken in screen coordinates, since updatePosition subtracts the container's screen location
     * from it.
     */
    private Rect contentRect;

    public FVFloatActionWidget(Context cxt, AttributeSet attrs) {
        super(cxt, attrs);
        context = cxt;
    }


    /**
     * Applies the leftoffset saved by updatePosition as the left margin, only while attached and
     * in mode 0 or 1. It calls updateViewLayout only when the margin actually changes, so a
     * repeated measure pass does not request yet another layout. Example: container 1080 wide,
     * leftoffset 900, width 300: 1080 - 900 = 180 <= 300, so left becomes 780.
     */
    private void updateLeftMargin(int width) {
        if (width != 0 && attached && (actionType == 0 || actionType == 1)) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
            int left = leftoffset;
            // keep the widget inside the container's right edge
            if (parentContainer.getWidth() - left <= width) {
                left = parentContainer.getWidth() - width;
            }
            if (left != lp.leftMargin) {
                lp.leftMargin = left;
                ((ViewGroup) getParent()).updateViewLayout(FVFloatActionWidget.this, lp);
            }
        }
    }

    /**
     * Rebuilds the item views from the adapter. Mode 1 centres a 24dp icon in a 40dp square, and
     * mode 0 makes single-line text cells. Mode 2 first adds a close button and a weighted spacer,
     * then 48dp icons, which pushes the icons to the right end.
     */
    public void populateItems() {
        actionContainer.removeAllViews();

        int toolbar_height = ViewDimens.toPixels(context, 48);

        int item_paddingLeft = ViewDimens.toPixels(context, 16);
        int item_height = ViewDimens.toPixels(context, 40);
        int item_icon_size = ViewDimens.toPixels(context, 24);
        int item_paddingTop = ViewDimens.toPixels(context, 2);

        int num = adapter.getCount();
        for (int i = 0; i < num; i++) {
            View view = null;
            LayoutParams lp = null;
            if (actionType == 1) {
                FrameLayout frameLayout = new FrameLayout(context);
                frameLayout.setBackgroundResource(R.drawable.click_bg);
                view = frameLayout;

                ImageView child = new ImageView(context);
                child.setImageDrawable((Drawable) adapter.getIcon(i));
                child.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                FrameLayout.LayoutParams childlp = new FrameLayout.LayoutParams(item_icon_size, item_icon_size);
                childlp.gravity = Gravity.CENTER;
                frameLayout.addView(child, childlp);
                lp = new LinearLayout.LayoutParams(item_height, item_height);
                lp.gravity = Gravity.CENTER;

            } else if (actionType == 0) {
                TextView textView = new TextView(context);
                view = textView;
                textView.setText(((String) adapter.getIcon(i)));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                textView.setTextColor(ResourceUtil.getColor2(R.color.text_pop_menu));
                textView.setGravity(Gravity.CENTER);
                textView.setSingleLine(true);
                view.setBackgroundResource(R.drawable.click_bg);

                // Height is 40 + 2 * 2 = 44dp, the same value getViewHeight uses for mode 0.
                lp = new LayoutParams(LayoutParams.WRAP_CONTENT, item_height + item_paddingTop * 2);

                // The outer ends get 24dp and the inner sides 16dp; a single item gets 24dp on
                // both sides.
                textView.setPadding(i == 0 ? item_icon_size : item_paddingLeft, 0, i == adapter.getCount() - 1 ? item_icon_size : item_paddingLeft, 0);
                lp.gravity = Gravity.CENTER;
            } else if (actionType == 2) {
                // Runs only at i == 0, so the close button and spacer are added once, before the
                // first icon; with an empty adapter neither is added.
                if (i == 0) {
                    ImageView acImage = new ImageView(context);
                    acImage.setImageResource(R.drawable.toolbar_close);
                    acImage.setColorFilter(Color.WHITE);
                    acImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(toolbar_height, toolbar_height);
                    actionContainer.addView(acImage, lp2);
                    acImage.setTag(-1);
                    acImage.setOnClickListener(clickListener);

                    TextView textBlank = new TextView(context);
                    textBlank.setVisibility(View.INVISIBLE);
                    // Zero width with weight 1 lets the spacer take all the spare width.
                    lp2 = new LinearLayout.LayoutParams(0, toolbar_height);
                    lp2.weight = 1;
                    actionContainer.addView(textBlank, lp2);

                    // The container is widened to match its parent so the weighted spacer has room
                    // to grow.
                    lp2 = (LinearLayout.LayoutParams) actionContainer.getLayoutParams();
                    lp2.width = LayoutParams.MATCH_PARENT;
                    updateViewLayout(actionContainer, lp2);
                }
                ImageView imageView = new ImageView(context);
                view = imageView;
                imageView.setImageDrawable((Drawable) adapter.getIcon(i));
                imageView.setColorFilter(Color.WHITE);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                lp = new LinearLayout.LayoutParams(toolbar_height, toolbar_height);
            }

            actionContainer.addView(view, lp);
            // The tag is the adapter index that clickListener reads back.
            view.setTag(i);
            view.setOnClickListener(clickListener);
        }
    }

    public int getActionType() {
        return actionType;
    }

    /**
     * 40dp, the same square that mode 1 uses for each icon.
     */
    public int getFloatImageItemWidth() {
        return ViewDimens.toPixels(FooApp.context, 40);
    }

    /**
     * 44dp in text mode and 48dp otherwise, plus 32dp while the title is visible; for example,
     * text mode with a title gives 44 + 32 = 76dp.
     */
    public int getViewHeight() {
        int height;
        if (actionType == 0) {
            height = ViewDimens.toPixels(FooApp.context, 44);
        } else if (actionType == 1) {
            height = ViewDimens.toPixels(FooApp.context, 48);
        } else {
            height = ViewDimens.toPixels(FooApp.context, 48);
        }
        if (titleView.getVisibility() == VISIBLE) {
            height += ViewDimens.toPixels(FooApp.context, 32);
        }
        return height;
    }

    /**
     * Mode 1 returns a pixel width of 8dp + count * 40dp, so 3 icons give 128dp. Modes 0 and 2
     * return the WRAP_CONTENT and MATCH_PARENT constants, which are not pixel sizes. With no
     * adapter it returns 0.
     */
    public int getViewWidth() {
        if (adapter == null) {
            return 0;
        }
        if (actionType == 1) {
            return ViewDimens.dpToPx(8) + adapter.getCount() * getFloatImageItemWidth();
        } else if (actionType == 0) {
            return FrameLayout.LayoutParams.WRAP_CONTENT;
        } else if (actionType == 2) {
            return FrameLayout.LayoutParams.MATCH_PARENT;
        }
        return 0;
    }

    public void updatePosition(View anchorView) {
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        int[] windowLocation = new int[2];
        parentContainer.getLocationOnScreen(windowLocation);
        // Subtracting the container's screen position turns the coordinates into margins within
        // the container.
        int top = location[1] - windowLocation[1];

        int left = location[0] - windowLocation[0];

        int hardHeight = ViewDimens.toPixels(context, 48);
        int margin = ViewDimens.toPixels(context, 40);
        // An anchor in the top third of the container is placed below when there is room.
        boolean above = top < parentContainer.getHeight() / 3;
        FrameLayout.LayoutParams lp;
        if (actionType == 2) {
            // When the anchor lies within 48dp of the top, the sibling at parentIndex moves down
            // by the widget height, and only once until hide runs.
            if (top < hardHeight && !shifted) {
                shifted = true;
                View child = parentContainer.getChildAt(parentIndex);
                FrameLayout.LayoutParams parentLp = (FrameLayout.LayoutParams) child.getLayoutParams();
                parentLp.topMargin += getViewHeight();
                ViewGroup vg = (ViewGroup) child.getParent();
                vg.updateViewLayout(child, parentLp);
            }
            // The toolbar spans the full width at 48dp high.
            lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, hardHeight);
            if (topOffset != 0)
                lp.topMargin = topOffset;
        } else {
            int viewHeight = anchorView.getHeight();
            if (contentRect != null) {
                top = contentRect.top - windowLocation[1];
                left = contentRect.left - windowLocation[0];
                viewHeight = contentRect.height();
            }
            int containerHeight = parentContainer.getHeight();

            int w = getViewWidth();
            int h = getViewHeight();
            lp = new FrameLayout.LayoutParams(w, h);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            // Places the widget below the anchor if it is in the top third and more than h fits
            // beneath it. Otherwise it goes above with a 40dp gap if that fits, or else is centred
            // vertically. Example: container 1800, top 200, anchor height 100, h 132: 200 < 600
            // and 1800 - 200 - 100 = 1500 > 132, so topMargin is 300.
            if (above && containerHeight - top - viewHeight > h)
                lp.topMargin = top + viewHeight;
            else {
                if (top > h + margin)
                    lp.topMargin = top - h - margin;
                else
                    lp.topMargin = (containerHeight - h) / 2;
            }
            // Left is saved rather than set here because in text mode the width is known only
            // after measuring.
            leftoffset = left;
        }

        addToParent(lp);
    }

    /**
     * While attached this only updates the layout params. Otherwise it inserts the view into
     * menuParent at menu_container's index, just before it in child order, or appends it to
     * parentContainer when no menu index is known.
     */
    public void addToParent(FrameLayout.LayoutParams lp) {
        ViewGroup parent = menuParent == null || menuIndex == -1 ? parentContainer : menuParent;
        int idx = menuIndex;
        if (attached) {
            ((ViewGroup) getParent()).updateViewLayout(this, lp);
        } else {
            // Detaching first means addView never meets a view that still has a parent.
            AndroidUtils.removeFromParent(this);
            if (idx >= 0) {
                LogUtil.logError("EEE", "add view to idx:" + idx + ", parent:" + parent);
                parent.addView(this, idx, lp);
            } else {
                LogUtil.logError("EEE", "add view to last, parent:" + parent);
                parent.addView(this, lp);
            }
            attached = true;
        }
    }

    int leftoffset = 0;

    /**
     * If menu_container or its parent cannot be resolved, the exception is swallowed and
     * menuParent and menuIndex keep their earlier values.
     */
    public void attachTo(FrameLayout fv_root, int idx) {
        parentContainer = fv_root;
        parentIndex = idx;

        try {
            View centerParent = fv_root.findViewById(R.id.menu_container);
            menuParent = (FrameLayout) centerParent.getParent();
            menuIndex = -1;
            for (int i = 0; i < menuParent.getChildCount(); i++) {
                if (menuParent.getChildAt(i) == centerParent) {
                    menuIndex = i;
                    break;
                }
            }
        } catch (Exception e) {

        }

    }


    /**
     * Acts only while attached: it reverses the toolbar shift, removes the widget and clears its
     * items, and shifted is cleared either way.
     */
    public void hide() {
        if (attached) {
            attached = false;
            if (actionType == 2 && shifted) {
                shifted = false;
                View child = parentContainer.getChildAt(parentIndex);
                FrameLayout.LayoutParams parentLp = (FrameLayout.LayoutParams) child.getLayoutParams();
                // Subtracts getViewHeight(), which matches the amount added only if the title
                // visibility has not changed since the shift.
                parentLp.topMargin -= getViewHeight();
                ViewGroup vg = (ViewGroup) child.getParent();
                vg.updateViewLayout(child, parentLp);
            }
            AndroidUtils.removeFromParent(this);
            actionContainer.removeAllViews();
        }
        shifted = false;
    }

    /**
     * The first call also looks up the title and item container views that most other methods rely
     * on.
     */
    public void setTopOffset(int topOffset) {
        if (titleView == null) {
            titleView = findViewById(R.id.foo_widget_action_mode_title);
            actionContainer = findViewById(R.id.foo_widget_action_mode_container);
        }
        this.topOffset = topOffset;
    }

    /**
     * Clears the items, hides the title, drops the adapter and listener and returns to text mode;
     * it does not detach the view.
     */
    public void reset() {
        actionContainer.removeAllViews();
        titleView.setVisibility(GONE);
        adapter = null;
        dataSelectedListener = null;
        actionType = 0;


    }

    /**
     * Modes 0 and 1 share the menu background and mode 2 uses black; populateItems must be called
     * separately to build the items.
     */
    public void setAdapter(ChoiceAdapter adapter, int type) {
        this.adapter = adapter;
        if (type == 1 || type == 0) {
            setBackgroundResource(R.drawable.menu_bg);
        } else if (type == 2) {
            setBackgroundColor(Color.BLACK);
        }
        actionType = type;
    }

    @Override
    public boolean isShown() {
        return attached;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In text mode the width is wrap-content, so the measured width is the first point at
        // which the margin can be clamped.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateLeftMargin(getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateLeftMargin(w);
    }

    public void setContentRect(Rect rect) {
        this.contentRect = rect;
    }

    public void setDataSelectedListener(ChoicesChangeListener dataSelectedListener) {
        this.dataSelectedListener = dataSelectedListener;
    }

    /**
     * A visible title adds 32dp to getViewHeight, so setting it before updatePosition changes the
     * placement.
     */
    public void setTitle(String text) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(text);
    }
}

/*
 * Builds the title bar of a floating plugin window: a sidebar/close button, a title, search, add,
 * move, menu and window-count buttons, plus a search input row that replaces the title while input
 * mode is on. The overridden initMarkTouch looks up the views and the optional tint, then
 * initViews wires listeners, and most taps go through one shared listener to the PluginView
 * callback. onInterceptTouchEvent watches downward drags: a long drag starting on the window-count
 * button arms a close icon, and releasing then closes the pinned window, while a short drag
 * elsewhere counts as a window-count click. Most handlers call the callback without a null check,
 * so setTitleBarCallback needs a non-null callback before the user touches the bar.
 */
package com.galnono.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.model.FloatWindow;
import app.model.FloatWindowManager;

import callback.PluginView;

import com.galnono.android.FooApp;
import com.galnono.android.fooclasses.MenuImageView;
import com.galnono.android.fooclasses.MenuRelativeLayout;

import app.util2.AndroidUtils;
import app.util2.LocaleUtils;
import app.util2.ResIds;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FVActionBarWidget extends FVBaseActionBarWidget {
   
    private View inputLayout;
    private FooEditText inputText = null;
    private ImageView searchForwardBtn = null;
    private ImageView searchBackwardBtn = null;
    private ProgressBar progressBar = null;
    private ProgressBar titleProgressBar = null;
    private boolean titleProgressEnabled = false;
    /**
     * Stays null unless the enable_filter_title_bar_icon resource is true; when set, icons are
     * tinted with it and text takes tintColor.
     */
    ColorFilter colorFilter = null;
    /**
     * Default white; only used once colorFilter is non-null, and initMarkTouch then replaces it
     * with the resource color.
     */
    int tintColor = 0xffffffff;

    /**
     * True while the input row is showing and the title row is hidden; changed only through
     * setInputMode.
     */
    private boolean inputMode = false;
    private View titleLayout;

    private PluginView callback;

    private MenuImageView accessBtn;
    private TextView titleView;
    private MenuImageView searchBtn;
    private MenuRelativeLayout windowSizeLayout;
    private TextView windowSizeText;
    private View inputCleanBtn = null;
    private View searchNextView = null;

    /**
     * Raw screen coordinates of the last ACTION_DOWN, so drags are measured against the screen
     * rather than this view.
     */
    private float downX = 0;
    private float downY = 0;
    /**
     * Set by long-click handlers and by the drag-to-click path so the rest of the same gesture
     * skips the drag logic in onInterceptTouchEvent; cleared on each ACTION_DOWN.
     */
    private boolean longPressed = false;

    /**
     * Drag threshold in pixels for a 20dp distance; the close-icon drag needs five times this, for
     * example 40px and 200px at density 2.
     */
    private int touchSlop = ViewDimens.dpToPx(20);
    /**
     * Whether the current gesture began inside the window-count button; reset on ACTION_UP or
     * ACTION_CANCEL.
     */
    private boolean touchOnWindowSize = false;
    private OnLongClickListener windowSizeLongClickListener;
    private MenuImageView addBtn;
    private MoveButtonView moveButton;

    private MenuImageView menuBtn;
    private MenuImageView windowSizeCloseIcon;
    private ImageView floatMarkIcon;
    /**
     * Remembers whether the float mark was visible at ACTION_DOWN, so it can be restored after the
     * close icon temporarily takes its place.
     */
    private boolean floatMarkShown = false;

    public FVActionBarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Shared click handler for most buttons, dispatching by view id; the access button uses it
     * again whenever setAccessBtnClickListener is given null.
     */
    private OnClickListener accessClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.title_bar_access) {
                callback.onAccessClick();
            } else if (v.getId() == R.id.title_bar_back) {
                switchInputMode(false);
            } else if (v.getId() == R.id.title_bar_input_clean) {
                inputText.setText("");
            } else if (v.getId() == R.id.title_window_size_layout) {
                callback.onWindowSizeClick();
            } else if (v.getId() == R.id.iv_title_bar_menu_icon) {
                callback.onMenuClick(menuBtn);
            } else if (v.getId() == R.id.intenal_search_forward) {
                callback.onSearchNext(true);
            } else if (v.getId() == R.id.intenal_search_backward) {
                callback.onSearchNext(false);
            } else if (v.getId() == R.id.title_bar_add) {
                callback.onAddClick();
            }
        }
    };

    /**
     * The title passes true and the search button passes false to onTitleClick, so the callback
     * can tell which one opened search.
     */
    private OnClickListener titleClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            onTitleClick(true);
        }
    };

    private OnClickListener searchClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            onTitleClick(false);
        }
    };

    /**
     * HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED; the token comes
     * from inputText, which must be attached.
     */
    private void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Needs inputText and inputCleanBtn already found, because it attaches listeners to them;
     * initMarkTouch finds them first. Text colors set here are overridden by applyColorFilter when
     * a tint is active.
     */
    private void initViews() {
        accessBtn = findViewById(R.id.title_bar_access);
        accessBtn.setImageResource(R.drawable.toolbar_access);
        accessBtn.setDrawText(ResourceUtil.getString(StringResources.sidebar));
        accessBtn.setCornerBitmapAlpha(255);
        accessBtn.setCornerBitmapGravity(Gravity.RIGHT | Gravity.TOP);

        accessBtn.setOnClickListener(accessClickListener);
        accessBtn.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Marks the gesture as long-pressed so a following move is not taken as a drag on
                // the bar.
                longPressed = true;
                callback.onAccessLongClick();
                return true;
            }
        });

        findViewById(R.id.title_bar_back).setOnClickListener(accessClickListener);

        titleView = findViewById(R.id.tv_title);

        // Aligns the title to the reading start side: right for right-to-left locales, left
        // otherwise.
        titleView.setGravity((LocaleUtils.isRtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);

        titleView.setOnClickListener(titleClickListener);


        searchBtn = findViewById(R.id.title_bar_search);
        searchBtn.setDrawText(ResourceUtil.getString(StringResources.action_search));
        searchBtn.setOnClickListener(searchClickListener);
        searchBtn.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // This listener checks callback for null, unlike most handlers here, so a long
                // press before setTitleBarCallback does nothing but is still consumed.
                if (callback != null) {
                    longPressed = true;
                    callback.onSearchLongClick(v);
                }
                return true;
            }
        });


        windowSizeCloseIcon = findViewById(R.id.iv_close_in_window_size_layout);
        floatMarkIcon = findViewById(R.id.iv_float_mark);

        windowSizeLayout = findViewById(R.id.title_window_size_layout);
        windowSizeLayout.setDrawText(ResourceUtil.getString(StringResources.window));
        windowSizeLayout.setOnClickListener(accessClickListener);
        windowSizeLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A listener installed with setWindowSizeBtnLongClickListener takes over, and its
                // return value decides whether the event is consumed; the callback is used only
                // when none is set.
                if (windowSizeLongClickListener != null) {
                    return windowSizeLongClickListener.onLongClick(view);
                }
                callback.onWindowSizeLongClick(view);
                return true;
            }
        });
        windowSizeText = findViewById(R.id.title_window_size_text);
        // Runs after windowSizeText is found, since setWindowSizeBackground does nothing while
        // that field is null.
        setWindowSizeBackground(R.drawable.toolbar_window);

        inputCleanBtn.setOnClickListener(accessClickListener);
        inputCleanBtn.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                longPressed = true;
                // Long press clears the input the same way a tap does, through clearInput; the tap
                // path reaches setText("") through accessClickListener.
                clearInput();
                return true;
            }
        });
        inputCleanBtn.setVisibility(View.GONE);
        inputText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only while there is text, and every change, including
                // clearing, is passed on to onInputTextChanged.
                String text = inputText.getText().toString();
                if (text == null || text.length() == 0) {
                    inputCleanBtn.setVisibility(View.GONE);
                } else {
                    inputCleanBtn.setVisibility(View.VISIBLE);
                }

                callback.onInputTextChanged(text);
            }
        });

        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires for the keyboard's search action, where event may be null, and for Enter;
                // only the key-down or null event calls onInputAction, so a hardware Enter fires
                // once. The key-up is still consumed by returning true.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        callback.onInputAction(FVActionBarWidget.this);
                    }
                    return true;
                }
                return false;
            }
        });

        searchNextView = findViewById(R.id.internal_search_next);
        searchForwardBtn = findViewById(R.id.intenal_search_forward);
        searchForwardBtn.setOnClickListener(accessClickListener);
        searchBackwardBtn = findViewById(R.id.intenal_search_backward);
        searchBackwardBtn.setOnClickListener(accessClickListener);
        // The search forward/backward row starts hidden and is shown with setSearchNextVisible.
        searchNextView.setVisibility(View.GONE);

        moveButton = findViewById(R.id.title_bar_move);
        moveButton.setDrawText(ResourceUtil.getString(StringResources.action_move));
        moveButton.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // Each time the move button is attached while not hidden, the access icon and
                // title dragging are set from the window state: a pinned window shows close when
                // not refreshable, and dragging is enabled only for non-refreshable windows. Any
                // exception from the window lookup, such as a null window, is caught and printed.
                if (!moveButton.isHidden()) {
                    try {
                        FloatWindow fw = FloatWindowManager.getWindowOf(moveButton);
                        boolean refreshable = fw.isRefreshable();
                        if (fw.isPinned()) {
                            updateAccessIcon(!refreshable);
                        } else {
                            updateAccessIcon(false);
                        }
                        setEnableTitleDragMove(!refreshable);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }

            @Override
            public void onViewDetachedFromWindow(View view) {

            }
        });

        addBtn = findViewById(R.id.title_bar_add);
        addBtn.setDrawText(ResourceUtil.getString(StringResources.action_add));
        addBtn.setOnClickListener(accessClickListener);

        menuBtn = findViewById(R.id.iv_title_bar_menu_icon);
        menuBtn.setDrawText(ResourceUtil.getString(StringResources.more));
        menuBtn.setOnClickListener(accessClickListener);

        windowSizeLayout.setDrawTextColor(ResourceUtil.getColor2(R.color.text_title_bar));
        searchBtn.setDrawTextColor(ResourceUtil.getColor2(R.color.text_title_bar));
        moveButton.setDrawTextColor(ResourceUtil.getColor2(R.color.text_title_bar));
        accessBtn.setDrawTextColor(ResourceUtil.getColor2(R.color.text_title_bar));
        addBtn.setDrawTextColor(ResourceUtil.getColor2(R.color.text_title_bar));
        menuBtn.setDrawTextColor(ResourceUtil.getColor2(R.color.text_title_bar));

        // Runs last so the tint overrides the text colors set just above.
        applyColorFilter();
    }

    /**
     * Does nothing without a tint. The hint color keeps the tint's RGB and caps alpha at 0x80, so
     * 0xff2196f3 gives a half-transparent 0x802196f3.
     */
    private void applyColorFilter() {
        if (colorFilter != null) {
            accessBtn.setColorFilter(colorFilter);
            searchBtn.setColorFilter(colorFilter);
            addBtn.setColorFilter(colorFilter);
            menuBtn.setColorFilter(colorFilter);
            floatMarkIcon.setColorFilter(colorFilter);
            accessBtn.setDrawTextColor(tintColor);
            searchBtn.setDrawTextColor(tintColor);
            addBtn.setDrawTextColor(tintColor);
            menuBtn.setDrawTextColor(tintColor);
            windowSizeLayout.setDrawTextColor(tintColor);

            inputText.setTextColor(tintColor);
            inputText.setHintTextColor(0x80ffffff & tintColor);
        }
    }

    public void clearInput() {
        inputText.setText("");
    }

    public void setAddBtnVisible(boolean visible) {
        addBtn.setVisibility(visible ? View.VISIBLE : View.GONE);

    }

    public void setSearchNextVisible(boolean visible) {
        AndroidUtils.setVisibilitySafe(searchNextView, visible ? View.VISIBLE : View.GONE);
    }

    public void setTitleProgressEnabled(boolean enabled) {
        this.titleProgressEnabled = enabled;
    }

    /**
     * Leaves the icon alone when the window is pinned, when no window is found, or when the icon
     * is the back arrow. Otherwise it shows the close icon, and because isRoot is false at that
     * point, the label is the close string; the image is reset only when it is not already the
     * close icon.
     */
    public void updateAccessIcon(boolean self) {
        FloatWindow fw = FloatWindowManager.getWindowOf(this);
        boolean isRoot = fw != null ? fw.isPinned() : true;

        int id = accessBtn.getMyImageResourceId();
        if (isRoot || id == R.drawable.toolbar_back) {
            return;
        }

        int resId = R.drawable.toolbar_close;
        accessBtn.setDrawText(ResourceUtil.getString(isRoot ? StringResources.sidebar : StringResources.action_close));
        if (id != resId) {
            accessBtn.setImageResource(resId);
        }
    }

    public void selectAllInput() {
        inputText.selectAll();
    }

    public boolean isInputMode() {
        return inputMode;
    }

    public boolean isTitleProgressEnabled() {
        return titleProgressEnabled;
    }

    /**
     * Forwards to onSearchClick with true for a title tap and false for a search-button tap.
     */
    public void onTitleClick(boolean self) {
        callback.onSearchClick(self);
    }


    /**
     * If the move button is shown and not hidden, updateAccessIcon runs after the new icon is set,
     * so an unpinned window can swap it back to the close icon.
     */
    public void setAccessIconAndText(int res, String title) {
        accessBtn.setImageResource(res);
        accessBtn.setDrawText(title);
        if (!moveButton.isHidden() && moveButton.getVisibility() == View.VISIBLE) {
            updateAccessIcon(true);
        }
    }

    public void setCenterTextStyle(int size, int color) {
        if (titleView != null) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
            titleView.setTextColor(color);
        }
    }

    /**
     * Removes every existing child before adding v, so the content area holds one view at a time.
     */
    public void setMainContent(View v, FrameLayout.LayoutParams params) {
        FrameLayout content = findViewById(R.id.main_content_layout);
        content.removeAllViews();
        content.addView(v, params);
    }

    /**
     * Both hides the view and calls hide(), so the move button's attach listener skips its window
     * checks afterwards.
     */
    public void resetMoveButton() {
        moveButton.setVisibility(GONE);
        moveButton.hide();
    }

    /**
     * A null drawable hides the button but still applies the title and text color; the button is
     * returned either way.
     */
    public ImageView setExtraBtn2(Drawable d, String title, View.OnClickListener l) {
        MenuImageView btn = findViewById(R.id.iv_unique2_btn);
        btn.setDrawTextColor(ResourceUtil.getColor2(R.color.text_title_bar));
        btn.setDrawText(title);
        if (d != null) {
            btn.setVisibility(View.VISIBLE);
            btn.setImageDrawable(d);
            btn.setOnClickListener(l);
        } else {
            btn.setVisibility(GONE);
        }
        return btn;
    }

    /**
     * Same as setExtraBtn2 but for the third extra slot.
     */
    public ImageView setExtraBtn3(Drawable d, String title, View.OnClickListener l) {
        MenuImageView btn = findViewById(R.id.iv_unique3_btn);
        btn.setDrawTextColor(ResourceUtil.getColor2(R.color.text_title_bar));
        btn.setDrawText(title);
        if (d != null) {
            btn.setVisibility(View.VISIBLE);
            btn.setImageDrawable(d);
            btn.setOnClickListener(l);
        } else {
            btn.setVisibility(GONE);
        }
        return btn;
    }

    public ImageView setExtraBtn(Drawable d, String title, View.OnClickListener l) {
        return setExtraBtnWithLongClick(d, title, l, null);
    }

    /**
     * With a long-click listener, a small 4dp mark tinted with colorFilter appears at the
     * bottom-right corner to show that a long press does something; without one, the corner is
     * cleared. This method does not set the text color.
     */
    public ImageView setExtraBtnWithLongClick(Drawable d, String title, View.OnClickListener l, View.OnLongClickListener longClickListener) {
        MenuImageView btn = findViewById(R.id.iv_unique_btn);
        btn.setDrawText(title);
        if (d != null) {
            btn.setVisibility(View.VISIBLE);
            btn.setImageDrawable(d);
            btn.setOnClickListener(l);
            btn.setOnLongClickListener(longClickListener);
        } else {
            btn.setVisibility(GONE);
        }

        if (longClickListener != null) {
            btn.setCornerBitmapWithFilter(ResourceUtil.getBitmap(R.drawable.toolbar_mark), colorFilter);
            btn.setCornerIconSize(ViewDimens.dpToPx(4));
            btn.setCornerBitmapAlpha(255);
            btn.setCornerBitmapGravity(Gravity.RIGHT | Gravity.BOTTOM);
        } else {
            btn.clearCorner();
        }
        return btn;
    }

    /**
     * Showing search also makes the title clickable. Hiding it removes the title listener only
     * when clickable is false; when clickable is true, the title keeps whatever listener it had.
     */
    public void setSearchVisible(boolean visible, boolean clickable) {
        searchBtn.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (titleView != null) {
            if (visible) {
                titleView.setOnClickListener(titleClickListener);
            } else {
                if (!clickable) {
                    titleView.setOnClickListener(null);

                }
            }
        }
    }

    /**
     * Places the cursor after the new text, and null text skips that step. With focus true it
     * enters input mode without asking for the soft keyboard.
     */
    public void setInputTextAndFocus(String text, boolean focus) {

        if (inputText != null) {
            inputText.setText(text);
            if (text != null) {
                inputText.setSelection(text.length());
            }
        }

        if (focus) {
            switchInputMode(true);
        }
    }

    public void setDividerVisible(boolean visible) {
        findViewById(R.id.v_line).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void switchInputMode(boolean isInput) {
        setInputMode(isInput, false);
    }

    boolean touching = false;

    /**
     * Tracks whether a first pointer is down so isTouching can report an ongoing touch. Comparing
     * getAction with index 0 works because the pointer-index bits are then zero.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionIndex() == 0) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touching = true;
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                touching = false;
            }
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Does nothing when the mode is already isInput, so onInputModeChanged fires only on real
     * transitions. INVISIBLE rather than GONE keeps both rows laid out in the same space. Leaving
     * input mode hides the keyboard, and the keyboard is shown only when showInputMethod is true.
     */
    public void setInputMode(boolean isInput, boolean showInputMethod) {
        if (inputMode != isInput) {
            if (isInput) {
                inputLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.INVISIBLE);
                inputText.requestFocus();
            } else {
                inputLayout.setVisibility(View.INVISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                hideInputMethod();
            }

            inputMode = isInput;

            callback.onInputModeChanged(isInput, inputText.getText().toString());
            if (showInputMethod) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(inputText, 0);
            }
        }
    }

    public boolean isTouching() {
        return touching;
    }

    public String getCenterText() {
        if (titleView != null && titleView.getText() != null) {
            return titleView.getText().toString();
        }
        return null;
    }

    public IBinder getInputTextWindowToken() {
        return inputText.getWindowToken();
    }

    public String getTitleBarInputText() {
        return inputText.getText().toString();
    }

    /**
     * Watches gestures without consuming them, except for the drag-to-click case, and always
     * passes events on to the base class otherwise.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                longPressed = false;
                downX = event.getRawX();
                downY = event.getRawY();

                // The window is cached in floatWindow; with no window the bar is treated as
                // movable, and drag handling runs only when the window is movable and the callback
                // reports it unlocked.
                FloatWindow fw = FloatWindowManager.getWindowOf(this);
                floatWindow = fw;
                windowMovable = fw != null ? fw.isPinned() : true;

                if (windowMovable && !callback.isWindowLocked()) {

                    if (windowSizeLayout.getVisibility() == View.VISIBLE) {
                        touchOnWindowSize = AndroidUtils.isPointInView((int) downX, (int) downY, windowSizeLayout);
                        floatMarkShown = floatMarkIcon.getVisibility() == View.VISIBLE;
                    } else {
                        touchOnWindowSize = false;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Runs only for a movable window with no long press yet, and only when title
                // dragging is off or the drag began on the window-count button.
                if (windowMovable && (!titleDragEnabled || touchOnWindowSize) && !longPressed) {
                    if (windowSizeLayout.getVisibility() == View.VISIBLE) {
                        float curY = event.getRawY();
                        if (touchOnWindowSize) {
                            // dragging the window size button far enough down shows the close icon
                            if (curY > downY && curY - downY > Math.abs(event.getRawX() - downX)
                                    && curY - downY > 5 * touchSlop) {
                                windowSizeCloseIcon.setVisibility(View.VISIBLE);
                                floatMarkIcon.setVisibility(View.INVISIBLE);
                            } else {
                                windowSizeCloseIcon.setVisibility(View.INVISIBLE);
                                if (floatMarkShown) {
                                    floatMarkIcon.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            // a downward drag elsewhere on the bar acts like a click on the window size button
                            if (curY > downY && curY - downY > Math.abs(event.getRawX() - downX) && curY - downY > touchSlop) {
                                // Sets longPressed so this fires once per gesture, sends a cancel
                                // copy to the children so the pressed button does not also click,
                                // and returns true to take the rest of the gesture. For example,
                                // with touchSlop at 40px, moving from y=100 to y=150 with a 10px
                                // sideways shift passes, since 50 is greater than both 10 and 40.
                                longPressed = true;
                                callback.onWindowSizeClick();
                                MotionEvent event2 = MotionEvent.obtain(event);
                                event2.setAction(MotionEvent.ACTION_CANCEL);
                                super.dispatchTouchEvent(event2);
                                event2.recycle();
                                return true;
                            }
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing with the close icon showing closes the pinned window, posted to the
                // main handler so it runs after this touch dispatch ends. Otherwise the close icon
                // is hidden and the float mark is restored if it was visible at the start.
                if (touchOnWindowSize && windowSizeCloseIcon.getVisibility() == View.VISIBLE) {
                    FooApp.mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            FooApp.WebWidgetHelper.closePinnedWindow();
                        }
                    });
                } else {
                    if (floatMarkShown) {
                        floatMarkIcon.setVisibility(View.VISIBLE);
                    }
                    windowSizeCloseIcon.setVisibility(View.INVISIBLE);
                }
                touchOnWindowSize = false;
                floatMarkShown = false;
                break;

        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Null restores the shared accessClickListener rather than removing the click handler.
     */
    public void setAccessBtnClickListener(View.OnClickListener listener) {
        if (listener != null) {
            accessBtn.setOnClickListener(listener);
        } else {
            accessBtn.setOnClickListener(accessClickListener);
        }
    }

    public void setAccessBtnCornerBitmap(Bitmap bitmap) {
        accessBtn.setCornerBitmap(bitmap);
    }

    public void setCenterText(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setCenterTextBg(Drawable drawable) {
        if (titleView != null) {
            titleView.setBackground(drawable);
        }
    }

    public void setMenuBtnVisibility(boolean visible) {
        menuBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides the lock icon nested inside the window-count button.
     */
    public void setPluginLocked(boolean locked) {
        View v = windowSizeLayout.findViewById(R.id.iv_switch_lock);
        v.setVisibility(locked ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Any of the three plugin flags forces the float mark hidden, whatever value is passed.
     */
    public void setPluginSeparable(boolean separable) {
        if (FooApp.pluginFlagL || FooApp.pluginFlagM || FooApp.pluginFlagU) {
            separable = false;
        }
        floatMarkIcon.setVisibility(separable ? View.VISIBLE : View.INVISIBLE);
    }

    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The search button gets a small tinted corner mark when the callback offers search options,
     * unless pluginFlagM is set.
     */
    public void setTitleBarCallback(PluginView callback) {
        this.callback = callback;
        if (!FooApp.pluginFlagM && callback != null && callback.hasSearchOptions()) {
            searchBtn.setCornerBitmapWithFilter(ResourceUtil.getBitmap(R.drawable.toolbar_mark), colorFilter);
            searchBtn.setCornerIconSize(ViewDimens.dpToPx(4));
            searchBtn.setCornerBitmapAlpha(255);
            searchBtn.setCornerBitmapGravity(Gravity.RIGHT | Gravity.BOTTOM);
        }
    }

    public void setTitleBarInputText(String text) {
        setInputTextAndFocus(text, true);
    }

    /**
     * Ignored unless setTitleProgressEnabled(true) was called first.
     */
    public void setTitleProgressVisible(boolean visible) {
        if (titleProgressEnabled) {
            titleProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A count of zero shows empty text rather than "0"; for example, 3 shows "3".
     */
    public void setWindowListSize(int size) {
        if (size == 0) {
            windowSizeText.setText("");
        } else {
            windowSizeText.setText("" + size);
        }
    }

    /**
     * A new copy of the drawable is mutated so the tint does not change other users of the same
     * drawable state. If copying throws, the original drawable is tinted instead, and a null
     * colorFilter clears any filter.
     */
    public void setWindowSizeBackground(int drawableId) {
        if (windowSizeText != null) {
            Drawable d = ResourceUtil.getDrawable(drawableId);
            try {
                d = d.getConstantState().newDrawable().mutate();
            } catch (Exception e) {
                e.printStackTrace();
            }
            d.setColorFilter(colorFilter);
            windowSizeText.setBackground(d);
        }
    }

    public void setWindowSizeBtnLongClickListener(View.OnLongClickListener listener) {
        windowSizeLongClickListener = listener;
    }

    public void setWindowSizeBtnVisibility(boolean visible) {
        windowSizeLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The tint must be read before initViews, because initViews and setWindowSizeBackground use
     * colorFilter and tintColor. The field lookups must also come first, because initViews
     * attaches listeners to inputText and inputCleanBtn.
     */
    @Override
    protected void initMarkTouch() {
        super.initMarkTouch();

        if (LocaleUtils.isRtl) {
            View mainLayout = findViewById(R.id.title_layout_main);
            // For right-to-left layouts, the main row gets padding on its left edge from the
            // action_bar_main_right_padding dimension.
            mainLayout.setPadding((int) ResourceUtil.getDimension2(R.dimen.action_bar_main_right_padding), 0, 0, 0);
        }

        if (ResourceUtil.getBoolean2(ResIds.enable_filter_title_bar_icon)) {
            tintColor = ResourceUtil.getColor2(R.color.filter_title_bar_icon_color);
            colorFilter = new LightingColorFilter(tintColor, tintColor);
        }

        titleLayout = findViewById(R.id.title_layout);
        inputLayout = findViewById(R.id.input_layout);
        inputText = findViewById(R.id.title_bar_input);
        inputCleanBtn = findViewById(R.id.title_bar_input_clean);
        progressBar = findViewById(R.id.pb_progress);
        titleProgressBar = findViewById(R.id.title_pb_progress);
        
        initViews();

        if (FooApp.pluginFlagL || FooApp.pluginFlagM || FooApp.pluginFlagU) {
            setPluginSeparable(false);
        }
    }
}

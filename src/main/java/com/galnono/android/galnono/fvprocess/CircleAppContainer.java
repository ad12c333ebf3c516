package com.galnono.android.galnono.fvprocess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.galnono.fvvideoplayer.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.config.GestureConfig;
import app.items.Shortcut;
import app.util2.AndroidUtils;
import app.util2.AppCache;
import app.util2.PackageUtils;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;
import callback.DataCallback;

/**
 * The quick-app ring around the floating icon (circle_app_container). Recent apps from the main
 * process (parseAppList) sit on half circles that face into the screen, followed by a settings and
 * a hide slot. Dragging from the icon (hoverAt) or tapping in picking mode selects a slot; the
 * selection goes to the QuickAppListener, and GalnoNoService runs it when the touch ends.
 */
public class CircleAppContainer extends FrameLayout {
    public interface QuickAppListener {
        void onGestureApp(GestureConfig.GestureItem item, boolean runNow);

        void onFolderOpen(String target);

        void onWidgetSelect(int widgetId);

        void onActionSelect(int actionId, String name);

        void onSettings();

        void onAppSelect(AppCache.AppItem app, boolean newWindow);

        void onDeselect();

        void onPosition();

        void onHide();

        void onFloatToggle();

        AppCache.AppItem getCurrentApp();

        void onRecommend();

        void onNoAccess();

        void onPin();

        void onLinkSelect(String target, String extra, String label);

        void onKeyboard();

        void onShortcut(String shortcut);
    }

    /** Apps of the last reply of the main process, shared by all containers. */
    private static final ArrayList<AppCache.AppItem> items = new ArrayList<>();
    private static final HashMap<String, Drawable> iconCache = new HashMap<>();
    public static FVMainServiceWrapper appSwitcher;
    /** Rank (1-based, as text) of the app picked last, the value that goes with it to the main process. */
    public static String selectedPackage;
    public static int centerIconSize = ViewDimens.dpToPx(56);
    private static int slotSize = ViewDimens.dpToPx(44);
    private static int ringRadius = ViewDimens.dpToPx(100);
    private static int ringCount = 1;
    private static final int SLOTS_PER_RING = 7;

    public AppCache.AppItem selectedItem;
    private GalnoNoService.FloatIconState state;
    private DataCallback dataCallback;
    private QuickAppListener listener;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private boolean shown, pickingMode, searchLocked, hovering, leftSide;
    private int selected = -1, centerX, centerY, touchX = -1, touchY = -1;
    private Bitmap myIcon;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<Point> slots = new ArrayList<>();

    public CircleAppContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /** Reads the number of rings (appSwitcherCircles) and the sizes that follow from it. */
    public static void updateRingLayout() {
        ringCount = Math.max(1, Math.min(3, AppSettings2.getInstance().getIntPref("appSwitcherCircles", 1)));
        centerIconSize = ViewDimens.dpToPx(56);
        ringRadius = ViewDimens.dpToPx(100);
    }

    public static void clearItemCache() {
        synchronized (items) {
            items.clear();
        }
        iconCache.clear();
    }

    /**
     * Takes the app list the main process sends (IMainUIService.getValue):
     * "pkg###activity###label###..." then "@@@" and the pinned list in the same form.
     */
    public static void parseAppList(String data) {
        if (AndroidUtils.isBlank(data)) return;
        ArrayList<AppCache.AppItem> list = new ArrayList<>();
        String[] parts = data.split("@@@");
        for (int p = 0; p < parts.length && p < 2; p++) {
            String[] f = parts[p].split("###");
            for (int i = 0; i + 2 < f.length; i += 3) {
                AppCache.AppItem item = new AppCache.AppItem();
                item.packageName = f[i];
                item.activityName = f[i + 1];
                item.label = f[i + 2];
                boolean known = false;
                for (AppCache.AppItem a : list) known |= a.packageName.equals(item.packageName);
                if (!known) list.add(item);
            }
        }
        synchronized (items) {
            items.clear();
            items.addAll(list);
        }
    }

    public static void preloadApp(String data) {
        parseAppList(data);
    }

    /** 1-based place of the app in the ring, 0 when it is not there. */
    public static int getAppRank(AppCache.AppItem app) {
        if (app == null) return 0;
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).packageName.equals(app.packageName)) return i + 1;
            }
        }
        return 0;
    }

    public void initViews(GalnoNoService.FloatIconState state, FVMainServiceWrapper wrapper, DataCallback dataCallback) {
        this.state = state;
        this.dataCallback = dataCallback;
        if (appSwitcher == null) appSwitcher = wrapper;
    }

    public void setQuickAppSelectedListener(QuickAppListener listener) {
        this.listener = listener;
    }

    /** Asks the main process for the apps matching key; the reply goes to the data callback as (key, reply). */
    public void searchApps(final String key) {
        if (searchLocked || appSwitcher == null) return;
        appSwitcher.requestData(key == null ? "" : key, null, new DataCallback() {
            @Override
            public void onData(Object source, Object reply) {
                if (dataCallback != null) dataCallback.onData(key, reply);
            }
        });
    }

    public void refresh(String key) {
        searchApps(key);
    }

    public void setSearchLocked(boolean locked) {
        searchLocked = locked;
    }

    public void setMyIcon(Shortcut item, Bitmap bitmap) {
        myIcon = bitmap;
        postInvalidate();
    }

    /** Shows the ring around the icon. A ring opened by a gesture (not a long press) is picked by tapping. */
    public void showPanel(WindowManager wm, boolean leftSide, int mode, boolean fromGesture) {
        this.windowManager = wm;
        this.leftSide = leftSide;
        this.pickingMode = fromGesture || mode != 0;
        this.hovering = !pickingMode;
        FloatIconView icon = GalnoNoService.getInstance() == null ? null : GalnoNoService.getInstance().getCurrentIcon();
        centerX = leftSide ? 0 : state.screenWidth;
        centerY = (icon == null ? state.startY : icon.getLayoutParamsY()) + state.width / 2;
        layoutSlots();
        selected = -1;
        selectedItem = null;
        if (params == null) {
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    AndroidUtils.overlayWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
        }
        setTouchable(pickingMode);
        if (!shown) {
            AndroidUtils.addViewToWindow(wm, this, params);
            shown = true;
        }
        invalidate();
    }

    /** Slot points: apps first, then settings and hide, on half circles around the icon centre. */
    private void layoutSlots() {
        slots.clear();
        int count;
        synchronized (items) {
            count = Math.min(items.size(), SLOTS_PER_RING * ringCount - 2) + 2;
        }
        for (int i = 0; i < count; i++) {
            int ring = i / SLOTS_PER_RING, inRing = Math.min(SLOTS_PER_RING, count - ring * SLOTS_PER_RING);
            double angle = Math.PI * ((i % SLOTS_PER_RING) + 1) / (inRing + 1) - Math.PI / 2;
            int r = ringRadius + ring * (slotSize + slotSize / 2);
            int x = centerX + (int) (Math.cos(angle) * r) * (leftSide ? 1 : -1);
            int y = centerY + (int) (Math.sin(angle) * r);
            slots.add(new Point(x, Math.max(slotSize / 2, Math.min(state.screenHeight - slotSize / 2, y))));
        }
    }

    public void hide(WindowManager wm) {
        if (shown) {
            AndroidUtils.removeViewSafe(wm == null ? windowManager : wm, this);
            shown = false;
        }
        hovering = false;
    }

    public void dismiss(WindowManager wm) {
        hide(wm);
        initGestures();
    }

    /** The drag ended on the centre: nothing is selected and the ring closes. */
    public void collapse() {
        dismiss(windowManager);
    }

    public void release() {
        listener = null;
        dataCallback = null;
        myIcon = null;
    }

    public void initGestures() {
        selected = -1;
        selectedItem = null;
        touchX = touchY = -1;
    }

    @Override
    public boolean isShown() {
        return shown && super.isShown();
    }

    public boolean isPickingMode() {
        return pickingMode;
    }

    public boolean isAppPicked() {
        return selected >= 0;
    }

    /** The event belongs to the drag that opened the ring (the finger that is still on the icon). */
    public boolean isCurrentGesture(MotionEvent event) {
        return hovering && event.getPointerCount() > 1;
    }

    public void setTouchable(boolean touchable) {
        if (params == null) return;
        int flags = touchable ? params.flags & ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                : params.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        if (flags != params.flags) {
            params.flags = flags;
            if (shown) AndroidUtils.updateViewSafe(windowManager, this, params);
        }
    }

    /** Index of the slot under the screen point, or -1. */
    public int findTouchedSlot(int x, int y) {
        for (int i = 0; i < slots.size(); i++) {
            Point p = slots.get(i);
            if (Math.abs(p.x - x) <= slotSize * 2 / 3 && Math.abs(p.y - y) <= slotSize * 2 / 3) return i;
        }
        return -1;
    }

    public int hitTestCurrentTouch() {
        return findTouchedSlot(touchX, touchY);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        touchX = (int) event.getRawX();
        touchY = (int) event.getRawY();
        return super.dispatchTouchEvent(event);
    }

    /** A touch of another finger (0 down, 1 up, 2 move) selects the slot under it. */
    public void simulateTouch(int x, int y, int action) {
        touchX = x;
        touchY = y;
        hoverAt(x, y);
    }

    /** Selects the slot under the finger and reports it; leaving all slots deselects. */
    public void hoverAt(int x, int y) {
        int slot = findTouchedSlot(x, y);
        if (slot == selected) return;
        selectSlot(slot);
    }

    private void selectSlot(int slot) {
        selected = slot;
        selectedItem = null;
        int apps = slots.size() - 2;
        if (listener != null) {
            if (slot < 0) {
                listener.onDeselect();
            } else if (slot < apps) {
                synchronized (items) {
                    selectedItem = slot < items.size() ? items.get(slot) : null;
                }
                if (selectedItem == null) {
                    selected = -1;
                    listener.onDeselect();
                } else {
                    selectedPackage = "" + (slot + 1);
                    listener.onAppSelect(selectedItem, AppSettings2.getInstance().getBoolean("free_form_start_app", false));
                }
            } else if (slot == apps) {
                listener.onSettings();
            } else {
                listener.onHide();
            }
        }
        invalidate();
    }

    /** Tap in picking mode: the slot is selected and run at once. */
    public void openSlot(int slot) {
        selectSlot(slot);
        GalnoNoService service = GalnoNoService.getInstance();
        if (service != null) GalnoNoService.dispatchAction(service, GalnoNoService.getDisplayFlag(service), true);
        dismiss(windowManager);
    }

    private Drawable iconOf(int slot, int apps) {
        if (slot == apps) return ResourceUtil.getDrawable(R.drawable.foo_setting);
        if (slot > apps) return ResourceUtil.getDrawable(R.drawable.foo_float_hide);
        AppCache.AppItem item;
        synchronized (items) {
            item = slot < items.size() ? items.get(slot) : null;
        }
        if (item == null) return null;
        Drawable d = iconCache.get(item.packageName);
        if (d == null) {
            d = PackageUtils.getAppIcon(FooApp.context, item.packageName, item.activityName);
            if (d != null) iconCache.put(item.packageName, d);
        }
        return d;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int apps = slots.size() - 2;
        paint.setColor(0x66000000);
        for (int i = 0; i < slots.size(); i++) {
            Point p = slots.get(i);
            int half = i == selected ? slotSize * 2 / 3 : slotSize / 2;
            canvas.drawCircle(p.x, p.y, half + 4, paint);
            Drawable d = iconOf(i, apps);
            if (d != null) {
                d.setBounds(p.x - half, p.y - half, p.x + half, p.y + half);
                d.draw(canvas);
            }
        }
        if (myIcon != null && !myIcon.isRecycled()) {
            int half = centerIconSize / 2;
            int x = leftSide ? centerX : centerX - centerIconSize;
            canvas.drawBitmap(myIcon, null, new android.graphics.Rect(x, centerY - half, x + centerIconSize, centerY + half), null);
        }
    }
}

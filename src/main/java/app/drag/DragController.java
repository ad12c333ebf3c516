/*
 * Turns a touch on a DragHost into a drag-and-drop gesture. beginDrag arms a pending state, and
 * handleTouch promotes it to a real drag once the finger moves past the slop distance. While
 * dragging, handleTouch tracks which DragHandler is under the finger and sends it hover and press
 * notifications, and on release it hands the items to the drop target. A transparent full-screen
 * window view draws the dragged bitmaps under the finger for the length of the drag. When the
 * finger leaves the host's bounds, the floating windows listed in dropTargets are hit-tested by
 * raw screen position, with the per-drag session menu as the fallback target. Registered
 * DragListeners hear each start and drop.
 */
package app.drag;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.WindowCutout;

import app.model.FloatWindowManager;
import app.util2.AndroidUtils;
import app.util2.LogUtil;
import app.util2.ResourceUtil;
import app.util2.ViewDimens;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import com.galnono.android.galnono.fvvideoplayer.R;

public class DragController {
    private List listeners;
    private DragHost host;
    private boolean dragging = false;
    private boolean pending = false;
    private int downX;
    private int downY;
    /**
     * Distance in pixels (20dp) the finger must move from the down point, on either axis, before a
     * pending drag becomes a real drag.
     */
    private int slop = ViewDimens.dpToPx(20);
    /**
     * Handlers are inserted at the front, so findHandlerAt checks the most recently added handler
     * first.
     */
    LinkedList handlers = new LinkedList();
    /**
     * Filled at startDrag from the floating window manager; each entry is cast both to PluginMenu
     * and to DragHandler in findDropTarget. It is null when there is no float window manager or
     * the source path is the clipboard.
     */
    List dropTargets;
    /**
     * Recreated on every startDrag; findDropTarget returns it when the finger is outside the host
     * and no listed window contains it.
     */
    EmptyPluginMenu session;
    WindowManager windowManager;

    /**
     * Created lazily. updateOverlay adds it to the window manager while dragging and removes it
     * otherwise.
     */
    View overlay;
    /**
     * Stacked preview for multi-item drags, built on the first draw of a drag and recycled by drop
     * and cancelDrag so the next drag rebuilds it.
     */
    Bitmap cache;
    /**
     * Distance from the cache's top-left corner to the point that is placed under the finger.
     */
    int cacheOffsetX;
    int cacheOffsetY;
    Paint paint;
    /**
     * Preview bitmaps from source.getBitmaps for the current items; their order sets the stacking
     * order.
     */
    List bitmaps;
    ItemIds items;

    private DragSource source;
    /**
     * Shift per layer in the stacked preview: each deeper item moves this far right and this far
     * up.
     */
    private final int stackOffset = ViewDimens.dpToPx(5);

    // -- touch tracking --
    int touchX;
    /**
     * Last pointer position in host-local coordinates, rewritten on every event that reaches
     * handleTouch.
     */
    int touchY;
    private boolean highlight = false;

    // DragController knows the hovering DragHandler
    DragHandler hoverTarget = null;
    /**
     * Index in dropTargets of the window whose root UI is the host's own window, or -1; reset on
     * start and drop.
     */
    int hoverIndex = -1;

    public DragController() {
        this(true);
    }

    /**
     * With allowDrag false, startDrag returns at once, so an armed gesture stays pending: its
     * events are still consumed but no drag ever begins.
     */
    public DragController(boolean allowDrag) {
        this.allowDrag = allowDrag;
    }

    private boolean allowDrag;

    /**
     * Decides by the touchX/touchY fields, not by curX/curY. Inside the host it returns the
     * handler under the point, which may be null. Outside, it scans dropTargets from last to first
     * with raw screen coordinates, so later windows win, and it falls back to session.
     */
    private DragHandler findDropTarget(int curX, int curY, int actualX, int actualY) {
        if (touchX < 0 || touchY < 0 || touchX > host.getWidth() || touchY > host.getHeight()) {
            if (dropTargets != null && dropTargets.size() > 0) {
                for(int i = dropTargets.size() - 1; i >= 0; i--) {
                    PluginMenu menu = (PluginMenu) dropTargets.get(i);
                    View v = menu.getRootUi().getRootUI();
                    if (v != null && v.isShown() && AndroidUtils.isPointInView(actualX, actualY, v)) {
                        DragHandler h = (DragHandler) dropTargets.get(i);
                        return h == null ? session : h;
                    }
                }
            }
        } else {
            return findHandlerAt(touchX, touchY);
        }
        return session;
    }

    /**
     * Returns the first handler whose view is shown and contains the point in window terms;
     * because of addFirst, newer handlers shadow older ones.
     */
    private DragHandler findHandlerAt(int x, int y) {
        for (DragHandler handler : (LinkedList<DragHandler>) handlers) {
            if (handler.view != null && handler.view.isShown() && AndroidUtils.isPointInWindow(handler.view, x, y)) {
                return handler;
            }
        }
        return null;
    }

    // -- DragHandler management --

    public void addHandler(DragHandler handler) {
        // Duplicates are ignored, so a handler keeps its original precedence when it is added
        // again.
        if (handler == null || handlers.contains(handler)) return;
        handlers.addFirst(handler);
    }

    public void removeHandler(DragHandler handler) {
        if (handler == null) return;
        handlers.remove(handler);
    }

    // -- touch delegation (called by DragHost) --

    /**
     * Called by DragHost.onInterceptTouchEvent.
     * Returns true if this controller wants to take over the gesture.
     */
    public boolean shouldIntercept(MotionEvent event) {
        // Only a pending or running drag takes the gesture.
        return dragging || pending ? handleTouch(event) : false;
    }

    /** Arms a drag on the given host at its current touch point. */
    public void beginDrag(ItemIds items, DragHost host) {
        // The host reports -1 after UP or CANCEL, so a call made after the finger has lifted arms
        // nothing.
        if (host == null) {
            return;
        }
        downX = (int) host.getTouchingX();
        downY = (int) host.getTouchingY();
        if (downX < 0 || downY < 0) {
            return;
        }
        // Registering on the host makes it route its intercept and touch events to this
        // controller.
        attachHost(host);
        pending = true;
        this.items = items;
    }

    /** Called by DragHost.onTouchEvent. Returns false if ignoring. */
    public boolean handleTouch(MotionEvent event) {
        // Any event from a second finger during a pending or running drag is consumed. Only that
        // finger lifting acts: it forwards the items to a ScrollHandler under it, passing the
        // current hover target.
        if ((dragging || pending) && event.getPointerCount() == 2 && event.getActionIndex() == 1) {
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
                // second finger released, forward to the scroll handler beneath it
                int x = (int) event.getX(1);
                int y = (int) event.getY(1);
                DragHandler handler = findHandlerAt(x, y);
                if (handler instanceof ScrollHandler) {
                    ScrollHandler sh = (ScrollHandler) handler;
                    sh.forwardDrag(hoverTarget, items, x, y);
                }
            }
            return true;
        }

        // detect ACTION_UP end
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            pending = false;
            if (dragging) drop(findDropTarget(touchX, touchY, (int) event.getRawX(), (int) event.getRawY()), touchX, touchY);
            attachHost(null);
        }

        // detect movement
        touchX = (int) event.getX();
        touchY = (int) event.getY();

        if (dragging) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                DragHandler newHandler = findDropTarget(touchX, touchY, (int) event.getRawX(), (int) event.getRawY());
                // While the target stays the same, it gets a press on every move. On a change, the
                // old target gets hover false and the new one gets hover true, and both receive
                // the new target as currentDrop.
                if (hoverTarget == newHandler) {
                    if (hoverTarget != null) hoverTarget.notifyPress(items, touchX, touchY);
                } else {
                    if (hoverTarget != null) hoverTarget.notifyHover(items, source, false, touchX, touchY, newHandler);
                    if (newHandler != null) newHandler.notifyHover(items, source, true, touchX, touchY, newHandler);
                    hoverTarget = newHandler;
                }
                // Invalidates the overlay so the preview follows the finger.
                updateOverlay();
            }
            // dragging. don't pass event to target
            return true;
        } else if (pending) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Example with a 20px slop: down at (100,100) and a move to (125,105) gives dx 25
                // > 20, so startDrag runs; a move to (110,115) does not.
                int moveX = touchX - downX;
                int moveY = touchY - downY;
                if (Math.abs(moveX) > slop || Math.abs(moveY) > slop) {
                    startDrag(items);
                }
            }
            // pending: consume the event as well
            return true;
        }
        return false;
    }

    // -- public API --

    public void cancelDrag() {
        pending = true;
        dragging = false;
        if (hoverTarget != null) hoverTarget.notifyHover(items, source, false, touchX, touchY, null);
        hoverTarget = null;
        downX = (int) host.getTouchingX();
        downY = (int) host.getTouchingY();
        if (cache != null) {
            cache.recycle();
            cache = null;
        }
        host.postInvalidate();
        updateOverlay();
    }

    /**
     * Passing null detaches the current host and clears the host's own reference to this
     * controller.
     */
    public void attachHost(DragHost host) {
        if (host != null) {
            this.host = host;
            host.setDragController(this);
        } else if (this.host != null) {
            this.host.setDragController(null);
            this.host = null;
        }
    }

    WindowManager getWindowManager() {
        if (windowManager == null) {
            // "window" is the window service name; the manager is fetched once and cached.
            windowManager = (WindowManager) FooApp.context.getSystemService("window");
        }
        return windowManager;
    }

    public boolean isDragging() {
        return dragging;
    }

    public void addListener(DragListener listener) {
        if (listener == null) {
            return;
        }
        // The list is created lazily, and every access after this synchronizes on the list itself.
        if (listeners == null) {
            listeners = new ArrayList();
        }
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void setSource(DragSource source) {
        this.source = source;
    }

    /**
     * Needs an attached host and a source set through setSource. The drag starts at the host's
     * current touch point, and listeners are told before the bitmaps are fetched.
     */
    public void startDrag(ItemIds items) {
        if (!allowDrag) {
            return;
        }
        dragging = true;
        touchX = (int) host.getTouchingX();
        touchY = (int) host.getTouchingY();
        if (listeners != null) {
            synchronized (listeners) {
                for (DragListener listener : (List<DragListener>) listeners) {
                    listener.onDragStart();
                }
            }
        }
        this.items = items;
        bitmaps = source.getBitmaps(items.ids);
        hoverIndex = -1;
        // With no float window manager, or when dragging from the clipboard path, no cross-window
        // targets are offered.
        if (FooApp.floatWindowManager == null || "clipboard://".equals(source.getCurrentPath())) {
            dropTargets = null;
        } else {
            dropTargets = FooApp.floatWindowManager.getWindowInfos(FloatWindowManager.getWindowOf(host));
            if (dropTargets != null && dropTargets.size() > 0) {
                for (int i = 0; i < dropTargets.size(); i++) {
                    // If several entries match, the last matching index is kept.
                    if (((PluginMenu) dropTargets.get(i)).getRootUi() == FloatWindowManager.getWindowOf(host)) {
                        hoverIndex = i;
                    }
                }
            }
        }
        session = new EmptyPluginMenu();
        updateOverlay();
    }

    /**
     * The target, if any, is told first; then each listener gets onDrop with the target, which may
     * be null. State is cleared afterwards, and updateOverlay detaches the overlay.
     */
    public void drop(DragHandler dropView, int touchX, int touchY) {
        if (dropView != null) {
            dropView.notifyRelease(this.items, this.source, touchX, touchY);
        }
        dragging = false;
        hoverTarget = null;
        if (listeners != null) {
            synchronized (listeners) {
                for (DragListener listener : (List<DragListener>) listeners) {
                    listener.onDrop(dropView);
                }
            }
        }
        if (cache != null) {
            cache.recycle();
            cache = null;
        }
        hoverIndex = -1;
        updateOverlay();
    }

    /**
     * While dragging, it makes sure the overlay exists and is attached, then asks for a redraw.
     * When not dragging, it detaches an attached overlay.
     */
    public void updateOverlay() {
        if (dragging) {
            if (overlay == null) {
                overlay = new View(FooApp.context) {
                    @Override
                    protected void onDraw(Canvas canvas) {
                        super.onDraw(canvas);
                        try {
                            // A redraw can still arrive after drop and before the overlay is
                            // removed; nothing is drawn then.
                            if (!dragging) {
                                return;
                            }
                            if (paint == null) {
                                paint = new Paint();
                                paint.setColor(ResourceUtil.getColor2(R.color.foo_background));
                                paint.setAlpha(128);
                            }
                            int bitmapCount = bitmaps != null ? bitmaps.size() : 0;
                            int tx = 0;
                            int ty = 0;
                            // Touch coordinates are host-local, so the root window's x/y offset is
                            // added to place the preview in the overlay's full-screen space. Any
                            // exception here, including a cast failure, is caught and logged
                            // below.
                            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) host.getRootView().getLayoutParams();
                            tx = lp.x;
                            ty = lp.y;
                            if (bitmapCount <= 0) {
                                return;
                            }
                            if (bitmapCount == 1) {
                                final int W = ((Bitmap) bitmaps.get(0)).getWidth();
                                final int H = ((Bitmap) bitmaps.get(0)).getHeight();
                                // One item is centred on the finger: a 100x60 bitmap at touch
                                // (200,300) is drawn at (150,270) before the window offset.
                                int left = touchX - W / 2;
                                int top = touchY - H / 2;
                                if (highlight) {
                                    canvas.drawRect(tx + left, ty + top, tx + left + ((Bitmap) bitmaps.get(0)).getWidth(), ty + top + ((Bitmap) bitmaps.get(0)).getHeight(), paint);
                                }
                                canvas.drawBitmap((Bitmap) bitmaps.get(0), tx + left, ty + top, paint);
                                return;
                            }
                            // Up to 8 items are stacked, sized from the first bitmap. Example with
                            // 3 items, 100x60 and a 5px offset: the cache is 110x70, and item i
                            // goes to (5i, 5(2-i)). Items are drawn last to first, so item 0 ends
                            // on top at (0,10). cacheOffset (50,40) puts item 0's centre under the
                            // finger.
                            if (cache == null) {
                                final int W = ((Bitmap) bitmaps.get(0)).getWidth();
                                final int H = ((Bitmap) bitmaps.get(0)).getHeight();
                                int maxStack = Math.min(8, bitmapCount);
                                cache = Bitmap.createBitmap(W + stackOffset * (maxStack - 1), H + stackOffset * (maxStack - 1), Bitmap.Config.ARGB_4444);
                                Canvas ccanvas = new Canvas(cache);
                                if (highlight) {
                                    // prerender background for items
                                    for (int i = maxStack - 1; i >= 0; i--) {
                                        Paint p1 = new Paint();
                                        p1.setColor(ResourceUtil.getColor2(R.color.foo_background));
                                        ccanvas.drawRect(stackOffset * i, stackOffset * (maxStack - 1 - i), stackOffset * i + ((Bitmap) bitmaps.get(i)).getWidth(), stackOffset * (maxStack - 1 - i) + ((Bitmap) bitmaps.get(i)).getHeight(),
                                                p1);
                                    }
                                }
                                for (int i = maxStack - 1; i >= 0; i--) {
                                    ccanvas.drawBitmap((Bitmap) bitmaps.get(i), stackOffset * i, stackOffset * (maxStack - 1 - i), null);
                                }
                                cacheOffsetX = W / 2;
                                cacheOffsetY = H / 2 + (maxStack - 1) * stackOffset;
                            }
                            canvas.drawBitmap(cache, tx + touchX - cacheOffsetX, ty + touchY - cacheOffsetY, paint);
                        } catch (Exception e) {
                            LogUtil.logErrorThrowable("DragController", "dispatchDraw exception: " + e.getMessage(), e);
                        }
                    }
                };
            }
            if (overlay.getParent() == null) {
                WindowManager.LayoutParams newLp;
                // A host that is its own window root lends its window type. The overlay keeps only
                // FLAG_LAYOUT_IN_SCREEN from the host's flags and adds hardware acceleration. On
                // Android P and later it also copies the display cutout mode.
                if (host.getLayoutParams() instanceof WindowManager.LayoutParams) {
                    WindowManager.LayoutParams lp = (WindowManager.LayoutParams) host.getLayoutParams();
                    newLp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                            lp.type,
                            (((lp.flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN) <= 0) ? 0 : WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
                                    | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                            PixelFormat.TRANSPARENT);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        WindowCutout.setCutoutMode(newLp, lp.layoutInDisplayCutoutMode);
                    }
                } else {
                    // A host outside its own window gets a transparent full-screen panel attached to the host's window.
                    newLp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                            PixelFormat.TRANSPARENT);
                    // A panel window needs its parent window's token to attach.
                    newLp.token = host.getWindowToken();
                }
                AndroidUtils.addViewToWindow(getWindowManager(), overlay, newLp);
            }
            overlay.invalidate();
        } else if (overlay != null && overlay.getParent() != null) {
            AndroidUtils.removeViewSafe(getWindowManager(), overlay);
        }
    }

}

package app.overlay;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;

import com.galnono.android.RectText;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for overlay views attached through a WindowManager. Every behaviour is left to subclasses,
 * and this class holds no state of its own.
 */
public abstract class WindowOverlayView extends View {

    public WindowOverlayView(Context context) {
        super(context);
    }

    public abstract String getTitle();
    public abstract void reset();
    public abstract boolean isReady();
    public abstract boolean isAnimating();
    public abstract boolean isExpanded();
    public abstract void setPinned(boolean isPinned);
    public abstract boolean isLocked();
    public abstract void setLocked(boolean isLocked);
    /**
     * isShown is redeclared abstract, so each subclass must supply its own answer instead of
     * inheriting the one from View.
     */
    @Override
    public abstract boolean isShown();
    public abstract void setMoving(boolean isMoving);
    public abstract boolean isDragging();
    public abstract void initWithWindow(WindowManager windowManager, callback.DataCallback callback);
    public abstract void attachWindow(WindowManager windowManager);
    public abstract void setWindowAttached(WindowManager windowManager, boolean attached);
    public abstract void hideOverlay();
    public abstract RectText findTextAt(int x, int y);
    public abstract String getLabel();
    public abstract ArrayList getAllTextBlocks();
    public abstract ArrayList findTextsInRect(android.graphics.Rect rect);
    public abstract boolean addItems(List rects, int index);
    public abstract boolean moveItems(List fromRects, List toRects, List changedRects, int index);
    public abstract ArrayList getTextBlocks();
    public abstract int getAnchorId();
    public abstract int getTouchSlop();
    public abstract int getBackgroundColor();
    public abstract RectText getDisplayConfig();
    public abstract int getWindowType();

}

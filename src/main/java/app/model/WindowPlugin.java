/*
 * Hooks a plugin receives over a floating window's life: attach and owner changes, the adding,
 * updating and removing of its view through WindowManager, show and hide, interaction and alpha
 * changes, and a priority.
 */
package app.model;

import android.view.View;
import android.view.WindowManager;

public interface WindowPlugin {

    void onAttached(FloatWindow window);

    void onOwnerChanged(FloatWindow window);

    boolean onBeforeAdd(WindowManager manager, View view, WindowManager.LayoutParams params);

    void onWindowAdded(WindowManager manager, View view, WindowManager.LayoutParams params);

    void onWindowUpdated(WindowManager manager, View view);

    void onWindowRemoved(WindowManager manager, View view);

    void onShow();

    void onHide();

    void onDetached();

    void onInteractionChanged(boolean interacting);

    void onAlphaChanged(int alphaPercent);

    int getPriority();
}

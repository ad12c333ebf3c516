/*
 * Wraps a page so a container can show or hide it, route back presses, wire its click actions and
 * reach its content view and window token.
 */
package app.view;

import android.os.IBinder;
import android.view.View;

public interface PageView {
    void setVisible(boolean b);

    void setFocusable(boolean b);

    View getContentView();

    void setOrientation(int orientation);

    String getTitle();

    boolean handleBack();

    void setActions(int icon, View.OnClickListener tl, View.OnClickListener tr, View.OnLongClickListener tlong);

    IBinder getWindowToken();

    void setKeepScreenOn(boolean on);
}

/*
 * Content that a FloatWindow hosts: its view, configuration and destroy callbacks, and back
 * handling; InputWindow implements it.
 */
package app.model;

import android.content.res.Configuration;
import android.view.View;

public interface WindowContent {
    View getView();

    void onConfigurationChanged2(Configuration newConfig, boolean refresh);

    void onDestroy();

    /**
     * Return true if handled, false otherwise.
     */
    boolean handleBack();
}

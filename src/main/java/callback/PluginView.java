package callback;

import android.view.View;

/**
 * What a plugin's title bar (FVActionBarWidget) tells its owner: taps on the access icon, the
 * window-size button, the menu, add and search buttons, find next/previous, and changes of the
 * search input. TitleBarCallback answers everything with nothing, for owners that handle only a
 * few of them.
 */
public interface PluginView {
    void onAccessClick();

    void onAccessLongClick();

    void onWindowSizeClick();

    void onWindowSizeLongClick(View v);

    void onMenuClick(View v);

    void onAddClick();

    /** A tap on the title (self) or on the search button. */
    void onSearchClick(boolean self);

    void onSearchLongClick(View v);

    void onSearchNext(boolean forward);

    void onInputTextChanged(String text);

    /** The search key or Enter in the input. */
    void onInputAction(View v);

    void onInputModeChanged(boolean inputMode, String text);

    boolean isWindowLocked();

    boolean hasSearchOptions();

    abstract class TitleBarCallback implements PluginView {
        public void onAccessClick() {
        }

        public void onAccessLongClick() {
        }

        public void onWindowSizeClick() {
        }

        public void onWindowSizeLongClick(View v) {
        }

        public void onMenuClick(View v) {
        }

        public void onAddClick() {
        }

        public void onSearchClick(boolean self) {
        }

        public void onSearchLongClick(View v) {
        }

        public void onSearchNext(boolean forward) {
        }

        public void onInputTextChanged(String text) {
        }

        public void onInputAction(View v) {
        }

        public void onInputModeChanged(boolean inputMode, String text) {
        }

        public boolean isWindowLocked() {
            return false;
        }

        public boolean hasSearchOptions() {
            return false;
        }
    }
}

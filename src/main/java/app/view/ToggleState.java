/*
 * Holds a mutable enabled flag that starts true unless the constructor sets it.
 */
package app.view;

public class ToggleState {
    public boolean enabled = true;

    public ToggleState() {

    }

    public ToggleState(boolean enable) {
        this.enabled = enable;
    }
}

package app.view;

/**
 * Told when the main UI comes to the front and when another view takes its place.
 */
public interface ViewSwitchListener {
    void onSwitchToMainView();

    void onSwitchToOtherView();
}

/*
 * Returns the ItemViewFactory to use for a given integer view mode.
 */
package app.browser;

public interface AdapterProvider {
    ItemViewFactory getAdapter(int viewMode);
}

/*
 * Child entry exposing a numeric id, display text and a title.
 */
package app.sort;

public interface ChildItem {
    long getChildId();
    String getText();
    String getTitle();
}

/*
 * Implemented by anything that can scroll so that an item position appears at a given offset.
 */
package app.browser;

public interface OffsetScrollTarget {
    void scrollToPositionWithOffset(int position, int offset);
}

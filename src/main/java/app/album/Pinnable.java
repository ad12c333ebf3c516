/*
 * Declares whether an item is pinned, as album buckets report it.
 */
package app.album;

public interface Pinnable {

    boolean isPinned();

}

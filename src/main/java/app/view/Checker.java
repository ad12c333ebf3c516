/*
 * Tests a path for being supported and for being excluded.
 */
package app.view;

public interface Checker {
    boolean isSupported(String path);

    boolean isExcluded(String path);
}

/*
 * Offers static register and unregister entry points that take a WindowPlugin.
 */
package app.model;

public abstract class WindowRegistry {

    public static void register(WindowPlugin plugin) {
    }

    public static void unregister(WindowPlugin plugin) {
    }
}

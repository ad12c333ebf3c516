/*
 * Holds three hint key constants, all null, and an empty RenderValue base type.
 */
package graphics;

public abstract class RenderKey {
    public static final Object HINT_KEY_1 = null;
    public static final Object HINT_KEY_2 = null;
    public static final Object HINT_KEY_3 = null;

    public static abstract class RenderValue {
    }
}

/*
 * Answers whether a character is one of a fixed private set, by linear scan.
 */
package app.util2;

public abstract class CharSet {

    private static char[] chars = {};

    public static boolean contains(char c) {
        for (char ch : chars) {
            if (c == ch)
                return true;
        }

        return false;
    }
}

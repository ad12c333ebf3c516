/*
 * Pairs a text label with a count and tests whether a count is at least two.
 */
package app.capture;

public class NamedCount {
    public String label;
    public int count;

    public NamedCount(String name, int count) {
        this.label = name;
        this.count = count;
    }

    public static boolean isTwoOrMore(int count) {
        return count >= 2;
    }
}

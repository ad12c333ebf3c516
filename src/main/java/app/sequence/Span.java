/*
 * A text span: its offset, length, emptiness and whether it is space.
 */
package app.sequence;

public interface Span {
    boolean isSpace();
    int length();
    boolean isEmpty();
    int getOffset();
}

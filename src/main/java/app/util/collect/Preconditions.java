package app.util.collect;

abstract class Preconditions {
    /**
     * Throws if the <i>exclusive</i> end index {@code end} is greater than {@code size}.
     *
     * @param end an index for the <i>exclusive</i> end of a range
     * @param size the size of the array or list
     */
    public static final void checkToIndex(int end, int size) {
        // end equal to size passes because the end is exclusive. Negative values are not checked
        // here.
        if (end > size)
            throw new IndexOutOfBoundsException(
                    "toIndex (" + end + ") is greater than size (" + size + ").");
    }
}

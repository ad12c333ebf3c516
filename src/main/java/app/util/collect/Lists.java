package app.util.collect;

import java.util.Arrays;
import java.util.List;

abstract class Lists {

    /**
     * Returns a list backed by the specified array.
     *
     * @param array array of elements to be backed by the returned list
     * @return a list backed by the specified array
     */
    static List asList(Object[] array) {
        // Changes write through to the array. The list has a fixed size, so add and remove throw.
        return Arrays.asList(array);
    }

}

/*
 * Callback that receives a List result through accept.
 */
package callback;

import java.util.List;

public interface ListCallback {
    void accept(List result);
}

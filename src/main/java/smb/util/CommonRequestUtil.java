package smb.util;

import jcifs.internal.CommonServerMessageBlockRequest;
import jcifs.util.transport.Request;

public abstract class CommonRequestUtil {

    /**
     * Returns the request that follows the given one.
     */
    public static Request nextRequest(CommonServerMessageBlockRequest self) {
        return self.getNext();
    }

}

package smb.util;

import jcifs.internal.Request;
import jcifs.util.transport.Response;

public abstract class RequestUtil {

    /**
     * Returns the response for the request.
     *
     * @return response for request
     */
    public static Response responseOf(Request self) {
        return self.getResponse();
    }

}

package smb.util;

import jcifs.internal.CommonServerMessageBlockResponse;
import jcifs.util.transport.Response;

public abstract class CommonResponseUtil {

    /**
     * Returns the response that follows the given one.
     *
     * @return next response
     */
    public static Response nextResponse(CommonServerMessageBlockResponse self) {
        return self.getNextResponse();
    }

}

/*
 * Runs a JCIFS watch handle's call and returns its result, letting CIFSException propagate.
 */
package smb;

import jcifs.CIFSException;
import jcifs.SmbWatchHandle;

public abstract class SmbWatchHelper {
    public static Object callWatch(SmbWatchHandle watchHandle) throws CIFSException {
        return watchHandle.call();
    }
}

/*
 * Closes a possibly null Closeable. With no pending exception a close failure propagates;
 * otherwise it is attached to that exception as suppressed.
 */
package ioutil;

import java.io.Closeable;
import java.io.IOException;


public abstract class Closeables {
  public static final void closeSuppressed(Closeable closeable, Throwable exp) throws IOException {
     if(closeable != null) {
        if(exp == null) {
           closeable.close();
        } else {
           try{
              closeable.close();
           }catch (Throwable th) {
              exp.addSuppressed(th);
           }

        }
     }
  }
}

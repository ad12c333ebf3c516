/*
 * Single shared Closeable whose close calls CoroutineJobs.shutdown; the private constructor allows
 * no other instance.
 */
package app.job.state;

import java.io.Closeable;

public final class SharedCloseable implements Closeable {
   static final SharedCloseable instance = new SharedCloseable();

   private SharedCloseable() {
   }

   @Override
   public void close() {
      CoroutineJobs.shutdown();
   }
}

/*
 * Base class with no-op hooks and shared sentinel states: createState always returns emptyState,
 * and getCancelledState returns the shared cancelledState.
 */
package app.job.state;

public class JobSupport {
   static final ChildHandle emptyState = new ChildHandle("", Long.MIN_VALUE);
   static final CancelMarker cancelledState = new CancelMarker(Long.MIN_VALUE);

   /**
    * Accepts only the emptyState instance, compared by identity; any other state throws
    * AssertionError.
    */
   protected JobSupport(ChildHandle state) {
      if (state == emptyState) {
         return;
      }

      throw new AssertionError("nope");
   }

   protected void onStateChanged(ChildHandle state) {
   }

   protected ChildHandle createState(String state, long progress) {
      return emptyState;
   }

   protected void onMessage(String message) {
   }

   protected void onStateUpdated(String progress, ChildHandle state) {
   }

   protected void onCancelled(CancelMarker cause) {
   }

   protected CancelMarker getCancelledState() {
      return cancelledState;
   }

   protected void onNotify(String progress) {
   }

   protected void onStart() {
   }
}

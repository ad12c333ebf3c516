/*
 * Starts or resumes Kotlin coroutines through kotlinx.coroutines: the continuation is intercepted
 * and resumed with Unit in cancellable mode. If starting throws, resumeWithException hands the
 * failure to completion and then throws it on to the caller.
 */
package app.coroutine.start;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import kotlin.ResultKt;
import kotlin.Unit;

public abstract class CoroutineStarter {
   // Reports the failure to the completion and then rethrows it.
   private static final void resumeWithException(Continuation completion, Throwable e) {
      try {
         completion.resumeWith(ResultKt.createFailure(e));
         // Throwing after resumeWith means the caller sees the error as well as the completion.
         throw e;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public static final void resumeCancellable(Continuation continuation, Continuation completion) {
      try {
         Continuation intercepted = IntrinsicsKt.intercepted(continuation);
         DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
      } catch (Throwable e) {
         resumeWithException(completion, e);
      }
   }

   public static final void startCoroutineCancellable(Function2 function, Object receiver, Continuation completion, Function1 onCancellation) {
      try {
         Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(function, receiver, completion));
         DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, onCancellation);
      } catch (Throwable e) {
         resumeWithException(completion, e);
      }
   }

   public static void startCoroutineCancellableDefault(Function2 function, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object marker) {
      // Bit 4 of mask clears onCancellation; marker is not used.
      if ((mask & 4) != 0) {
         onCancellation = null;
      }

      startCoroutineCancellable(function, receiver, completion, onCancellation);
   }

   /**
    * The unchecked cast to T lets any Throwable leave without a throws clause, and the return type
    * lets callers write throw rethrow(e).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}

package app.coroutine.start;

import coroutines.Continuation;

import functions.SuspendBlock;
import functions.SuspendFunction;

import intrinsics.CoroutineIntrinsics;

import kotlinx.coroutines.internal.e_2;

import lang.Result2;
import lang.ResultFailure;
import lang.UnitValue;

public abstract class CoroutineStarter {
   // Reports the failure to the completion and then rethrows it.
   private static final void resumeWithException(Continuation completion, Throwable e) {
      try {
         Result2.Companion companion = Result2.COMPANION;
         completion.resumeWith(Result2.wrap(ResultFailure.createFailure(e)));
         // This throw is caught just below, which passes it to rethrow so any Throwable escapes
         // without being declared.
         throw e;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public static final void resumeCancellable(Continuation continuation, Continuation completion) {
      try {
         Continuation intercepted = CoroutineIntrinsics.intercepted(continuation);
         Result2.Companion companion = Result2.COMPANION;
         e_2.c(intercepted, Result2.wrap(UnitValue.INSTANCE), null, 2, null);
      } catch (Throwable e) {
         resumeWithException(completion, e);
      }
   }

   public static final void startCoroutineCancellable(SuspendFunction function, Object receiver, Continuation completion, SuspendBlock onCancellation) {
      try {
         Continuation intercepted = CoroutineIntrinsics.intercepted(CoroutineIntrinsics.createCoroutineUnintercepted(function, receiver, completion));
         Result2.Companion companion = Result2.COMPANION;
         e_2.b(intercepted, Result2.wrap(UnitValue.INSTANCE), onCancellation);
      } catch (Throwable e) {
         resumeWithException(completion, e);
      }
   }

   public static void startCoroutineCancellableDefault(SuspendFunction function, Object receiver, Continuation completion, SuspendBlock onCancellation, int mask, Object marker) {
      // When bit 4 of mask is set, the passed onCancellation is replaced by null.
      if ((mask & 4) != 0) {
         onCancellation = null;
      }

      startCoroutineCancellable(function, receiver, completion, onCancellation);
   }

   /**
    * The unchecked cast lets checked throwables be thrown from methods with no throws clause.
    * Callers write "throw rethrow(...)" only to satisfy flow analysis.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}

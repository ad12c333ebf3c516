// Stand-in for the kotlinx.coroutines dispatch helpers (the coroutines library is not on the class path):
// resumes an intercepted continuation with a result.
package kotlinx.coroutines.internal;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public final class e_2 {
    /** Resumes the continuation with the result (a value, or a failure made by kotlin.ResultKt). */
    public static void b(Continuation continuation, Object result, Function1 onCancellation) {
        continuation.resumeWith(result);
    }

    /** b with default arguments: bit 2 of mask leaves out onCancellation. */
    public static void c(Continuation continuation, Object result, Function1 onCancellation, int mask, Object marker) {
        b(continuation, result, (mask & 2) != 0 ? null : onCancellation);
    }
}

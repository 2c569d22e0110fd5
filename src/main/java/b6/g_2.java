/*
 * Static entry points that hand their arguments unchanged to h_2 and return the Job it gives back.
 * a takes the four plain arguments, while b also passes the extra int flags and Object through.
 */
package b6;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

public final class g_2 {
    public static final Job a(CoroutineScope scope, CoroutineContext context, CoroutineStart start,
            Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ? extends Object> block) {
        return h_2.a(scope, context, start, block);
    }

    public static Job b(CoroutineScope scope, CoroutineContext context, CoroutineStart start, Function2 block, int flags, Object extra) {
        return h_2.b(scope, context, start, block, flags, extra);
    }
}

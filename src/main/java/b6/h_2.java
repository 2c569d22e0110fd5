/*
 * Launches a coroutine through kotlinx BuildersKt.launch. b is the variant taking a flag mask,
 * which swaps arguments for their defaults before delegating to a.
 */
package b6;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

/**
 * Coroutine launch. In b, flag bit 1 stands for the default context and bit 2 for the default
 * start.
 */
final class h_2 {
    static Job a(CoroutineScope scope, CoroutineContext context, CoroutineStart start,
            Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ? extends Object> block) {
        return BuildersKt.launch(scope, context, start, block);
    }

    static Job b(CoroutineScope scope, CoroutineContext context, CoroutineStart start, Function2 block, int flags, Object extra) {
        // Flags 3 ignores both the given context and the given start, launching with
        // EmptyCoroutineContext and CoroutineStart.DEFAULT. Flags 0 uses both arguments as passed.
        if ((flags & 1) != 0) {
            context = EmptyCoroutineContext.INSTANCE;
        }
        if ((flags & 2) != 0) {
            start = CoroutineStart.DEFAULT;
        }
        return a(scope, context, start, block);
    }
}

/*
 * Static entry points that pass each call straight to the same-named method of r1_2 with the same
 * arguments. a and b return its CompletableJob, and the other methods return nothing. b and d add
 * an int flags and an Object argument, which are forwarded as given.
 */
package b6;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.Job;

public final class q1_2 {
    public static final CompletableJob a(Job parent) {
        return r1_2.a(parent);
    }

    public static CompletableJob b(Job parent, int flags, Object extra) {
        return r1_2.b(parent, flags, extra);
    }

    public static final void c(CoroutineContext context, CancellationException cause) {
        r1_2.c(context, cause);
    }

    public static void d(CoroutineContext context, CancellationException cause, int flags, Object extra) {
        r1_2.d(context, cause, flags, extra);
    }

    public static final void e(Job job) {
        r1_2.e(job);
    }

    public static final void f(CoroutineContext context) {
        r1_2.f(context);
    }
}

/*
 * Thin wrappers over kotlinx JobKt for making a job, cancelling the job of a context and checking
 * that a job is still active. b and d pass null when flag bit 1 is set, then delegate to a and c.
 */
package b6;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/**
 * Job helpers. In the variants with flags, bit 1 stands for the default (null) of the first
 * optional argument.
 */
final class r1_2 {
    static CompletableJob a(Job parent) {
        return JobKt.Job(parent);
    }

    static CompletableJob b(Job parent, int flags, Object extra) {
        // Flags 1 drops the given parent, so the new job has none; flags 0 makes it a child of
        // parent.
        return a((flags & 1) != 0 ? null : parent);
    }

    static void c(CoroutineContext context, CancellationException cause) {
        JobKt.cancel(context, cause);
    }

    static void d(CoroutineContext context, CancellationException cause, int flags, Object extra) {
        c(context, (flags & 1) != 0 ? null : cause);
    }

    static void e(Job job) {
        // ensureActive throws CancellationException once the job is no longer active, so the
        // caller stops here.
        JobKt.ensureActive(job);
    }

    static void f(CoroutineContext context) {
        JobKt.ensureActive(context);
    }
}

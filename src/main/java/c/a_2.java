/*
 * Process-wide singleton that implements d_2 by forwarding a, b and c to a delegate, which starts
 * as a c_2 instance. Two static Executor objects send execute through the singleton's c and a
 * respectively.
 */
package c;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.concurrent.Executor;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class a_2 extends d_2 {
    /**
     * Volatile so that the double-checked read in d() sees a fully built instance.
     */
    private static volatile a_2 c_4;
    @NonNull
    private static final Executor d = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            // Each execute call looks up the singleton through d(), so the executor works even if
            // nothing has created it yet.
            a_2.d().c(runnable);
        }
    };
    @NonNull
    private static final Executor e = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            a_2.d().a(runnable);
        }
    };
    @NonNull
    private d_2 b = new c_2();
    @NonNull
    private d_2 a = b;

    private a_2() {}

    // Lazily created singleton, double-checked.
    @NonNull
    public static a_2 d() {
        if (c_4 != null) {
            return c_4;
        }
        synchronized (a_2.class) {
            if (c_4 == null) {
                c_4 = new a_2();
            }
        }
        return c_4;
    }

    @Override
    public void a(Runnable runnable) {
        a.a(runnable);
    }

    @Override
    public boolean b() {
        return a.b();
    }

    @Override
    public void c(Runnable runnable) {
        a.c(runnable);
    }
}

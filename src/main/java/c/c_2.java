/*
 * Implements d_2: a runs work on this object's own pool of four threads, and c posts it to the
 * main looper. Work given to c runs later, even when c is called from the main thread.
 */
package c;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Disk-IO work on a pool of four threads, main-thread work through a main-looper handler.
 */
public class c_2 extends d_2 {
    private final ExecutorService diskIO = Executors.newFixedThreadPool(4);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void a(Runnable runnable) {
        diskIO.execute(runnable);
    }

    @Override
    public boolean b() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    @Override
    public void c(Runnable runnable) {
        mainHandler.post(runnable);
    }
}

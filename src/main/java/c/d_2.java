/*
 * Subclasses choose the actual threads, as c_2 does with a pool and a main-looper handler.
 */
package c;

/**
 * Runs work on the disk-IO thread (a) or the main thread (c); b tells whether the caller is on the
 * main thread.
 */
public abstract class d_2 {
    public abstract void a(Runnable runnable);

    public abstract boolean b();

    public abstract void c(Runnable runnable);
}

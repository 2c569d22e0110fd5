/*
 * Finishes an activity after 300 seconds without a call to onActivity. Each call cancels the
 * pending task and schedules a fresh ActivityFinisher on a single daemon thread. The constructor
 * starts the first countdown. shutdown cancels the pending task and stops the executor, after
 * which the executor would reject the schedule made by onActivity.
 */
package zxing.capture;

import android.app.Activity;

import androidx.annotation.NonNull;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class InactivityTimer {
  private final Activity activity;
  private final ScheduledExecutorService executor;
  private ScheduledFuture<?> pendingFuture = null;

  public InactivityTimer(Activity activity) {
    this.activity = activity;
    executor = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
    onActivity();
  }

  private void cancelPending() {
    if (pendingFuture != null) {
      // Passing true interrupts the finisher if it is already running.
      pendingFuture.cancel(true);
      pendingFuture = null;
    }
  }

  public void onActivity() {
    cancelPending();
    long inactivityDelaySeconds = 300L;
    pendingFuture = executor.schedule(new ActivityFinisher(activity), inactivityDelaySeconds, TimeUnit.SECONDS);
  }

  public void shutdown() {
    cancelPending();
    executor.shutdown();
  }

  private static final class DaemonThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(@NonNull Runnable runnable) {
      Thread thread = new Thread(runnable);
      // Daemon threads do not on their own keep the JVM alive.
      thread.setDaemon(true);
      return thread;
    }
  }

}

/*
 * Worker thread that owns a looper and the DecodeHandler bound to it. getHandler blocks on a
 * one-count latch until run has created the handler, so callers on other threads wait instead of
 * seeing it unset. A caller interrupted while waiting gets whatever handler is there.
 */
package zxing.capture;

import android.os.Handler;
import android.os.Looper;

import com.zl.tesseract.scanner.ScannerActivity;

import java.util.concurrent.CountDownLatch;

final class DecodeThread extends Thread {
  private final ScannerActivity activity;
  private final CountDownLatch readyLatch;
  private Handler handler;

  DecodeThread(ScannerActivity activity) {
    this.activity = activity;
    readyLatch = new CountDownLatch(1);
  }

  Handler getHandler() {
    try {
      readyLatch.await();
    } catch (InterruptedException ie) {
      // continue
    }
    return handler;
  }

  @Override
  public void run() {
    Looper.prepare();
    handler = new DecodeHandler(activity);
    readyLatch.countDown();
    Looper.loop();
  }

}

/*
 * Runs on the UI thread and drives the scan loop together with DecodeThread. It starts the preview
 * and asks the camera to send a frame to the decode thread's handler with code 2. Code 4 passes
 * the Result to the activity, and code 3 requests another frame. The state field gates the loop:
 * PREVIEW keeps it going, while SUCCESS and DONE stop the auto-focus repeats.
 */
package zxing.capture;

import android.os.Handler;
import android.os.Message;

import com.zl.tesseract.scanner.ScannerActivity;

import com.google.zxing.Result;

import camera.CameraManager;

public final class CaptureHandler extends Handler {

  private final ScannerActivity activity;
  private final DecodeThread decodeThread;
  private State state;
  private enum State {
    PREVIEW,
    SUCCESS,
    DONE
  }
  public CaptureHandler(ScannerActivity activity) {
    this.activity = activity;
    decodeThread = new DecodeThread(activity);
    decodeThread.start();
    // Starting in SUCCESS rather than PREVIEW lets the restartPreviewAndDecode call below pass its
    // check.
    state = State.SUCCESS;
    // Start ourselves capturing previews and decoding.
    restartPreviewAndDecode();
  }

  public void stop() {
    state = State.DONE;
    CameraManager.getInstance().cancelAutoFocus();
  }

  /**
   * Code 7 quits the decode looper, and join waits for that thread to end. Pending 4 and 3
   * messages are then removed, so no late result or frame request is handled.
   */
  public void quitSynchronously() {
    state = State.DONE;
    CameraManager.getInstance().cancelAutoFocus();
    Message quit = Message.obtain(decodeThread.getHandler(), 7);
    quit.sendToTarget();
    try {
      decodeThread.join();
    } catch (InterruptedException e) {
      // continue
    }
    removeMessages(4);
    removeMessages(3);
  }

    public void restartPreviewAndDecode() {
    // Calling this while already in PREVIEW does nothing, so frame requests are not doubled.
    if (state != State.PREVIEW) {
      CameraManager.getInstance().startPreview();
      state = State.PREVIEW;
      CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandler(), 2);
      CameraManager.getInstance().requestAutoFocus(this, 1);
    }
  }

  @Override
  public void handleMessage(Message message) {
    switch (message.what) {
      case 1:
        if (state == State.PREVIEW) {
          CameraManager.getInstance().requestAutoFocus(this, 1);
        }
        break;
      case 4:
        // Leaving PREVIEW stops the auto-focus repeats until restartPreviewAndDecode resumes
        // scanning.
        state = State.SUCCESS;
        activity.handleDecodeResult((Result) message.obj);
        break;
      case 3:
        state = State.PREVIEW;
        CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandler(), 2);
        break;
    }
  }
}

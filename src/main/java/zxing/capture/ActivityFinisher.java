/*
 * Finishes the given activity whenever it runs, whether as a scheduled Runnable such as the
 * inactivity timer's task or as a dialog click or cancel listener.
 */
package zxing.capture;

import android.app.Activity;
import android.content.DialogInterface;

public final class ActivityFinisher implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, Runnable {
  private final Activity activity;

  public ActivityFinisher(Activity activity) {
    this.activity = activity;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    run();
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    run();
  }

  @Override
  public void run() {
    activity.finish();
  }
}

/*
 * Does the same forwarding as LifecycleFragment for an androidx Fragment: start, stop,
 * view-destroy and destroy reach the listener after the superclass call.
 */
package app.lifecycle;

import androidx.fragment.app.Fragment;

import log.AppLogger;

public class SupportLifecycleFragment extends Fragment {
  LifecycleListener listener;

  /**
   * Set this before the fragment starts, because the callbacks dereference the listener directly.
   */
  public void setListener(LifecycleListener listener){
    this.listener = listener;
  }

  @Override public void onDestroy() {
    super.onDestroy();
    AppLogger.log("onDestroy: ");
    listener.onDestroy();
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    listener.onDestroyView();
  }

  @Override public void onStart() {
    super.onStart();
    AppLogger.log("onStart: ");
    listener.onStart();
  }

  @Override public void onStop() {
    super.onStop();
    listener.onStop();
  }
}

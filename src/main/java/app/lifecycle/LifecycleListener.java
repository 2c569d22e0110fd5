/*
 * Callbacks that the lifecycle fragments forward from their host fragment's lifecycle.
 */
package app.lifecycle;

public interface LifecycleListener {
  void onStart();
  void onStop();
  void onDestroyView();
  void onDestroy();
}

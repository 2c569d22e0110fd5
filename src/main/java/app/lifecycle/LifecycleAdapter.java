/*
 * Gives empty onStart, onStop and onDestroy, leaving onDestroyView for subclasses to implement.
 */
package app.lifecycle;

public abstract class LifecycleAdapter implements LifecycleListener {
  @Override public void onStart() {
  }

  @Override public void onStop() {
  }

  @Override public void onDestroy() {
  }
}

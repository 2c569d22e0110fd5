package app.lifecycle2;

import androidx.annotation.NonNull;

/**
 * Lets objects subscribe to lifecycle events. ActivityFragmentLifecycle implements it.
 */
public interface LifecycleRegistry {
  /**
   * Adds the given listener to the list of listeners to be notified on lifecycle events.
   *
   * @param listener The listener to add.
   */
  void addListener(@NonNull LifecycleListener listener);

  /**
   * Removes the given listener from the list of listeners to be notified on lifecycle events.
   *
   * @param listener The listener to remove.
   */
  void removeListener(@NonNull LifecycleListener listener);
}

/*
 * Holds lifecycle listeners without keeping them alive and fans out start, destroy,
 * activity-result and permission-result events to them. The owning fragment calls the dispatch
 * methods, and listeners register through the LifecycleRegistry methods. Every dispatch iterates
 * over a copy of the set, so a listener may add or remove listeners while it is being called.
 */
package app.lifecycle2;

import android.content.Intent;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

class ActivityFragmentLifecycle implements LifecycleRegistry {
  /**
   * Backed by a WeakHashMap, so a listener that nothing else references drops out of the set;
   * adding an equal listener twice keeps a single entry.
   */
  private final Set<LifecycleListener> listeners =
      Collections.newSetFromMap(new WeakHashMap<LifecycleListener, Boolean>());
  private boolean isStarted;
  private boolean isDestroyed;

  /**
   * Adds the given listener to the set of listeners managed by this Lifecycle. If the lifecycle
   * is started, {@link LifecycleListener#onStart()} is called right away.
   *
   * @param listener The listener.
   */
  @Override
  public void addListener(@NonNull LifecycleListener listener) {
    listeners.add(listener);

    // A listener added after dispatchStart still gets onStart once, right here.
    if (isStarted) {
      listener.onStart();
    }
  }

  /**
   * Removes the given listener from the list of listeners.
   *
   * @param listener The listener.
   */
  @Override
  public void removeListener(@NonNull LifecycleListener listener) {
    listeners.remove(listener);
  }



  void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
    for (LifecycleListener lifecycleListener : ActivityFragmentLifecycle.snapshot(listeners)) {
      lifecycleListener.onActivityResult(requestCode, resultCode, data);
    }
  }

  void dispatchStart() {
    // Set before the loop, so a listener added during this dispatch gets onStart from addListener
    // and is not in the copy, receiving it exactly once.
    isStarted = true;
    for (LifecycleListener lifecycleListener : ActivityFragmentLifecycle.snapshot(listeners)) {
      lifecycleListener.onStart();
    }
  }

  void dispatchDestroy() {
    isDestroyed = true;
    for (LifecycleListener lifecycleListener : ActivityFragmentLifecycle.snapshot(listeners)) {
      lifecycleListener.onDestroy();
    }
  }

  void dispatchPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    for (LifecycleListener lifecycleListener : ActivityFragmentLifecycle.snapshot(listeners)) {
      lifecycleListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Copies the set into a list, skipping null entries.
   */
  @NonNull
  private static <T> List<T> snapshot(@NonNull Collection<T> other) {
    List<T> result = new ArrayList<>(other.size());
    for (T item : other) {
      if (item != null) {
        result.add(item);
      }
    }
    return result;
  }
}

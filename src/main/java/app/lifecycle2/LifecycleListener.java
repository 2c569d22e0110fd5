package app.lifecycle2;

import android.content.Intent;

/**
 * An internal interface listeners to implement for receiving lifecycle events dispatched by
 * {@link ActivityFragmentLifecycle} instances.
 */
public interface LifecycleListener {
  /**
   * Forwarded from the fragment's onActivityResult with the same request code, result code and
   * intent. The intent may be null.
   */
  void onActivityResult(int requestCode, int resultCode, Intent data);
  /**
   * Callback for when the lifecycle is started.
   */
  void onStart();

  /**
   * Callback for when the owning fragment is destroyed.
   */
  void onDestroy();

  /**
   * Callback for when the owning fragment receives a permissions result.
   */
  void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}

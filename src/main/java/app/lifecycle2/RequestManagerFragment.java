/*
 * Headless fragment that owns one ActivityFragmentLifecycle, lazily creates one ImagePicker bound
 * to itself, and stores the RequestManager that RequestManagerRetriever attaches to it. Its
 * framework callbacks are forwarded to the lifecycle, which passes them on to registered
 * listeners; creation is reported as a start event.
 */
package app.lifecycle2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.Fragment;

/**
 * A view-less {@link Fragment} that stores a {@link RequestManager} and forwards its lifecycle
 * events to the registered listeners.
 */
public final class RequestManagerFragment extends Fragment {
  private ActivityFragmentLifecycle lifecycleCallbacks;
  private RequestManager requestManager;

  /**
   * The framework uses this public no-argument constructor when it recreates the fragment; each
   * instance gets a fresh lifecycle.
   */
  public RequestManagerFragment() {
    this(new ActivityFragmentLifecycle());
  }

  @SuppressLint("ValidFragment")
  @VisibleForTesting
  private RequestManagerFragment(@NonNull ActivityFragmentLifecycle lifecycle) {
    this.lifecycleCallbacks = lifecycle;
  }

  private ImagePicker supportRequestManager;
  /**
   * Creates the ImagePicker on the first call and returns that same instance on every later call.
   */
  public ImagePicker obtainLifecycle() {
    if (supportRequestManager == null) {
      supportRequestManager = new ImagePicker(this);
    }

    return supportRequestManager;
  }

  @NonNull
  ActivityFragmentLifecycle getLifecycleCallbacks() {
    return lifecycleCallbacks;
  }

  /**
   * Sets the current {@link RequestManager}.
   */
  void setRequestManager(RequestManager requestManager) {
    this.requestManager = requestManager;
  }

  /**
   * Returns the current {@link RequestManager} or {@code null} if none
   */
  RequestManager getRequestManager() {
    return requestManager;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    lifecycleCallbacks.dispatchActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Start is dispatched from onCreate, so listeners see it once per fragment instance rather
    // than on every onStart.
    lifecycleCallbacks.dispatchStart();
  }

  @Override
  public void onDestroy() {
    // Listeners are told before the fragment's own teardown runs.
    lifecycleCallbacks.dispatchDestroy();
    super.onDestroy();

  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    lifecycleCallbacks.dispatchPermissionsResult(requestCode, permissions, grantResults);
  }
}

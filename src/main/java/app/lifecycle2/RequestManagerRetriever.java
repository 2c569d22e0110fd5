/*
 * Process-wide singleton that gives each FragmentActivity one RequestManager, stored on a
 * RequestManagerFragment added under a fixed tag to the activity's support FragmentManager. get
 * checks the activity, finds or adds the fragment, then builds the manager through the factory on
 * first use and caches it on the fragment. A committed add only takes effect later, so fragments
 * still waiting for their transaction are kept in a map keyed by FragmentManager, and a
 * main-thread message clears each entry afterwards.
 */
package app.lifecycle2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Retrieves the {@link RequestManager} kept by a view-less fragment of an activity.
 */
class RequestManagerRetriever implements Handler.Callback {
  /**
   * Default factory; builds a RequestManager from the fragment's ImagePicker, its lifecycle and
   * the caller's context.
   */
  private static final RequestManagerFactory FACTORY = new RequestManagerFactory() {
    @Override
    @NonNull
    public RequestManager build(@NonNull ImagePicker imagePicker,
                                @NonNull LifecycleRegistry lifecycleRegistry,
                                @NonNull Context context) {
      return new RequestManager(imagePicker, lifecycleRegistry, context);
    }
  };

  /**
   * Tag of the fragment that keeps the RequestManager.
   */
  private static final String FRAGMENT_TAG = "com.jalnevio.takephoto_lib.manager";
  private String fragmentClassName = ImagePicker.class.getName();
  /**
   * Pending adds for RequestManagerFragments.
   */
  private final Map<android.app.FragmentManager, Object> pendingFragments =
      new HashMap<android.app.FragmentManager, Object>();
  /**
   * Pending adds for SupportRequestManagerFragments.
   */
  private final Map<FragmentManager, RequestManagerFragment> pendingSupportFragments =
          new HashMap<>();
  private final RequestManagerFactory factory;
  private Handler handler;

  /**
   * The singleton instance of RequestManagerRetriever.
   *
   * @see #get()
   */
  private static class Holder {
    /**
     * Created when get() first loads Holder; JVM class initialization makes this lazy and
     * thread-safe.
     */
    private static final RequestManagerRetriever INSTANCE = new RequestManagerRetriever();
  }

  /**
   * Returns the singleton instance of RequestManagerRetriever.
   */
  static RequestManagerRetriever get() {
    return Holder.INSTANCE;
  }

  private RequestManagerRetriever() {
      this.factory = FACTORY;
      // Messages posted to this handler run on the main thread, in this object's handleMessage.
      handler = new Handler(Looper.getMainLooper(), this);
  }

  /**
   * Throws if the given activity has already been destroyed.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  private static void assertNotDestroyed(@NonNull Activity activity) {
    // Activity.isDestroyed needs API 17, which the TargetApi annotation acknowledges.
    if (activity.isDestroyed()) {
      throw new IllegalArgumentException("You cannot start a load for a destroyed activity");
    }
  }

  @NonNull
  private RequestManagerFragment getRequestManagerFragment(@NonNull final FragmentManager fm,
                                                           @Nullable Fragment parentHint, boolean isParentVisible) {
    // Looks for a fragment already in the manager; right after a commit it may not be findable
    // yet.
    RequestManagerFragment current = (RequestManagerFragment) fm.findFragmentByTag(FRAGMENT_TAG);
    if (current == null) {
      // Covers the window between commit and execution: a second call in that window gets the
      // pending fragment instead of adding a duplicate.
      current = pendingSupportFragments.get(fm);
      if (current == null) {
        current = new RequestManagerFragment();
        pendingSupportFragments.put(fm, current);
        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state.
        fm.beginTransaction().add(current, FRAGMENT_TAG).commitAllowingStateLoss();
        // Posted after the commit, this message runs on a later main-loop turn, after the add has
        // executed and findFragmentByTag can see the fragment, so the pending entry can then be
        // dropped.
        handler.obtainMessage(ID_REMOVE_SUPPORT_FRAGMENT_MANAGER, fm).sendToTarget();
      }
    }
    return current;
  }

  @NonNull
  public RequestManager get(@NonNull FragmentActivity activity) {
    assertNotDestroyed(activity);
    FragmentManager fm = activity.getSupportFragmentManager();
    return getRequestManager(activity, fm, null, isActivityAlive(activity));
  }

  private static boolean isActivityAlive(Context context) {
    Activity activity = findActivity(context);
    // True when no Activity is found in the wrapper chain, or when the one found is not finishing.
    return activity == null || !activity.isFinishing();
  }

  @Nullable
  private static Activity findActivity(@NonNull Context context) {
    if (context instanceof Activity) {
      return (Activity) context;
    } else if (context instanceof ContextWrapper) {
      ContextWrapper contextWrapper = (ContextWrapper) context;
      return findActivity(contextWrapper.getBaseContext());
    } else {
      return null;
    }
  }

  @NonNull
  private RequestManager getRequestManager(@NonNull Context context, @NonNull FragmentManager fm,
                                           @Nullable Fragment parentHint, boolean isParentVisible) {
    RequestManagerFragment current = getRequestManagerFragment(fm, parentHint, isParentVisible);
    RequestManager requestManager = current.getRequestManager();
    // The first call for a fragment builds and caches the manager; later calls for the same
    // activity return the cached one.
    if (requestManager == null) {
      requestManager =
              factory.build(current.obtainLifecycle(),
                      current.getLifecycleCallbacks(), context);
      current.setRequestManager(requestManager);
    }
    return requestManager;
  }

  private static final int ID_REMOVE_FRAGMENT_MANAGER = 1;
  private static final int ID_REMOVE_SUPPORT_FRAGMENT_MANAGER = 2;

  @Override
  public boolean handleMessage(Message message) {
    boolean handled = true;
    Object key = null;
    switch (message.what) {
      case ID_REMOVE_SUPPORT_FRAGMENT_MANAGER:
        key = message.obj;
        pendingSupportFragments.remove((FragmentManager) key);
        break;
      case ID_REMOVE_FRAGMENT_MANAGER:
        key = message.obj;
        android.app.FragmentManager fragmentManager = (android.app.FragmentManager) key;
        pendingFragments.remove(fragmentManager);
        break;
      default:
        // Returning false lets the Handler fall back to its own handleMessage for unknown codes.
        handled = false;
    }
    return handled;
  }

  /**
   * Used internally to create RequestManagers.
   */
  public interface RequestManagerFactory {
    @NonNull
    RequestManager build(@NonNull ImagePicker requestManagerTreeNode,
                                @NonNull LifecycleRegistry lifecycleRegistry,
                                @NonNull Context context);
  }
}

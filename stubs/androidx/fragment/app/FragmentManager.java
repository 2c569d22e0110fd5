// Stand-in for AndroidX FragmentManager: attaches fragments to a container, moves them through their lifecycle with the host, and routes their activity results.
package androidx.fragment.app;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {

    private final FragmentActivity host;
    /** Every fragment ever attached; a fragment's place here (plus one) marks its request codes. */
    private final List<Fragment> known = new ArrayList<>();
    private final List<Fragment> attached = new ArrayList<>();
    private boolean resumed;

    FragmentManager(FragmentActivity host) {
        this.host = host;
    }

    /** Creates the fragment (once), then its view inside the container; resumes it if the host is resumed. */
    void attach(Fragment fragment, ViewGroup container) {
        if (!known.contains(fragment)) {
            known.add(fragment);
        }
        fragment.host = host;
        if (!fragment.created) {
            fragment.created = true;
            fragment.onCreate(null);
        }
        fragment.view = fragment.onCreateView(LayoutInflater.from(host), container, null);
        if (fragment.view != null) {
            container.addView(fragment.view);
        }
        attached.add(fragment);
        if (resumed) {
            fragment.onResume();
        }
    }

    /** Takes the fragment's view down; the fragment itself is kept for a later attach. */
    void detach(Fragment fragment, ViewGroup container) {
        attached.remove(fragment);
        if (fragment.view != null) {
            container.removeView(fragment.view);
        }
        fragment.onDestroyView();
        fragment.view = null;
    }

    void dispatchResume() {
        resumed = true;
        for (Fragment fragment : new ArrayList<>(attached)) {
            fragment.onResume();
        }
    }

    void dispatchPause() {
        resumed = false;
    }

    /** Destroys every fragment and detaches it from the host, so its getActivity() is null. */
    void dispatchDestroy() {
        for (Fragment fragment : new ArrayList<>(known)) {
            fragment.onDestroy();
            fragment.host = null;
        }
    }

    boolean dispatchContextItemSelected(MenuItem item) {
        for (Fragment fragment : new ArrayList<>(attached)) {
            if (fragment.onContextItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    void startActivityForResult(Fragment fragment, Intent intent, int requestCode) {
        if (!known.contains(fragment)) {
            known.add(fragment);
        }
        host.startActivityForResult(intent, ((known.indexOf(fragment) + 1) << 16) + (requestCode & 0xffff));
    }

    /** Hands a result to the fragment that asked for it; false when the request was the activity's own. */
    boolean dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        int index = (requestCode >> 16) - 1;
        if (index < 0 || index >= known.size()) {
            return false;
        }
        known.get(index).onActivityResult(requestCode & 0xffff, resultCode, data);
        return true;
    }

    /** View-less fragments, by the tag they were added under. */
    private final java.util.Map<String, Fragment> tagged = new java.util.HashMap<>();

    public Fragment findFragmentByTag(String tag) {
        return tagged.get(tag);
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    /** Adds a fragment without a view: it is created at once and gets its results routed like any other. */
    void addTagged(Fragment fragment, String tag) {
        tagged.put(tag, fragment);
        if (!known.contains(fragment)) {
            known.add(fragment);
        }
        fragment.host = host;
        if (!fragment.created) {
            fragment.created = true;
            fragment.onCreate(null);
        }
    }
}

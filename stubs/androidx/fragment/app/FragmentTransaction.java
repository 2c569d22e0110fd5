// Stand-in for AndroidX FragmentTransaction (called by its minified names): adds view-less fragments under a tag.
package androidx.fragment.app;

import java.util.LinkedHashMap;
import java.util.Map;

public class FragmentTransaction {

    private final FragmentManager manager;
    private final Map<String, Fragment> adds = new LinkedHashMap<>();

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        adds.put(tag, fragment);
        return this;
    }

    /** commitAllowingStateLoss, by its minified name; the adds take effect at once. */
    public int h() {
        for (Map.Entry<String, Fragment> add : adds.entrySet()) {
            manager.addTagged(add.getValue(), add.getKey());
        }
        return 0;
    }
}

// Stand-in for AndroidX FragmentTransaction: adds view-less fragments under a tag.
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

    /** The adds take effect at once. */
    public int commitAllowingStateLoss() {
        for (Map.Entry<String, Fragment> add : adds.entrySet()) {
            manager.addTagged(add.getValue(), add.getKey());
        }
        // AndroidX returns -1 for a transaction not on the back stack.
        return 0;
    }
}

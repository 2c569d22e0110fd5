// Stand-in for AndroidX ViewModelStoreOwner: whatever keeps view models for a ViewModelProvider (here the FragmentActivity stand-in).
package androidx.lifecycle;

import java.util.Map;

public interface ViewModelStoreOwner {
    Map<Class<?>, ViewModel> getViewModelStore();
}

// Stand-in for AndroidX ViewModelProvider: hands out one view model per class and owner, made with its no-argument constructor.
package androidx.lifecycle;

import java.util.Map;

public class ViewModelProvider {

    private final Map<Class<?>, ViewModel> store;

    public ViewModelProvider(ViewModelStoreOwner owner) {
        store = owner.getViewModelStore();
    }

    public <T extends ViewModel> T get(Class<T> modelClass) {
        // Keyed by class; AndroidX rejects local or anonymous classes with
        // IllegalArgumentException.
        ViewModel model = store.get(modelClass);
        if (model == null) {
            try {
                model = modelClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot create an instance of " + modelClass, e);
            }
            store.put(modelClass, model);
        }
        return modelClass.cast(model);
    }
}

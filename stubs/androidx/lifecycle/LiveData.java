// Stand-in for AndroidX LiveData: holds the latest value set.
package androidx.lifecycle;

public abstract class LiveData<T> {

    private volatile T value;

    public T getValue() {
        return value;
    }

    protected void setValue(T value) {
        // No observers notified, unlike AndroidX.
        this.value = value;
    }
}

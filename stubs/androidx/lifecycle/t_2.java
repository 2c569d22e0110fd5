// Stand-in for AndroidX MutableLiveData (minified t_2; j = setValue).
package androidx.lifecycle;

public class t_2<T> extends LiveData<T> {

    public void j(T value) {
        setValue(value);
    }
}

// Stand-in for AndroidX ViewModel: a value holder that outlives the fragments of one activity.
package androidx.lifecycle;

public abstract class ViewModel {
}

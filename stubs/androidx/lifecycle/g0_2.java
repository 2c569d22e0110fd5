// Stand-in for AndroidX ViewModel (minified g0_2): a value holder that outlives the fragments of one activity.
package androidx.lifecycle;

public abstract class g0_2 {
}

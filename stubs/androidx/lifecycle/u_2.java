// Stand-in for the obfuscated name u_2 of androidx.lifecycle.LiveData, as the Flutter host classes call
// it: the real LiveData, with its members under the names they use.
package androidx.lifecycle;

public abstract class u_2 extends LiveData<Object> {
    // observe
    public void e(LifecycleOwner owner, x_2 observer) {
        observe(owner, observer);
    }

    // removeObservers
    public void k(LifecycleOwner owner) {
        removeObservers(owner);
    }
}

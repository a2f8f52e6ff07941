// Stand-in for the obfuscated name w_2 of androidx.lifecycle.MutableLiveData, as the Flutter host classes
// call it: l is setValue.
package androidx.lifecycle;

public class w_2 extends u_2 {
    public void l(Object value) {
        setValue(value);
    }
}

// Stand-in for the obfuscated name x_2 of androidx.lifecycle.Observer: b is onChanged, to which the real
// member hands on.
package androidx.lifecycle;

public interface x_2 extends Observer<Object> {
    void b(Object value);

    @Override
    default void onChanged(Object value) {
        b(value);
    }
}

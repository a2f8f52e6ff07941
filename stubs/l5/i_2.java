// Stand-in for the obfuscated name l5.i_2 of Flutter's MethodCall (io.flutter.plugin.common), which is not
// served: field a is the method name, b the arguments; a(key) is argument(key), c(key) hasArgument(key).
package l5;

import java.util.Map;

public final class i_2 {
    public final String a;
    public final Object b;

    public i_2(String method, Object arguments) {
        this.a = method;
        this.b = arguments;
    }

    public Object a(String key) {
        return b == null ? null : ((Map<?, ?>) b).get(key);
    }

    public boolean c(String key) {
        return b != null && ((Map<?, ?>) b).containsKey(key);
    }
}

// Stand-in for the obfuscated name R5.m_2 of Kotlin's runtime class kotlin.jvm.internal.Intrinsics:
// each member hands on to the Kotlin intrinsic that the Flutter host classes call under this name.
package R5;

import kotlin.jvm.internal.Intrinsics;

public final class m_2 {
    private m_2() {
    }

    public static boolean a(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void b(Object value) {
        Intrinsics.checkNotNull(value);
    }

    public static void d(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void e(Object value, String paramName) {
        Intrinsics.checkNotNullParameter(value, paramName);
    }
}

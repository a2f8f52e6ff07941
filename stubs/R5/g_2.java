// Stand-in for the obfuscated name R5.g_2 of Kotlin's runtime class kotlin.jvm.internal.DefaultConstructorMarker:
// only the marker type of synthetic companion constructors, which are always called with null.
package R5;

public final class g_2 {
    private g_2() {
    }
}

// Stand-in for the obfuscated name Z5.g_2 of Kotlin's kotlin.text.StringsKt, as the Flutter host
// classes call it: substringAfterLast (with a char, and the $default form with a String) and the
// $default form of endsWith. Each hands on to Kotlin's own function; in a $default form, the flag 2 in
// defaults means the second parameter was left out (its default: the whole text; ignoreCase false).
package Z5;

import kotlin.text.StringsKt;

public final class g_2 {
    private g_2() {
    }

    public static String b0(String text, char delimiter, String missingDelimiterValue) {
        return StringsKt.substringAfterLast(text, delimiter, missingDelimiterValue);
    }

    public static String e0(String text, String delimiter, String missingDelimiterValue, int defaults, Object marker) {
        return StringsKt.substringAfterLast(text, delimiter, (defaults & 2) != 0 ? text : missingDelimiterValue);
    }

    public static boolean k(String text, String suffix, boolean ignoreCase, int defaults, Object marker) {
        return StringsKt.endsWith(text, suffix, (defaults & 2) == 0 && ignoreCase);
    }
}

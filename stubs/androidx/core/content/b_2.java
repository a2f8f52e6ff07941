// Stand-in for the obfuscated name b_2 of androidx.core.content.ContextCompat: a is checkSelfPermission.
package androidx.core.content;

import android.content.Context;

public class b_2 extends ContextCompat {
    public static int a(Context context, String permission) {
        return checkSelfPermission(context, permission);
    }
}

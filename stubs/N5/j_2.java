// Stand-in for the obfuscated name N5.j_2 of Kotlin's kotlin.io.FilesKt (File.readBytes), as the
// Flutter host classes call it; hands on to Kotlin's own function.
package N5;

import java.io.File;

import kotlin.io.FilesKt;

public final class j_2 {
    private j_2() {
    }

    public static byte[] a(File file) {
        return FilesKt.readBytes(file);
    }
}

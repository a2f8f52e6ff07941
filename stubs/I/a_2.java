// Stand-in for the obfuscated name I.a_2 of androidx.documentfile.provider.DocumentFile, as the Flutter
// host's SharedFolderWriter calls it. DocumentFile cannot be subclassed outside its package, so each
// member hands on to a real DocumentFile held inside.
package I;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

public final class a_2 {
    private final DocumentFile file;

    private a_2(DocumentFile file) {
        this.file = file;
    }

    private static a_2 of(DocumentFile file) {
        return file == null ? null : new a_2(file);
    }

    // fromTreeUri
    public static a_2 e(Context context, Uri treeUri) {
        return of(DocumentFile.fromTreeUri(context, treeUri));
    }

    // createDirectory
    public a_2 a(String displayName) {
        return of(file.createDirectory(displayName));
    }

    // createFile
    public a_2 b(String mimeType, String displayName) {
        return of(file.createFile(mimeType, displayName));
    }

    // exists
    public boolean c() {
        return file.exists();
    }

    // findFile
    public a_2 d(String displayName) {
        return of(file.findFile(displayName));
    }

    // getUri
    public Uri g() {
        return file.getUri();
    }
}

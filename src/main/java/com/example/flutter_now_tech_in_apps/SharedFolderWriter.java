/*
 * Copies local files into a folder tree that the user picks, through the Storage Access Framework.
 * onFolderPicked takes a persistable read/write grant, stores the tree URI with AppPreferences and
 * publishes it on the LiveData. saveFile later opens that tree, makes sure data/PDF and
 * data/Picture exist, and picks a subfolder by file extension. It then creates a new document
 * there, copies the bytes in and deletes the local source. If the tree no longer exists, the grant
 * and the stored URI are both released. Results come back as a path or null, and failures are
 * logged rather than thrown.
 */
package com.example.flutter_now_tech_in_apps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class SharedFolderWriter {
    public static final Companion Companion = new Companion(null);
    private final Activity activity;
    /**
     * This is set to the picked tree URI string by onFolderPicked, and to the stored URI or null
     * by refreshFolderUri. Both callers use setValue, so they must run on the main thread.
     */
    private final MutableLiveData<Object> resultLiveData;
    /**
     * This is the folder name created directly under the picked tree. ensureCategoryFolders and
     * saveFileInFolder both look it up, so they must use the same name.
     */
    private final String rootFolderName;

    public SharedFolderWriter(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
        this.resultLiveData = new MutableLiveData<>();
        this.rootFolderName = "data";
    }

    // Copies the bytes of the local source file into the target document and deletes the source.
    private final String copyFileToUri(Uri targetUri, Uri sourceUri) {
        try {
            // sourceUri must carry a real filesystem path, because it is opened as a java.io.File.
            // A path that does not exist throws, and the catch below turns that into null. The
            // whole file is read into memory before the target is opened.
            String path = sourceUri.getPath();
            Intrinsics.checkNotNull(path);
            File file = new File(path);
            byte[] bytes = FilesKt.readBytes(file);
            ParcelFileDescriptor openFileDescriptor = this.activity.getContentResolver().openFileDescriptor(targetUri, "w");
            // Returning here skips the delete, so the source file stays in place.
            if (openFileDescriptor == null) {
                return null;
            }
            // try-with-resources closes the stream, and with it the descriptor, before the source
            // is deleted. A write failure jumps to the catch with the source still present.
            try (FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(openFileDescriptor)) {
                out.write(bytes);
            }
            // The file is deleted only after a completed write. The boolean result of delete() is
            // not checked.
            file.delete();
            // This is the path part of the document URI, not a filesystem path.
            return targetUri.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Makes sure the root folder and its "PDF" and "Picture" subfolders exist.
    private final void ensureCategoryFolders(DocumentFile folder) {
        DocumentFile rootFolder = folder.findFile(this.rootFolderName);
        if (rootFolder == null) {
            rootFolder = folder.createDirectory(this.rootFolderName);
        }
        // A null root skips both subfolders. Creation only follows a null from findFile, so
        // repeated calls create nothing new.
        if (rootFolder != null) {
            if (rootFolder.findFile("PDF") == null) {
                rootFolder.createDirectory("PDF");
            }
            if (rootFolder.findFile("Picture") == null) {
                rootFolder.createDirectory("Picture");
            }
        }
    }

    // Image extensions go to "Picture", everything else to "PDF".
    private final DocumentFile selectCategoryFolder(DocumentFile rootFolder, String extension) {
        String lowerCase = extension.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        // Each case is selected by the string's hashCode and then confirmed with equals. For
        // example "Photo.JPG" gives "jpg", which returns the Picture folder. "ics" returns the PDF
        // folder.
        switch (lowerCase.hashCode()) {
            case 102340:
                if (lowerCase.equals("gif")) {
                    return rootFolder.findFile("Picture");
                }
                break;
            case 105441:
                if (lowerCase.equals("jpg")) {
                    return rootFolder.findFile("Picture");
                }
                break;
            case 110834:
                if (lowerCase.equals("pdf")) {
                    return rootFolder.findFile("PDF");
                }
                break;
            case 111145:
                if (lowerCase.equals("png")) {
                    return rootFolder.findFile("Picture");
                }
                break;
            case 3268712:
                if (lowerCase.equals("jpeg")) {
                    return rootFolder.findFile("Picture");
                }
                break;
            case 97669:
                if (lowerCase.equals("bmp")) {
                    return rootFolder.findFile("Picture");
                }
                break;
            case 104089:
                if (lowerCase.equals("ics")) {
                    return rootFolder.findFile("PDF");
                }
                break;
        }
        // Any unmatched or empty extension falls through to here, including a name with no dot.
        // findFile returns null if the subfolder is missing.
        return rootFolder.findFile("PDF");
    }

    private final String normalizeExtension(String fileName) {
        // Takes the text after the last dot, or "" when there is no dot. For example
        // "scan.tar.PDF" gives "pdf".
        String lowerCase = StringsKt.substringAfterLast(fileName, '.', "").toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        return lowerCase;
    }

    private final String resolveMimeType(Uri uri) {
        // Content URIs ask their provider for the type. Any other scheme guesses from the
        // extension in the URI string, and an unknown extension yields null.
        if (Intrinsics.areEqual("content", uri.getScheme())) {
            return this.activity.getContentResolver().getType(uri);
        }
        String fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        Intrinsics.checkNotNull(fileExtensionFromUrl);
        String lowerCase = fileExtensionFromUrl.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowerCase);
    }

    private final String saveFileInFolder(Uri folderUri, Uri fileUri) {
        // fromTreeUri only builds a handle. Whether the tree is still reachable is tested by
        // exists() below.
        DocumentFile folder = DocumentFile.fromTreeUri(this.activity, folderUri);
        if (folder == null) {
            return null;
        }
        // On false from exists(), both the persisted grant and the stored folder URI are dropped.
        if (!folder.exists()) {
            releaseFolderPermission(folderUri);
            return null;
        }
        // A null fileUri, which is what onFolderPicked passes, does only the existence check above
        // and returns null.
        if (fileUri != null) {
            try {
                // The subfolders are created before the lookup, so a freshly picked tree can take
                // a file on its first save.
                ensureCategoryFolders(folder);
                String path = fileUri.getPath();
                if (path == null) {
                    return null;
                }
                // The file name is the last path segment. A path with no slash is used whole.
                String fileName = StringsKt.substringAfterLast(path, "/", path);
                DocumentFile rootFolder = folder.findFile(this.rootFolderName);
                // The extension decides which category folder is used. If data could not be found,
                // categoryFolder is null and nothing is written.
                DocumentFile categoryFolder = rootFolder != null ? selectCategoryFolder(rootFolder, normalizeExtension(fileName)) : null;
                // If a document with the same name already exists, it is left alone and the call
                // returns null. Nothing is overwritten and the source is kept.
                if ((categoryFolder != null ? categoryFolder.findFile(fileName) : null) == null) {
                    String mimeType = resolveMimeType(fileUri);
                    // When the MIME type is null, no document is created and the method returns
                    // null below.
                    DocumentFile newFile = (mimeType == null || categoryFolder == null) ? null : categoryFolder.createFile(mimeType, fileName);
                    if (newFile != null) {
                        Uri newFileUri = newFile.getUri();
                        Intrinsics.checkNotNullExpressionValue(newFileUri, "getUri(...)");
                        // The copy's return value, the new document's path or null, is what
                        // saveFile returns.
                        return copyFileToUri(newFileUri, fileUri);
                    }
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Reverses onFolderPicked: it drops the grant and clears the stored URI, so a later
     * refreshFolderUri publishes null.
     */
    private final void releaseFolderPermission(Uri uri) {
        // The same read and write flags as onFolderPicked takes. The empty string makes
        // getFolderUri return null.
        this.activity.getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        AppPreferences.Companion.setFolderUri(this.activity, "");
    }

    public final LiveData<Object> getFolderLiveData() {
        return this.resultLiveData;
    }

    public final void onFolderPicked(Uri treeUri) {
        Intrinsics.checkNotNullParameter(treeUri, "treeUri");
        String decoded = Uri.decode(treeUri.toString());
        Intrinsics.checkNotNullExpressionValue(decoded, "decode(...)");
        // A URI whose decoded text ends in ":" is dropped before any grant is taken. Nothing is
        // stored or published for it.
        if (StringsKt.endsWith(decoded, ":", false)) {
            return;
        }
        // The grant is taken before the URI is stored.
        this.activity.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        String treeUriString = treeUri.toString();
        Intrinsics.checkNotNullExpressionValue(treeUriString, "toString(...)");
        AppPreferences.Companion.setFolderUri(this.activity, treeUriString);
        // This runs only the existence check. If the tree is already gone, the grant and URI just
        // stored are released again, yet the URI below is still published.
        saveFileInFolder(treeUri, null);
        // Observers receive the tree URI as a string, not as a Uri.
        this.resultLiveData.setValue(treeUri.toString());
    }

    public final String saveFile(Uri dir, Uri uri) {
        Intrinsics.checkNotNullParameter(dir, "dir");
        // dir must be a tree URI that still has a live grant. uri must be a file URI, and its file
        // is deleted after a successful copy.
        return saveFileInFolder(dir, uri);
    }

    public final void refreshFolderUri() {
        // Publishes the stored URI, or null when none was saved or it was cleared by
        // releaseFolderPermission.
        this.resultLiveData.setValue(AppPreferences.Companion.getFolderUri(this.activity));
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}

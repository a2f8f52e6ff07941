package com.example.flutter_now_tech_in_apps;

import I.a_2;

import N5.j_2;

import R5.m_2;

import Z5.g_2;

import android.app.Activity;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import androidx.lifecycle.u_2;
import androidx.lifecycle.w_2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Saves local files into a document tree the user picked, under "data/PDF" or "data/Picture", and
 * reports the picked tree URI through resultLiveData.
 */
public final class SharedFolderWriter {
    public static final Companion Companion = new Companion(null);
    private final Activity activity;
    private final w_2 resultLiveData;
    private final String rootFolderName;

    public SharedFolderWriter(Activity activity) {
        m_2.e(activity, "activity");
        this.activity = activity;
        this.resultLiveData = new w_2();
        // Fixed name of the top folder kept inside the picked tree.
        this.rootFolderName = "data";
    }

    // Copies the bytes of the local source file into the target document and deletes the source.
    private final String copyFileToUri(Uri targetUri, Uri sourceUri) {
        try {
            // The source must be a URI whose path names a readable local file; the whole file is
            // read into memory at once.
            String path = sourceUri.getPath();
            m_2.b(path);
            File file = new File(path);
            byte[] bytes = j_2.a(file);
            // Mode "w" opens the target for writing; a null descriptor returns null and the source
            // file is kept.
            ParcelFileDescriptor openFileDescriptor = this.activity.getContentResolver().openFileDescriptor(targetUri, "w");
            if (openFileDescriptor == null) {
                return null;
            }
            try (FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(openFileDescriptor)) {
                out.write(bytes);
            }
            // The source is deleted only after the write returned; any exception returns null and
            // leaves it in place.
            file.delete();
            // Returns the path part of the target URI, not the full URI string.
            return targetUri.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Makes sure the root folder and its "PDF" and "Picture" subfolders exist.
    private final void ensureCategoryFolders(a_2 folder) {
        String rootName = this.rootFolderName;
        a_2 rootFolder = folder.d(rootName);
        if (rootFolder == null) {
            rootFolder = folder.a(rootName);
        }
        // A null root skips both subfolders. Creation only follows a null from d, so repeated
        // calls create nothing new.
        if (rootFolder != null) {
            if (rootFolder.d("PDF") == null) {
                rootFolder.a("PDF");
            }
            if (rootFolder.d("Picture") == null) {
                rootFolder.a("Picture");
            }
        }
    }

    // Image extensions go to "Picture", everything else to "PDF".
    private final a_2 selectCategoryFolder(a_2 rootFolder, String extension) {
        String lowerCase = extension.toLowerCase(Locale.ROOT);
        m_2.d(lowerCase, "toLowerCase(...)");
        // Case labels are the String.hashCode of each literal and equals confirms the match, so
        // adding an extension needs both. "pdf", "ics" and every unlisted extension go to "PDF".
        // The result may be null; the caller then writes nothing.
        switch (lowerCase.hashCode()) {
            case 102340:
                if (lowerCase.equals("gif")) {
                    return rootFolder.d("Picture");
                }
                break;
            case 105441:
                if (lowerCase.equals("jpg")) {
                    return rootFolder.d("Picture");
                }
                break;
            case 110834:
                if (lowerCase.equals("pdf")) {
                    return rootFolder.d("PDF");
                }
                break;
            case 111145:
                if (lowerCase.equals("png")) {
                    return rootFolder.d("Picture");
                }
                break;
            case 3268712:
                if (lowerCase.equals("jpeg")) {
                    return rootFolder.d("Picture");
                }
                break;
            case 97669:
                if (lowerCase.equals("bmp")) {
                    return rootFolder.d("Picture");
                }
                break;
            case 104089:
                if (lowerCase.equals("ics")) {
                    return rootFolder.d("PDF");
                }
                break;
        }
        return rootFolder.d("PDF");
    }

    private final String normalizeExtension(String fileName) {
        // Locale.ROOT keeps lowercasing independent of the device locale, so "JPG" becomes "jpg"
        // even under a Turkish locale.
        String lowerCase = g_2.b0(fileName, '.', "").toLowerCase(Locale.ROOT);
        m_2.d(lowerCase, "toLowerCase(...)");
        return lowerCase;
    }

    /**
     * Content URIs ask the ContentResolver; other URIs map their URL extension through
     * MimeTypeMap, giving null when it knows none.
     */
    private final String resolveMimeType(Uri uri) {
        if (m_2.a("content", uri.getScheme())) {
            return this.activity.getContentResolver().getType(uri);
        }
        String fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        MimeTypeMap singleton = MimeTypeMap.getSingleton();
        m_2.b(fileExtensionFromUrl);
        String lowerCase = fileExtensionFromUrl.toLowerCase(Locale.ROOT);
        m_2.d(lowerCase, "toLowerCase(...)");
        return singleton.getMimeTypeFromExtension(lowerCase);
    }

    /**
     * Returns the path of the written document, or null for any failure or skipped write.
     */
    private final String saveFileInFolder(Uri folderUri, Uri fileUri) {
        a_2 folder = a_2.e(this.activity, folderUri);
        if (folder == null) {
            return null;
        }
        // On false from c(), both the persisted grant and the stored folder URI are dropped.
        if (!folder.c()) {
            releaseFolderPermission(folderUri);
            return null;
        }
        // A null fileUri stops after the access check above; onFolderPicked relies on this.
        if (fileUri != null) {
            try {
                ensureCategoryFolders(folder);
                String path = fileUri.getPath();
                if (path == null) {
                    return null;
                }
                String fileName = g_2.e0(path, "/", null, 2, null);
                a_2 rootFolder = folder.d(this.rootFolderName);
                a_2 categoryFolder = rootFolder != null ? selectCategoryFolder(rootFolder, normalizeExtension(fileName)) : null;
                // A document of this name already in the category folder is never overwritten;
                // null is returned and the source stays.
                if ((categoryFolder != null ? categoryFolder.d(fileName) : null) == null) {
                    String mimeType = resolveMimeType(fileUri);
                    // Without a MIME type or a category folder no document is created.
                    a_2 newFile = (mimeType == null || categoryFolder == null) ? null : categoryFolder.b(mimeType, fileName);
                    if (newFile != null) {
                        Uri newFileUri = newFile.g();
                        m_2.d(newFileUri, "getUri(...)");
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

    private final void releaseFolderPermission(Uri uri) {
        // Flags 3 are read plus write, the same flags taken in onFolderPicked. The empty string
        // makes getFolderUri return null.
        this.activity.getContentResolver().releasePersistableUriPermission(uri, 3);
        AppPreferences.Companion.setFolderUri(this.activity, "");
    }

    public final u_2 getFolderLiveData() {
        return this.resultLiveData;
    }

    public final void onFolderPicked(Uri treeUri) {
        m_2.e(treeUri, "treeUri");
        String decoded = Uri.decode(treeUri.toString());
        m_2.d(decoded, "decode(...)");
        if (g_2.k(decoded, ":", false, 2, null)) {
            return;
        }
        // Flags 3 grant read and write access, and the grant is taken before the URI is stored.
        this.activity.getContentResolver().takePersistableUriPermission(treeUri, 3);
        AppPreferences.Companion companion = AppPreferences.Companion;
        Activity activity = this.activity;
        String treeUriString = treeUri.toString();
        m_2.d(treeUriString, "toString(...)");
        companion.setFolderUri(activity, treeUriString);
        // Runs only the access check; when it fails, the grant and the URI just stored are
        // released again.
        saveFileInFolder(treeUri, null);
        this.resultLiveData.l(treeUri.toString());
    }

    public final String saveFile(Uri dir, Uri uri) {
        m_2.e(dir, "dir");
        return saveFileInFolder(dir, uri);
    }

    public final void refreshFolderUri() {
        // Posts null when no folder URI is stored.
        this.resultLiveData.l(AppPreferences.Companion.getFolderUri(this.activity));
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(R5.g_2 marker) {
            this();
        }
    }
}

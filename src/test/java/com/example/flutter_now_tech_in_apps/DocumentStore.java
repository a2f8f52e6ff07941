/*
 * A test ContentProvider that serves the files under filesDir/documents as documents. query
 * answers both the single-document URI and the children URI, call treats every method it receives
 * as a create and makes a file or folder, and openFile opens a file in the requested mode. A
 * document id is a relative path, so a child's id is its parent's id plus "/" plus the name, and
 * every id resolves to a file through file(). insert, update, delete and getType do nothing.
 */
package com.example.flutter_now_tech_in_apps;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The device's document storage for the tests: a folder behind the document calls DocumentFile makes on a
 * picked tree (children, names, create, open). A document id is the path under the folder.
 */
public class DocumentStore extends ContentProvider {
    static final String AUTHORITY = "com.example.documents";
    /**
     * A tree rooted at document id "home", the folder onCreate makes.
     */
    static final Uri TREE = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "home");

    static File root(android.content.Context context) {
        return new File(context.getFilesDir(), "documents");
    }

    private File file(String documentId) {
        return new File(root(getContext()), documentId);
    }

    @Override
    public boolean onCreate() {
        return new File(root(getContext()), "home").mkdirs();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id = DocumentsContract.getDocumentId(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        // Children URIs end with the "children" segment, and getDocumentId reads the parent's id
        // from the segment before it.
        if ("children".equals(uri.getLastPathSegment())) {
            String[] names = file(id).list();
            // list returns null for a missing file or a plain file, which gives an empty cursor.
            for (String name : names == null ? new String[0] : names) {
                addRow(cursor, projection, id + "/" + name);
            }
        } else if (file(id).exists()) {
            // A document that does not exist yields an empty cursor rather than an error.
            addRow(cursor, projection, id);
        }
        return cursor;
    }

    private void addRow(MatrixCursor cursor, String[] projection, String id) {
        File file = file(id);
        // Only id, display name and MIME type are filled; every other requested column, such as
        // size or flags, is null.
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            switch (projection[i]) {
                case Document.COLUMN_DOCUMENT_ID: row[i] = id; break;
                case Document.COLUMN_DISPLAY_NAME: row[i] = file.getName(); break;
                case Document.COLUMN_MIME_TYPE: row[i] = file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream"; break;
                default: row[i] = null;
            }
        }
        cursor.addRow(row);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The extras carry the parent's URI, the new name and its MIME type; parent "home" and
        // name "notes.txt" give the id "home/notes.txt".
        Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
        String id = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
        try {
            boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                    ? file(id).mkdir() : file(id).createNewFile();
            // A name that already exists makes mkdir or createNewFile return false, and the call
            // returns null instead of picking another name.
            if (!made) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        Bundle out = new Bundle();
        // Built from the parent's tree URI, so the new document is addressed within the same tree.
        out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, id));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns strings such as "r", "w" or "rw" into open flags; a missing file opened
        // for reading throws FileNotFoundException.
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

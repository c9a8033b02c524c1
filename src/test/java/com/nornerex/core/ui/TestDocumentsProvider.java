/*
 * Serves files below the static root as a documents provider, so tests can hand the app document
 * and tree URIs the way a picker would. The two static helpers build those URIs, and query answers
 * them from the file system: one row for a single document, or one row per entry for a children
 * listing. openFile opens a file read-only. root must be set before any URI is resolved, and
 * because it is static, one value serves every test in the process.
 */
package com.nornerex.core.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * What a document picker hands back, for the tests: documents and trees under {@link #root},
 * the document id being the path below it (content://test.documents/document/a.kml,
 * content://test.documents/tree/dir). Answers the display-name and children queries and opens
 * the files.
 */
public class TestDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "test.documents";
    /**
     * Each test assigns this before handing out URIs. Until then, new File(null, id) resolves ids
     * against the working directory.
     */
    public static File root;

    public static Uri document(String id) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, id);
    }

    public static Uri tree(String id) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, id);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Segments come back decoded. An id with a slash, which buildDocumentUri encodes as one
        // segment, therefore arrives as a single segment again.
        List<String> segments = uri.getPathSegments();
        String[] columns = projection != null ? projection
                : new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME};
        MatrixCursor cursor = new MatrixCursor(columns);
        // For a listing such as /tree/dir/document/dir/children, the id is the segment before
        // "children", here "dir". For any other URI it is the last segment.
        String id = segments.get(segments.size() - (segments.get(segments.size() - 1).equals("children") ? 2 : 1));
        File file = new File(root, id);
        if (uri.getLastPathSegment().equals("children")) {
            // A children query expects the id to name an existing directory. Each child gets the
            // id "dir/child" and its bare file name as its display name.
            for (String child : file.list()) {
                addRow(cursor, columns, id + "/" + child, child);
            }
        } else if (file.exists()) {
            addRow(cursor, columns, id, file.getName());
        }
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, String[] columns, String id, String name) {
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            // Any column other than document id and display name gets null.
            row[i] = columns[i].equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID) ? id
                    : columns[i].equals(DocumentsContract.Document.COLUMN_DISPLAY_NAME) ? name : null;
        }
        cursor.addRow(row);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file is found from the last segment alone. It is always opened read-only, whatever
        // mode the caller passes.
        return ParcelFileDescriptor.open(new File(root, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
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

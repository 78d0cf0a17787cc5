// Stand-in for the phone's storage documents provider (com.android.externalstorage, authority
// "com.android.externalstorage.documents"), for tests and tries only: not in the manifest, they
// register it. Serves Environment.getExternalStorageDirectory() as the root "primary".
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Documents of the external storage folder, spoken the way DocumentsContract (and so androidx
 * DocumentFile) speaks to a documents provider: queries of roots, of a document and of a folder's
 * children, openFile, getType, and the create and delete calls; tree Uris reach only their tree.
 * Document ids are "primary:" followed by the path relative to the folder ("primary:" is the
 * folder itself, "primary:MIUI/theme" a folder in it).
 * <p>
 * It extends ContentProvider rather than android.provider.DocumentsProvider: DocumentsProvider
 * answers only the Bundle form of query, and Robolectric's ContentResolver hands providers the
 * older form, which DocumentsProvider refuses.
 */
public class ExternalStorageProvider extends ContentProvider {
    private static final String ROOT_ID = "primary";
    private static final String ID_PREFIX = ROOT_ID + ":";
    private static final String[] ROOT_COLUMNS = {Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS, Root.COLUMN_TITLE,
            Root.COLUMN_DOCUMENT_ID, Root.COLUMN_AVAILABLE_BYTES};
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    // The call protocol of DocumentsContract.createDocument / deleteDocument (hidden constants
    // of DocumentsContract).
    private static final String METHOD_CREATE_DOCUMENT = "android:createDocument";
    private static final String METHOD_DELETE_DOCUMENT = "android:deleteDocument";
    private static final String EXTRA_URI = "uri";

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * content://authority/root lists the one root; .../document/id is that document,
     * .../document/id/children its children (each also under tree/treeId/). A missing document
     * gives null, as DocumentsProvider does.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 1 && "root".equals(path.get(0))) {
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
            cursor.newRow()
                    .add(Root.COLUMN_ROOT_ID, ROOT_ID)
                    .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD | Root.FLAG_LOCAL_ONLY)
                    .add(Root.COLUMN_TITLE, "Internal storage")
                    .add(Root.COLUMN_DOCUMENT_ID, ID_PREFIX)
                    .add(Root.COLUMN_AVAILABLE_BYTES, rootDir().getUsableSpace());
            return cursor;
        }
        File file = fileForUri(uri);
        if (!file.exists()) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        if ("children".equals(uri.getLastPathSegment())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addRow(cursor, child);
                }
            }
        } else {
            addRow(cursor, file);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = fileForUri(uri);
        if (!file.exists()) {
            return null;
        }
        return file.isDirectory() ? Document.MIME_TYPE_DIR : mimeType(file.getName());
    }

    /**
     * Opens the document for reading and/or writing ("r", "w", "wt", "wa", "rw", "rwt").
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileForUri(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * createDocument: in the folder the extras' Uri names, a folder for Document.MIME_TYPE_DIR,
     * else an empty file, named by the display name (a name taken already gets " (n)" before its
     * extension, as on a phone); answers the new document's Uri. deleteDocument: deletes the
     * document (a folder with all it holds).
     */
    @Override
    @SuppressWarnings("deprecation")
    public Bundle call(String method, String arg, Bundle extras) {
        if (!METHOD_CREATE_DOCUMENT.equals(method) && !METHOD_DELETE_DOCUMENT.equals(method)) {
            return super.call(method, arg, extras);
        }
        Uri uri = extras.getParcelable(EXTRA_URI);
        File file = fileForUri(uri);
        Bundle out = new Bundle();
        if (METHOD_CREATE_DOCUMENT.equals(method)) {
            String displayName = extras.getString(Document.COLUMN_DISPLAY_NAME);
            File created = create(file, displayName, Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)));
            out.putParcelable(EXTRA_URI, DocumentsContract.buildDocumentUriMaybeUsingTree(uri, idForFile(created)));
        } else if (!file.exists() || !delete(file)) {
            throw new IllegalStateException("cannot delete " + uri);
        }
        return out;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("insert");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete");
    }

    private static File rootDir() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * The file of a document Uri; a tree Uri must name its tree's document or one under it.
     */
    private static File fileForUri(Uri uri) {
        String documentId = DocumentsContract.getDocumentId(uri);
        if (DocumentsContract.isTreeUri(uri)) {
            String treeId = DocumentsContract.getTreeDocumentId(uri);
            if (!documentId.equals(treeId) && !isChildDocument(treeId, documentId)) {
                throw new SecurityException("document " + documentId + " is not in the tree " + treeId);
            }
        }
        if (!documentId.startsWith(ID_PREFIX)) {
            throw new IllegalArgumentException("no document " + documentId);
        }
        String path = documentId.substring(ID_PREFIX.length());
        return path.isEmpty() ? rootDir() : new File(rootDir(), path);
    }

    private static boolean isChildDocument(String parentId, String documentId) {
        String prefix = parentId.equals(ID_PREFIX) ? parentId : parentId + "/";
        return documentId.startsWith(prefix);
    }

    private static String idForFile(File file) {
        String root = rootDir().getAbsolutePath();
        String path = file.getAbsolutePath();
        return ID_PREFIX + (path.equals(root) ? "" : path.substring(root.length() + 1));
    }

    private static File create(File parent, String displayName, boolean dir) {
        File file = new File(parent, displayName);
        int dot = displayName.lastIndexOf('.');
        String base = dot > 0 ? displayName.substring(0, dot) : displayName;
        String ext = dot > 0 ? displayName.substring(dot) : "";
        for (int n = 1; file.exists(); n++) {
            file = new File(parent, base + " (" + n + ")" + ext);
        }
        boolean made;
        try {
            made = dir ? file.mkdir() : file.createNewFile();
        } catch (IOException e) {
            made = false;
        }
        if (!made) {
            throw new IllegalStateException("cannot create " + file);
        }
        return file;
    }

    private static void addRow(MatrixCursor cursor, File file) {
        boolean dir = file.isDirectory();
        int flags = 0;
        if (file.canWrite()) {
            flags = Document.FLAG_SUPPORTS_DELETE | (dir ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
        }
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, idForFile(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR : mimeType(file.getName()))
                .add(Document.COLUMN_FLAGS, flags)
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    private static String mimeType(String name) {
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type != null ? type : "application/octet-stream";
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}

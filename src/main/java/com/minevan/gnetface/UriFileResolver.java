/*
 * Turns content URIs from the system folder and image pickers into file-system paths, names and
 * bitmaps for MainActivity. openDocumentTree and openImagePicker start the pickers under
 * requestCode, and their results are handled by handleResult for folders or loadBitmap for images.
 * resolveUri fills displayName, filePath, fileName and parentPath. getFilePath tries
 * storage-document ids, then media-store ids, then a name lookup in public folders. The cursor
 * helpers return fallback values instead of throwing.
 */
package com.minevan.gnetface;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.InputStream;

import androidx.documentfile.provider.DocumentFile;

public class UriFileResolver {
    Context context;
    MainActivity activity = null;

    int requestCode = 10001;

    String filePath = "";
    String displayName = "";
    String fileName = "";
    String parentPath = "";

    Uri treeUri = null;
    Uri pickedUri = null;

    boolean flag1 = false;
    boolean flag2 = false;
    boolean flag3 = false;
    boolean flag4 = false;
    boolean flag5 = false;
    boolean flag6 = false;
    boolean flag7 = false;
    boolean flag8 = false;
    boolean flag9 = false;

    public UriFileResolver(Context context, int requestCode) {
        this.context = context;
        // The context must be a MainActivity; any other context fails this cast, and the
        // constructor throws.
        this.activity = (MainActivity) context;
        this.requestCode = requestCode;
    }

    /**
     * Ignores checked exceptions from close but rethrows runtime ones.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (RuntimeException rethrown) {
            throw rethrown;
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the _data column of the first matching row and returns null when there is no cursor or
     * no row; the cursor is closed either way. A provider without that column makes
     * getColumnIndexOrThrow throw out of this method.
     */
    public static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String string = null;
        Cursor cursor = null;
        String column = "_data";
        String[] projection = new String[]{column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                string = cursor.getString(cursor.getColumnIndexOrThrow(column));
                return string;
            }
            return string;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static boolean isDownloadsDocument(Uri uri) {
        boolean result = false;
        if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
            result = true;
        }
        return result;
    }

    public static boolean isMediaDocument(Uri uri) {
        boolean result = false;
        if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
            result = true;
        }
        return result;
    }
    /**
     * Narrows the long read to int, so only the low 32 bits are kept.
     */
    private static int queryIntColumn(Context context, Uri uri, String column, int nullValue) {
        return (int) queryLongColumn(context, uri, column, nullValue);
    }

    private static long queryLongColumn(Context context, Uri uri, String column, long nullValue) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, new String[]{column}, null, null, null);
            // Falls back to nullValue when there is no row or the column is SQL NULL; a null
            // cursor makes moveToFirst throw, and the first catch also turns that into nullValue.
            if (!cursor.moveToFirst() || cursor.isNull(0)) {
                closeQuietly(cursor);
                return nullValue;
            }
            long j = cursor.getLong(0);
            closeQuietly(cursor);
            return j;
        } catch (Exception e) {
            closeQuietly(cursor);
            return nullValue;
        } catch (Throwable th) {
            closeQuietly(cursor);
            throw th;
        }
    }

    /**
     * Each step that throws leaves the later name fields with their previous values, and the
     * finally block queries the flags regardless.
     */
    void resolveUri(Uri uri) {
        try {
            treeUri = uri;
            displayName = getDisplayName(uri);
            filePath = getFilePath(uri);

            // A null path from the media-store query throws at this equals check.
            if (!filePath.equals("")) {
                // Strips one trailing slash so a folder path still yields its last segment:
                // "/storage/emulated/0/DCIM/" gives fileName "DCIM" and parentPath
                // "/storage/emulated/0". A path with no slash makes the parentPath substring throw
                // after fileName is already set.
                if (filePath.substring(filePath.length() - 1).equals("/")) {
                    filePath = filePath.substring(0, filePath.length() - 1);
                }
                fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                parentPath = filePath.substring(0, filePath.lastIndexOf("/"));
            }

        } catch (Exception e) {

        }finally {
            try {
                loadFlags(uri);
            } catch (Exception e) {

            }
        }
    }

    void loadFlags(Uri uri) {
        try {
            // queries the document flags; the results are not stored
            hasFlag(uri, DocumentsContract.Document.FLAG_SUPPORTS_COPY);
            hasFlag(uri, DocumentsContract.Document.FLAG_SUPPORTS_DELETE);
            hasFlag(uri, DocumentsContract.Document.FLAG_SUPPORTS_MOVE);
            hasFlag(uri, DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE);
            hasFlag(uri, DocumentsContract.Document.FLAG_SUPPORTS_RENAME);
            hasFlag(uri, DocumentsContract.Document.FLAG_SUPPORTS_REMOVE);
            hasFlag(uri, DocumentsContract.Document.FLAG_SUPPORTS_WRITE);
            hasFlag(uri, DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT);
            hasFlag(uri, DocumentsContract.Document.FLAG_PARTIAL);
        } catch (Exception e) {

        }
    }

    /**
     * Returns the document's flags column, 0 when the provider has none, and -1 only if the lookup
     * itself throws.
     */
    int getFlags(Uri uri) {
        int flags = -1;
        try {
            flags = queryIntColumn(activity, uri, "flags", 0);
        } catch (Exception e) {

        }
        return flags;
    }

    boolean hasFlag(Uri uri, int flag) {
        boolean result = false;
        try {
            // Every bit of flag must be present; with the -1 fallback every flag tests true, and
            // with 0 every non-zero flag tests false.
            if ((getFlags(uri) & flag) == flag) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Queries all columns and reads DISPLAY_NAME from the first row; a missing column, an empty
     * result or a failed query yields an empty string.
     */
    public String getDisplayName(Uri uri) {
        String result = "";
        Cursor returnCursor = null;
        try {
            returnCursor = activity.getContentResolver().query(uri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            result = returnCursor.getString(nameIndex);
            returnCursor.close();
        } catch (Exception e) {
            closeQuietly(returnCursor);
        }
        return result;
    }

    /**
     * Handles only tree URIs of the external-storage provider; other authorities or a malformed id
     * return an empty string. "primary:Pictures" becomes the external storage directory plus
     * "/Pictures", while "primary" alone has no second part and also returns empty.
     */
    public String getTreePath(Uri uri) {

        try {
            String path = "";
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                String docId = DocumentsContract.getTreeDocumentId(uri);
                String[] split = docId.split(":");
                String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                } else {
                    // A secondary volume id "1234-5678:Music" becomes "/storage/1234-5678/Music".
                    path = "/storage/" + docId.replace(":", "/");
                }

                return path;
            }
        } catch (Exception e) {

        }
        return "";

    }

    /**
     * Tries three ways in order: storage-document ids, then media-store ids, then a file with the
     * same display name in public Downloads or Documents.
     */
    public String getFilePath(Uri uri) {

        String type = "";
        Uri contentUri;

        try {
            String path = "";
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                } else {
                    path = "/storage/" + docId.replace(":", "/");
                }

                return path;
            }
        } catch (Exception e) {

        }

        // For an id such as "image:42", the images table is queried with _id=42 and its _data path
        // is returned, which may be null. A "raw:" id already carries the path, so its first four
        // characters are dropped.
        try {
            String docId = DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":");
            type = split[0];
            contentUri = null;

            if ("image".equals(type)) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(type)) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(type)) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else if ("raw".equals(type)) {
                return docId.substring(4);
            }


            String selection = "_id=?";
            String[] selectionArgs = new String[]{split[1]};
            return queryDataColumn(activity, contentUri, selection, selectionArgs);
        } catch (Exception e) {

        }

        // Reached only when the media step threw, for example on a non-document URI or an id
        // without a colon.
        try {
            if (isDownloadsDocument(uri)) {
                String fileName = getDisplayName(uri);
                String path = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).toString() + File.separator + fileName;
                File file = new File(path);
                if (file.exists()) {
                    return path;
                }
                // A downloads document whose name is not found in public Downloads yields an empty
                // string, without trying the Documents folder.
                return "";
            }

            if (isMediaDocument(uri)) {
                String fileName = getDisplayName(uri);
                String path = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS).toString() + File.separator + fileName;
                File file = new File(path);
                if (file.exists()) {
                    return path;
                }
            }
        } catch (Exception e) {

        }
        return "";

    }

    public void openDocumentTree(String initialPath) {
        Uri treeUri = null;
        // An empty initialPath opens the picker at its default location; otherwise the string is
        // parsed as the initial URI.
        if (!initialPath.equals("")) {
            treeUri = Uri.parse(initialPath);
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (treeUri != null) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, treeUri);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    DocumentFile handleResult(Intent data) {
        if (data == null) {
            return null;
        }

        try {
            this.pickedUri = data.getData();
            try {
                // Persists only the read and write grants the picker actually gave, so folder
                // access survives restarts; a failure here does not stop the method.
                int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                activity.getContentResolver().takePersistableUriPermission(data.getData(), takeFlags);
            } catch (Exception e) {

            }
            try {
                parentPath = getTreePath(data.getData());
            } catch (Exception e) {

            }

            try {
                loadFlags(pickedUri);
            } catch (Exception e) {

            }

            // Returns null for a null intent, or when any step outside the inner catches throws.
            return DocumentFile.fromTreeUri(activity, pickedUri);
        } catch (Exception e) {
        }

        return null;


    }

    void openImagePicker(){
        final Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);

    }

    /**
     * Decodes the picked image first, then resolves its names into the fields. A null intent, an
     * unopenable stream or an undecodable image returns null, while a failure after decoding still
     * returns the bitmap.
     */
    Bitmap loadBitmap(Intent data){
        Bitmap bitmap = null;
        if (data == null) {
            return null;
        }
        try {
            InputStream inputStream = activity.getContentResolver().openInputStream(data.getData());
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();

            resolveUri(data.getData());
            hasFlag(data.getData(), DocumentsContract.Document.FLAG_SUPPORTS_COPY);
            hasFlag(data.getData(), DocumentsContract.Document.FLAG_SUPPORTS_DELETE);
        }catch (Exception e){

        }
        return bitmap;
    }
}

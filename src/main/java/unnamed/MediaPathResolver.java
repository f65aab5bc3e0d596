package unnamed;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

/**
 * Finds the file behind a uri: its path on the file system where there is one (file uris,
 * documents on the primary storage, media store items), and its display name.
 */
public final class MediaPathResolver {

    private MediaPathResolver() {
    }

    /**
     * The path of the file, or null when the uri has no file behind it (or it cannot be read).
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                String authority = uri.getAuthority();
                if ("com.android.externalstorage.documents".equals(authority)) {
                    String[] split = docId.split(":", 2);
                    if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                    return null;
                }
                if ("com.android.providers.downloads.documents".equals(authority)) {
                    if (docId.startsWith("raw:")) {
                        return docId.substring(4);
                    }
                    try {
                        Uri content = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                        return queryData(context, content, null, null);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
                if ("com.android.providers.media.documents".equals(authority)) {
                    String[] split = docId.split(":", 2);
                    Uri content;
                    switch (split[0]) {
                        case "image":
                            content = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            break;
                        case "video":
                            content = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            break;
                        case "audio":
                            content = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            break;
                        default:
                            content = MediaStore.Files.getContentUri("external");
                            break;
                    }
                    return split.length > 1 ? queryData(context, content, "_id=?", new String[]{split[1]}) : null;
                }
                return null;
            }
            return queryData(context, uri, null, null);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String queryData(Context context, Uri uri, String selection, String[] args) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{"_data"}, selection, args, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex("_data");
                return idx >= 0 ? c.getString(idx) : null;
            }
        } catch (RuntimeException e) {
            // Providers without a _data column throw here.
        }
        return null;
    }

    public static String getMediaPath(Context context, Uri uri) {
        return getPath(context, uri);
    }

    public static String getPathFromUri(Context context, Uri uri) {
        return getPath(context, uri);
    }

    public static String getRealPath(Context context, Uri uri) {
        return getPath(context, uri);
    }

    /** The name of the picked document (what a copy of it is called), as getFileName gives it. */
    public static String resolve(Context context, Uri uri) {
        return getFileName(context, uri);
    }

    public static String resolvePath(Context context, Uri uri) {
        return getPath(context, uri);
    }

    /**
     * The file's name as its provider shows it, else the last part of the uri's path; "" when
     * neither exists.
     */
    public static String getFileName(Context context, Uri uri) {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst() && !c.isNull(0)) {
                    return c.getString(0);
                }
            } catch (RuntimeException e) {
                // Fall back to the uri's own path below.
            }
        }
        String last = uri.getLastPathSegment();
        return last != null ? last : "";
    }
}

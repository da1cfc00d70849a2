// Stand-in for the device's media store (authority "media"), which Robolectric does not have. The
// start and the tests register it as part of the host. Each row is a set of columns and a file of
// its own (its _data path) under the external storage directory; a row's id is the last segment of
// its Uri in any collection, as on the device.
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Unlike the device's media store, a collection Uri without an id selects rows of every media
 * type, and IS_PENDING hides no row.
 */
public class MediaStoreProvider extends ContentProvider {
    private final TreeMap<Long, ContentValues> rows = new TreeMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id = nextId++;
        String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        String mime = row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        if (name == null) name = Long.toString(id);
        if (mime != null && mime.contains("/")) {
            String extension = mime.substring(mime.indexOf('/') + 1).toLowerCase();
            if (extension.equals("jpeg")) extension = "jpg";
            if (!name.toLowerCase().endsWith("." + extension)) name = name + "." + extension;
        }
        String relativePath = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        // Without RELATIVE_PATH every collection writes under Pictures, and a repeated name reuses
        // the same path instead of getting a unique one as on the device.
        File dir = new File(Environment.getExternalStorageDirectory(), relativePath != null ? relativePath : Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        row.put(MediaStore.MediaColumns._ID, id);
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        row.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> found = select(uri, selection, selectionArgs);
        Set<String> columns = new LinkedHashSet<>();
        if (projection != null) {
            for (String column : projection) columns.add(column);
        } else {
            for (ContentValues row : rows.values()) columns.addAll(row.keySet());
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (ContentValues row : found) {
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (String column : columns) builder.add(row.get(column));
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<ContentValues> found = select(uri, selection, selectionArgs);
        for (ContentValues row : found) row.putAll(values);
        return found.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> found = select(uri, selection, selectionArgs);
        for (ContentValues row : found) {
            rows.remove(row.getAsLong(MediaStore.MediaColumns._ID));
            new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
        }
        return found.size();
    }

    @Override
    public String getType(Uri uri) {
        List<ContentValues> found = select(uri, null, null);
        return found.size() == 1 ? found.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = rows.get(idOf(uri));
        if (row == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode));
    }

    /** The rows of the Uri's id, if it has one, that match a "column = ?" or "column=value" selection. */
    private List<ContentValues> select(Uri uri, String selection, String[] selectionArgs) {
        Long id = idOf(uri);
        String column = null;
        String value = null;
        // Only one equality, split at the first "=", is understood, not the device's SQL
        // selections; sortOrder is ignored, so rows come in id order.
        if (selection != null && selection.contains("=")) {
            column = selection.substring(0, selection.indexOf('=')).trim();
            value = selection.substring(selection.indexOf('=') + 1).trim();
            if (value.equals("?")) value = selectionArgs[0];
        }
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues row : rows.values()) {
            if (id != null && !id.equals(row.getAsLong(MediaStore.MediaColumns._ID))) continue;
            if (column != null && !value.equals(row.getAsString(column))) continue;
            found.add(row);
        }
        return found;
    }

    private static Long idOf(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.valueOf(last) : null;
    }
}

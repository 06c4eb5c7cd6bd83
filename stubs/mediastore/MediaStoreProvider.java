// Stand-in for the device's media store (the "media" content provider, which the host lacks):
// a table of image files; register it for the "media" authority and fill it with insert().
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    private static final String TABLE = "images";
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null name keeps the database in memory, so rows last only as long as the provider,
        // unlike the media store, which keeps them.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, "
                        + "mime_type TEXT, _size INTEGER, bucket_display_name TEXT, date_added INTEGER, datetaken INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 3) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{segments.get(3)});
        }
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    private String rowValue(Uri uri, String column) {
        if (uri.getPathSegments().size() <= 3) return null;
        Cursor cursor = query(uri, new String[]{column}, null, null, null);
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    @Override
    public String getType(Uri uri) {
        // Collection URIs give null here, whereas the media store answers a directory type for
        // them.
        return rowValue(uri, "mime_type");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = rowValue(uri, "_data");
        if (path == null) throw new FileNotFoundException(uri.toString());
        // The file is always opened read-only, whatever mode asks for.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        File file = new File(values.getAsString("_data"));
        String name = file.getName();
        long now = System.currentTimeMillis();
        if (!row.containsKey("_size")) row.put("_size", file.length());
        if (!row.containsKey("mime_type")) row.put("mime_type", MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
        if (!row.containsKey("bucket_display_name")) row.put("bucket_display_name", file.getParentFile().getName());
        if (!row.containsKey("date_added")) row.put("date_added", now / 1000);
        if (!row.containsKey("datetaken")) row.put("datetaken", now);
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert(TABLE, null, row));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // This removes nothing and reports no rows, unlike the media store; update below likewise
        // changes nothing.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

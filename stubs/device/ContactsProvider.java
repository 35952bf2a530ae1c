/*
 * Stand-in for the device's contacts provider (authority ContactsContract.AUTHORITY), which
 * Robolectric does not have: a ContentProvider over SQLite answering
 * ContactsContract.CommonDataKinds.Phone.CONTENT_URI with _id, display_name, has_phone_number and
 * the number column, holding only the contacts put into it. insert() takes a display name and a
 * number (or none) and sets has_phone_number.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " has_phone_number INTEGER, data1 TEXT)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String number = values.getAsString(Phone.NUMBER);
        ContentValues row = new ContentValues();
        row.put(Phone.DISPLAY_NAME, values.getAsString(Phone.DISPLAY_NAME));
        row.put(Phone.NUMBER, number);
        row.put(Phone.HAS_PHONE_NUMBER, number == null || number.isEmpty() ? 0 : 1);
        return ContentUris.withAppendedId(Phone.CONTENT_URI, db.insert("phones", null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("phones");
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return Phone.CONTENT_TYPE;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}

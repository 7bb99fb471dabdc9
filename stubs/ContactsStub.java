/*
 * Stand-in for the system contacts provider, which Robolectric lacks: a ContentProvider on SQLite
 * serving just what Store.saveContact reads and writes under ContactsContract.AUTHORITY. Raw
 * contacts (a new one is its own contact) and data rows (mimetype, data1..data3, the columns that
 * StructuredName and Phone map onto); the PhoneLookup filter query by number, the RawContacts query,
 * inserts and the Data update by selection. applyBatch is ContentProvider's own, back references
 * included. As the real provider does, a query without READ_CONTACTS and a write without
 * WRITE_CONTACTS throw SecurityException.
 * Registered by the start and the tests: Robolectric.setupContentProvider(ContactsStub.class,
 * ContactsContract.AUTHORITY).
 */
package stubs;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsStub extends ContentProvider {

    private static final int RAW = 1, DATA = 2, LOOKUP = 3;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW);
        URIS.addURI(ContactsContract.AUTHORITY, "data", DATA);
        URIS.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", LOOKUP);
    }

    private SQLiteDatabase db;

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " contact_id INTEGER, account_type TEXT, account_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
        return true;
    }

    private void need(String permission) {
        if (getContext().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: requires " + permission);
        }
    }

    private static String table(Uri uri) {
        switch (URIS.match(uri)) {
            case RAW: return "raw_contacts";
            case DATA: return "data";
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                                  String sortOrder) {
        need(Manifest.permission.READ_CONTACTS);
        if (URIS.match(uri) == LOOKUP) {
            return db.rawQuery("SELECT DISTINCT r.contact_id AS _id FROM data d JOIN raw_contacts r"
                    + " ON r._id = d.raw_contact_id WHERE d.mimetype = ? AND d.data1 = ?",
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                            uri.getLastPathSegment()});
        }
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        need(Manifest.permission.WRITE_CONTACTS);
        String table = table(uri);
        long id = db.insertOrThrow(table, null, values);
        if (table.equals("raw_contacts")) {
            ContentValues own = new ContentValues();
            own.put("contact_id", id);
            db.update(table, own, "_id = ?", new String[]{String.valueOf(id)});
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        need(Manifest.permission.WRITE_CONTACTS);
        return db.update(table(uri), values, selection, args);
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("saveContact deletes nothing");
    }

    @Override public String getType(Uri uri) { return null; }
}

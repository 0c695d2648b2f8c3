// Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
// lacks: raw contacts and their data rows in an in-memory SQLite database, one contact per raw
// contact, serving only the URIs and columns that ContactService uses.
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACT = 2;
    private static final int RAW_CONTACTS = 3;
    private static final int DATA = 4;

    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URIS.addURI("com.android.contacts", "contacts", CONTACTS);
        URIS.addURI("com.android.contacts", "contacts/#", CONTACT);
        URIS.addURI("com.android.contacts", "raw_contacts", RAW_CONTACTS);
        URIS.addURI("com.android.contacts", "data", DATA);
    }

    private SQLiteDatabase db;

    private static String table(Uri uri) {
        // Only the listed URIs resolve, so a query on a single contacts/# URI throws here,
        // although the real contacts provider accepts it.
        switch (URIS.match(uri)) {
            case CONTACTS:
                return "contacts";
            case RAW_CONTACTS:
                return "raw_contacts";
            case DATA:
                return "data";
            default:
                throw new IllegalArgumentException("unsupported uri " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data15 BLOB)");
        db.execSQL("CREATE VIEW contacts AS SELECT r.contact_id AS _id, d.data1 AS display_name FROM raw_contacts r"
                + " LEFT JOIN data d ON d.raw_contact_id = r._id AND d.mimetype = 'vnd.android.cursor.item/name'");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        if (URIS.match(uri) == DATA)
            values.put("contact_id", values.getAsLong("raw_contact_id"));
        long id = db.insert(table(uri), "contact_id", values);
        if (URIS.match(uri) == RAW_CONTACTS)
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] { id });
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (URIS.match(uri) != CONTACT)
            throw new IllegalArgumentException("unsupported uri " + uri);
        String[] id = { uri.getLastPathSegment() };
        db.delete("data", "contact_id = ?", id);
        return db.delete("raw_contacts", "contact_id = ?", id);
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, while the real contacts provider reports a MIME type.
        return null;
    }

}

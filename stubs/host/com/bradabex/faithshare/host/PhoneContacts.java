// Host-side stand-in (stubs/host) for the phone's contacts: the ContactsContract provider
// (authority "com.android.contacts") that Add Contact and group invitations read. It serves the
// rows a test gives it as ContactsContract.Data rows (one per phone number or email), answering
// the query's selection and sort order with SQLite, as the real provider does.
package com.bradabex.faithshare.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public class PhoneContacts extends ContentProvider {

    private static final List<ContentValues> rows = new ArrayList<>();

    /** Registers the provider for ContactsContract.AUTHORITY in the running test's application. */
    public static void install() {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    /** Forgets every row (the rows outlive a test). */
    public static void clear() {
        rows.clear();
    }

    public static void addPhone(String name, String number, String photoUri) {
        add(name, Phone.CONTENT_ITEM_TYPE, number, photoUri);
    }

    public static void addEmail(String name, String email, String photoUri) {
        add(name, Email.CONTENT_ITEM_TYPE, email, photoUri);
    }

    private static void add(String name, String mimeType, String data, String photoUri) {
        ContentValues row = new ContentValues();
        row.put(Data.DISPLAY_NAME, name);
        row.put(Data.DISPLAY_NAME_SOURCE, ContactsContract.DisplayNameSources.STRUCTURED_NAME);
        row.put(Data.MIMETYPE, mimeType);
        row.put(Data.DATA1, data);
        row.put(Data.PHOTO_URI, photoUri);
        rows.add(row);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Answers ContactsContract.Data.CONTENT_URI queries. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the Data table's path is answered, and the authority is not checked; other URIs
        // such as Phone.CONTENT_URI or Contacts.CONTENT_URI give null here, unlike the real
        // contacts provider, which serves them.
        if (!uri.getPath().equals(Data.CONTENT_URI.getPath())) {
            return null;
        }
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            db.execSQL("CREATE TABLE data (" + Data._ID + " INTEGER PRIMARY KEY, " + Data.DISPLAY_NAME + " TEXT, "
                    + Data.DISPLAY_NAME_SOURCE + " INTEGER, " + Data.MIMETYPE + " TEXT, " + Data.DATA1 + " TEXT, "
                    + Data.PHOTO_URI + " TEXT)");
            for (ContentValues row : rows) {
                db.insert("data", null, row);
            }
            Cursor c = db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
            MatrixCursor result = new MatrixCursor(c.getColumnNames());
            while (c.moveToNext()) {
                Object[] values = new Object[c.getColumnCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i) : c.getString(i);
                }
                result.addRow(values);
            }
            c.close();
            return result;
        } finally {
            db.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, whereas the real contacts provider reports a MIME type for
        // each URI it serves.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are ignored: insert gives null, and delete and update give 0, while the real
        // contacts provider stores the change.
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

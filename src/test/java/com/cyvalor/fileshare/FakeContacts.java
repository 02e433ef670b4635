/*
 * Stands in for the contacts provider under the ContactsContract authority for tests, backed by an
 * in-memory SQLite database. add writes a contact row and its entity rows, and query serves three
 * URI shapes: raw contact entities, a contact's photo, and contacts. losePhotos and removeAll
 * change what later queries return, which lets tests simulate data that disappears after the app
 * has read it.
 */
package com.cyvalor.fileshare;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.List;

import org.robolectric.Robolectric;

/**
 * Plays Android's contacts provider for the tests: the contacts, their raw contacts entity rows
 * and their photos, kept in an in-memory database.
 */
public class FakeContacts extends ContentProvider
{
    /**
     * Served as the photo of every contact whose photo_id is positive while photos are readable.
     */
    static final byte[] PNG = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0);

    /**
     * Created in onCreate, so add and query need the provider installed first.
     */
    private SQLiteDatabase db;

    /**
     * Set by losePhotos and never cleared for this instance.
     */
    private boolean photosUnreadable;

    /**
     * Registers the provider so that ContactsContract URIs resolve to it.
     */
    static FakeContacts install()
    {
        return Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate()
    {
        // A null path gives an in-memory database that lives only as long as this provider.
        db = SQLiteDatabase.create(null);
        // photo_id marks whether a photo exists, and sort_key is what the contact list orders by.
        db.execSQL("create table contacts (_id integer primary key, display_name text, photo_id integer, sort_key text)");
        // data1, data2 and data3 hold the values the app reads for each MIME type.
        db.execSQL("create table entities (contact_id integer, mimetype text, data1 text, data2 text, data3 text)");
        return true;
    }

    /**
     * A contact with its name row, a mobile number and, if given, an e-mail address.
     */
    long add(String given, String family, String phone, String email, boolean photo)
    {
        // For example, "Alice" and "Smith" give "Alice Smith", while a null family name gives just
        // the given name.
        String name = family == null ? given : given + " " + family;
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        // sort_key equals the display name, so the list sorts by full name.
        contact.put("sort_key", name);
        // 1 or 0, because the photo query checks photo_id>0.
        contact.put("photo_id", photo ? 1 : 0);
        long id = db.insert("contacts", null, contact);
        // For a name row, data1 is the full name, data2 the given name and data3 the family name.
        entity(id, StructuredName.CONTENT_ITEM_TYPE, name, given, family);
        // For a phone row, data1 is the number and data2 the type code as text.
        entity(id, Phone.CONTENT_ITEM_TYPE, phone, String.valueOf(Phone.TYPE_MOBILE), null);
        if (email != null)
        {
            entity(id, Email.CONTENT_ITEM_TYPE, email, String.valueOf(Email.TYPE_WORK), null);
        }
        return id;
    }

    private void entity(long id, String mimeType, String data1, String data2, String data3)
    {
        ContentValues row = new ContentValues();
        row.put("contact_id", id);
        row.put("mimetype", mimeType);
        row.put("data1", data1);
        row.put("data2", data2);
        row.put("data3", data3);
        db.insert("entities", null, row);
    }

    /**
     * Contacts keep their photo ids, but no photo can be read any more.
     */
    void losePhotos()
    {
        // Photo ids stay, so a contact still claims a photo that now returns an empty cursor.
        photosUnreadable = true;
    }

    void removeAll()
    {
        // Clears both tables, so neither contacts nor their entity rows can be found.
        db.delete("contacts", null, null);
        db.delete("entities", null, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        List<String> path = uri.getPathSegments();
        // Entity rows are matched by the first path segment; the caller's selection applies, and
        // the sort order is ignored.
        if (path.get(0).equals(ContactsContract.RawContactsEntity.CONTENT_URI.getLastPathSegment()))
        {
            return db.query("entities", projection, selection, selectionArgs, null, null, null);
        }
        // A photo URI has the contact's path segment, the id and the photo directory, so index 1
        // holds the id.
        if (path.size() == 3 && path.get(2).equals(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY))
        {
            MatrixCursor photo = new MatrixCursor(new String[] { ContactsContract.Contacts.Photo.PHOTO });
            // A row is found only if that contact exists and has a photo.
            Cursor has = db.query("contacts", null, "_id=? and photo_id>0", new String[] { path.get(1) }, null, null, null);
            if (has.moveToFirst() && !photosUnreadable)
            {
                photo.addRow(new Object[] { PNG });
            }
            has.close();
            // Without a photo the cursor is empty, so the caller gets no bytes.
            return photo;
        }
        // COLLATE LOCALIZED in the caller's order becomes COLLATE NOCASE, so names come back
        // ordered ignoring case; for example "alice" sorts before "Bob".
        String order = sortOrder == null ? null : sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
        return db.query("contacts", projection, selection, selectionArgs, null, null, order);
    }

    @Override
    public String getType(Uri uri)
    {
        // The app only reads from this provider, so the write methods change nothing.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}

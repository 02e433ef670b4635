/*
 * Queries the contacts provider on a background thread for contacts whose display name contains
 * the filter, or for all contacts when the filter is null. doInBackground runs queryContacts, and
 * onPostExecute hands the list, together with the filter that produced it, to the activity's
 * showContacts on the main thread. Each Contact gets only the id, display name and photo id
 * columns.
 */
package com.cyvalor.fileshare;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;

import java.util.LinkedList;

/**
 * Query contact from contacts provider
 */
public class ContactQueryTask extends AsyncTask {

	private static final String TAG = ContactQueryTask.class.getName();
	private FileListActivity activity;

	public ContactQueryTask(FileListActivity activity) {
		this.activity = activity;
	}

	private String filter;

	protected LinkedList<Contact> queryContacts(String... strings) {
		// Only the first argument is used; it is also kept in the field so the delivered list can
		// be paired with its filter.
		String filter = strings[0];
		this.filter = filter;
		ContentResolver resolver = activity.getContentResolver();
		Cursor cur = null;
		if (filter != null) {
			String queryStr = FileUtils2.escapeQuotes(filter);
			// From Honeycomb on, rows are ordered by the provider's sort key with localized
			// collation; older versions sort by display name.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				cur = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, "display_name like '%" + queryStr
						+ "%'", null, "sort_key COLLATE LOCALIZED ASC");
			} else {
				cur = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, "display_name like '%" + queryStr
						+ "%'", null, "display_name ASC");
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				cur = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null,
						"sort_key COLLATE LOCALIZED ASC");
			} else {
				cur = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, "display_name ASC");
			}
		}
		LinkedList<Contact> contactList = new LinkedList<Contact>();
		// A null cursor yields an empty list rather than null.
		if (cur != null) {
			while (cur.moveToNext()) {
				Contact contact = new Contact();
				contact.setId(cur.getLong(cur.getColumnIndex(ContactsContract.Contacts._ID)));
				contact.setName(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
				contact.setPhotoId(cur.getLong(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_ID)));
				contactList.add(contact);
			}
			cur.close();
		}
		return contactList;
	}

	protected void deliverResult(LinkedList<Contact> dataList) {
		activity.showContacts(filter, dataList);
	}

	protected void onPreExecute() {

	}

	protected Object doInBackground(Object[] params) {
		return queryContacts((String) params[0]);
	}

	protected void onPostExecute(Object result) {
		deliverResult((LinkedList<Contact>) result);
	}

}

// Stand-in for Android's vCard library (com.android.vcard), which no registry serves: a small
// working replacement with the members that VCardExportTask calls, the vCard text written by
// ez-vcard.
package com.android.vcard;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;

/**
 * Composes one vCard for each contact that the query given to init finds, from that contact's
 * rows in the raw contacts entity URI: its name, phone numbers and e-mail addresses. The type
 * flags are kept but not interpreted; every entry is written as vCard 2.1.
 */
public class VCardComposer {
	private final ContentResolver resolver;
	private Cursor cursor;
	private Uri rawContactsEntityUri;
	private String errorReason = "No error";

	public VCardComposer(Context context, int vcardType, boolean careHandlerErrors) {
		this.resolver = context.getContentResolver();
	}

	/**
	 * Runs the query for the contacts to export. Returns false, with the reason in
	 * getErrorReason, when the query gives no cursor.
	 */
	public boolean init(Uri contentUri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder, Uri contentUriForRawContactsEntity) {
		rawContactsEntityUri = contentUriForRawContactsEntity;
		cursor = resolver.query(contentUri, projection, selection, selectionArgs, sortOrder);
		if (cursor == null) {
			errorReason = "Failed to query " + contentUri;
			return false;
		}
		cursor.moveToFirst();
		return true;
	}

	public String getErrorReason() {
		return errorReason;
	}

	public int getCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	public boolean isAfterLast() {
		return cursor == null || cursor.isAfterLast();
	}

	/**
	 * The vCard of the contact at the cursor, which then moves to the next contact.
	 */
	public String createOneEntry() {
		long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
		cursor.moveToNext();

		VCard vcard = new VCard();
		Cursor data = resolver.query(rawContactsEntityUri, null,
				ContactsContract.RawContactsEntity.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, null);
		if (data != null) {
			while (data.moveToNext()) {
				String mimeType = data.getString(data.getColumnIndex(ContactsContract.Data.MIMETYPE));
				if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
					vcard.setFormattedName(text(data, StructuredName.DISPLAY_NAME));
					ezvcard.property.StructuredName name = new ezvcard.property.StructuredName();
					name.setGiven(text(data, StructuredName.GIVEN_NAME));
					name.setFamily(text(data, StructuredName.FAMILY_NAME));
					vcard.setStructuredName(name);
				} else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
					vcard.addTelephoneNumber(text(data, Phone.NUMBER), phoneType(number(data, Phone.TYPE)));
				} else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
					vcard.addEmail(text(data, Email.ADDRESS), emailType(number(data, Email.TYPE)));
				}
			}
			data.close();
		}
		return Ezvcard.write(vcard).version(VCardVersion.V2_1).prodId(false).go();
	}

	private static String text(Cursor data, String column) {
		int index = data.getColumnIndex(column);
		return index < 0 ? null : data.getString(index);
	}

	private static int number(Cursor data, String column) {
		int index = data.getColumnIndex(column);
		return index < 0 || data.isNull(index) ? 0 : data.getInt(index);
	}

	private static TelephoneType[] phoneType(int type) {
		switch (type) {
		case Phone.TYPE_HOME:
			return new TelephoneType[] { TelephoneType.HOME };
		case Phone.TYPE_MOBILE:
			return new TelephoneType[] { TelephoneType.CELL };
		case Phone.TYPE_WORK:
			return new TelephoneType[] { TelephoneType.WORK };
		default:
			return new TelephoneType[0];
		}
	}

	private static EmailType[] emailType(int type) {
		switch (type) {
		case Email.TYPE_HOME:
			return new EmailType[] { EmailType.HOME };
		case Email.TYPE_WORK:
			return new EmailType[] { EmailType.WORK };
		default:
			return new EmailType[0];
		}
	}

	public void terminate() {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}
}

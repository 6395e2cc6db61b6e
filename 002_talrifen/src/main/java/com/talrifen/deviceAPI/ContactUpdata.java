package com.talrifen.deviceAPI;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;

import com.talrifen.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Replaces the data of the contact whose raw id is "uniqueid" with the fields given, in the
 * JSON shape of ContactNew. Fields that are not given stay; Contact reports the result.
 */
public class ContactUpdata {
	private static final String LOG_TAG = "ContactUpdata";
	private static final String[][] FIELDS = {
			{"contactname", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},
			{"nickname", ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE},
			{"note", ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE},
			{"birthday", ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE},
			{"phonenumbers", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
			{"ims", ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE},
			{"organizations", ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE},
			{"urls", ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE},
			{"emails", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},
			{"addresses", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE}};

	private final Context context;
	private long rawContactId = -1;

	public ContactUpdata(Context context) {
		this.context = context;
	}

	public void setContactUpdata(JSONObject params) {
		JSONObject contact = ContactNew.contactOf(params);
		long rawId = contact.optLong("uniqueid", -1);
		rawContactId = rawId;
		if (rawId < 0) {
			Log.e(LOG_TAG, "no uniqueid");
			return;
		}
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (String[] field : FIELDS) {
			if (contact.has(field[0])) {
				ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
						.withSelection(Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", new String[] {String.valueOf(rawId), field[1]}).build());
			}
		}
		ContactNew.addData(ops, contact, rawId);
		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.e(LOG_TAG, "update failed", e);
			rawContactId = -1;
		}
	}

	/** The raw id of the contact last updated. */
	public long getRawContactId() {
		return rawContactId;
	}
}

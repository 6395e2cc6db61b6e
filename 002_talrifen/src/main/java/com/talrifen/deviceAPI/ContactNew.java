package com.talrifen.deviceAPI;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.talrifen.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Inserts a contact given in the JSON shape that ContactResult emits (phonenumbers, contactname,
 * nickname, ims, organizations, note, urls, emails, addresses, birthday).
 */
public class ContactNew {
	private static final String LOG_TAG = "ContactNew";

	protected final Context context;
	private long rawContactId = -1;

	public ContactNew(Context context) {
		this.context = context;
	}

	public void setNewContact(JSONObject params) {
		JSONObject contact = contactOf(params);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
		addData(ops, contact, -1);
		try {
			ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			rawContactId = ContentUris.parseId(results[0].uri);
		} catch (Exception e) {
			Log.e(LOG_TAG, "insert failed", e);
			rawContactId = -1;
		}
	}

	/** The contact of a request: its "contacts" object, or the request itself. */
	static JSONObject contactOf(JSONObject params) {
		JSONObject contact = params.optJSONObject("contacts");
		return contact != null ? contact : params;
	}

	public long getRawContactId() {
		return rawContactId;
	}

	/** Data rows for each field present; rawId -1 refers back to the raw contact inserted first. */
	protected static void addData(ArrayList<ContentProviderOperation> ops, JSONObject c, long rawId) {
		JSONObject name = c.optJSONObject("contactname");
		if (name != null) {
			ops.add(row(rawId, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name.optString("displayname", null))
					.withValue(StructuredName.FAMILY_NAME, name.optString("familyname", null)).withValue(StructuredName.GIVEN_NAME, name.optString("givenname", null))
					.withValue(StructuredName.MIDDLE_NAME, name.optString("middlename", null)).withValue(StructuredName.PREFIX, name.optString("prefix", null))
					.withValue(StructuredName.SUFFIX, name.optString("suffix", null)).build());
		}
		if (c.has("nickname")) {
			ops.add(row(rawId, Nickname.CONTENT_ITEM_TYPE).withValue(Nickname.NAME, c.optString("nickname")).build());
		}
		if (c.has("note")) {
			ops.add(row(rawId, Note.CONTENT_ITEM_TYPE).withValue(Note.NOTE, c.optString("note")).build());
		}
		if (c.has("birthday")) {
			ops.add(row(rawId, Event.CONTENT_ITEM_TYPE).withValue(Event.START_DATE, c.optString("birthday"))
					.withValue(Event.TYPE, Event.TYPE_BIRTHDAY).build());
		}
		for (JSONObject p : list(c, "phonenumbers")) {
			ops.add(row(rawId, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, p.optString("value"))
					.withValue(Phone.TYPE, ContactDefined.toPhoneType(p.optString("type"))).withValue(Phone.LABEL, p.optString("label")).build());
		}
		for (JSONObject m : list(c, "ims")) {
			ops.add(row(rawId, Im.CONTENT_ITEM_TYPE).withValue(Im.DATA, m.optString("value"))
					.withValue(Im.PROTOCOL, ContactDefined.toImProtocol(m.optString("protocoltype")))
					.withValue(Im.CUSTOM_PROTOCOL, m.optString("protocollabel")).withValue(Im.LABEL, m.optString("label")).build());
		}
		for (JSONObject o : list(c, "organizations")) {
			ops.add(row(rawId, Organization.CONTENT_ITEM_TYPE).withValue(Organization.COMPANY, o.optString("company"))
					.withValue(Organization.DEPARTMENT, o.optString("department")).withValue(Organization.TITLE, o.optString("title"))
					.withValue(Organization.TYPE, ContactDefined.toOrganizationType(o.optString("type"))).withValue(Organization.LABEL, o.optString("label")).build());
		}
		for (JSONObject u : list(c, "urls")) {
			ops.add(row(rawId, Website.CONTENT_ITEM_TYPE).withValue(Website.URL, u.optString("value"))
					.withValue(Website.TYPE, ContactDefined.parse(u.optString("type"), Website.TYPE_OTHER)).withValue(Website.LABEL, u.optString("label")).build());
		}
		for (JSONObject e : list(c, "emails")) {
			ops.add(row(rawId, Email.CONTENT_ITEM_TYPE).withValue(Email.DATA, e.optString("value"))
					.withValue(Email.TYPE, ContactDefined.parse(e.optString("type"), Email.TYPE_OTHER)).withValue(Email.LABEL, e.optString("label")).build());
		}
		for (JSONObject a : list(c, "addresses")) {
			ops.add(row(rawId, StructuredPostal.CONTENT_ITEM_TYPE).withValue(StructuredPostal.STREET, a.optString("street"))
					.withValue(StructuredPostal.REGION, a.optString("region")).withValue(StructuredPostal.CITY, a.optString("city"))
					.withValue(StructuredPostal.POSTCODE, a.optString("postcode")).withValue(StructuredPostal.COUNTRY, a.optString("country"))
					.withValue(StructuredPostal.TYPE, ContactDefined.toAddressType(a.optString("type"))).withValue(StructuredPostal.LABEL, a.optString("label")).build());
		}
	}

	private static ContentProviderOperation.Builder row(long rawId, String mimeType) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
		builder = rawId < 0 ? builder.withValueBackReference(Data.RAW_CONTACT_ID, 0) : builder.withValue(Data.RAW_CONTACT_ID, rawId);
		return builder.withValue(Data.MIMETYPE, mimeType);
	}

	private static ArrayList<JSONObject> list(JSONObject c, String key) {
		ArrayList<JSONObject> items = new ArrayList<JSONObject>();
		JSONArray array = c.optJSONArray(key);
		for (int i = 0; array != null && i < array.length(); i++) {
			if (array.optJSONObject(i) != null) {
				items.add(array.optJSONObject(i));
			}
		}
		return items;
	}
}

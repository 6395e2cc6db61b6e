/*
 * Reads one raw contact's rows from the platform contacts provider and serialises them into a JSON
 * string. toJsonString calls one private getter per data kind. Each getter runs its own query on
 * ContactsContract.Data filtered by raw contact id and MIME type, reads the cursor, and turns null
 * columns into "" (except note and birthday). The phone, IM, organization and postal getters also
 * translate the platform's numeric TYPE or PROTOCOL codes into this module's own string codes. The
 * result is a one-element array holding the reason taken from the Contact and the assembled
 * contacts object.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nothing is cached, so each toJsonString call sends ten fresh queries to the content resolver,
 * one per data kind.
 */
public class ContactResult
{
    /**
     * Supplies the ContentResolver used by query; it must be non-null before toJsonString runs.
     */
    private Context context = null;
    /**
     * Only its contact state is read, and it becomes the top-level reason value.
     */
    private Contact contact = null;

    public ContactResult(Context context, Contact contact)
    {
        this.context = context;
        this.contact = contact;
    }

    /**
     * Produces [{"reason": n, "contacts": {...}}]. The outer object is appended only after every
     * field is set, so a JSONException part way through is printed and the method returns "[]".
     */
    public String toJsonString(long rawId)
    {

        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();

        try
        {
            // The reason sits beside "contacts" in the outer object, not inside the contact data.
            jsonObject.put("reason", getReason());

            JSONObject contactsObject = new JSONObject();
            // The same rawId serves as the reported uniqueid and as the first selection argument
            // of every query below.
            contactsObject.put("uniqueid", rawId);
            contactsObject.put("phonenumbers", getPhoneNumbers(rawId));
            contactsObject.put("contactname", getContactname(rawId));
            contactsObject.put("nickname", getNickname(rawId));
            contactsObject.put("ims", getIms(rawId));
            contactsObject.put("organizations", getOrganization(rawId));
            // getNote and getBirthday can return null, and JSONObject.put with a null value
            // removes the key. In that case "note" or "birthday" is missing rather than empty.
            contactsObject.put("note", getNote(rawId));
            contactsObject.put("urls", getWeb(rawId));
            contactsObject.put("emails", getEmail(rawId));
            contactsObject.put("addresses", getAddress(rawId));
            contactsObject.put("birthday", getBirthday(rawId));

            jsonObject.put("contacts", contactsObject);

            jsonArray.put(jsonObject);

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The JSON text is returned, not the array itself, so callers receive a plain String.
        return jsonArray.toString();
    }

    /**
     * Passed through unchanged; no other field of Contact is consulted.
     */
    private int getReason()
    {
        return contact.getContactState();
    }

    /**
     * Returns one {value, label, type} object per phone row of the raw contact. The IM,
     * organization, website, email and address getters all follow this same list pattern.
     */
    private JSONArray getPhoneNumbers(long rawId)
    {
        JSONArray jsonArray = new JSONArray();
        JSONObject phoneObject = null;

        String[] what = new String[] {ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.CommonDataKinds.Phone.MIMETYPE};
        String where = ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = ?";

        // Data keeps every kind of contact detail in one table, so the MIME type argument is what
        // limits the rows to phone numbers.
        String[] selectionArgs = new String[] {String.valueOf(rawId), Phone.CONTENT_ITEM_TYPE};

        Cursor cursor = query(what, where, selectionArgs);
        if(cursor != null)
        {
            // The boolean from moveToFirst is not checked. With zero rows the do-while still runs
            // once, so the method returns a single entry with value and label "" and type "7"
            // instead of an empty array.
            cursor.moveToFirst();
            ContactDefined phonetypeDefined = new ContactDefined();
            String value = "";
            int numberIndex = cursor.getColumnIndex(Phone.NUMBER);
            String label = "";
            int typeIndex = cursor.getColumnIndex(Phone.TYPE);
            int labelIndex = cursor.getColumnIndex(Phone.LABEL);
            String type = "";

            do
            {
                phoneObject = new JSONObject();
                value = label = type = "";

                // Covers the zero-row pass: the cursor is not on a row then, so the reads are
                // skipped and the fields keep their "" defaults.
                if(cursor.getCount() > 0)
                {
                    value = cursor.getString(numberIndex) != null ? cursor.getString(numberIndex) : "";
                    label = cursor.getString(labelIndex) != null ? cursor.getString(labelIndex) : "";
                    type = cursor.getString(typeIndex) != null ? cursor.getString(typeIndex) : "";
                }

                if(type.length() > 0)
                {
                    // Maps Android Phone TYPE codes to output codes. For example, MOBILE (2) gives
                    // "6", WORK (3) gives "10", HOME (1) gives "4" and CUSTOM (0) stays "0". OTHER
                    // (7), and any code not listed such as 9 or above, gives "7".
                    switch (Integer.parseInt(type))
                    {
                        case 0 :
                            type = "0";
                            break;
                        case 1 :
                            type = "4";
                            break;
                        case 2 :
                            type = "6";
                            break;
                        case 3 :
                            type = "10";
                            break;
                        case 4 :
                            type = "3";
                            break;
                        case 5 :
                            type = "2";
                            break;
                        case 6 :
                            type = "9";
                            break;
                        case 8 :
                            type = "1";
                            break;
                        default :
                            type = "7";
                    }
                }
                else type = "7";

                try
                {
                    phoneObject.put("value", value);
                    phoneObject.put("label", label);
                    phoneObject.put("type", type);

                    // Every row is appended, even one whose number came back empty.
                    jsonArray.put(phoneObject);

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            } while(cursor.moveToNext());
            // Reached only after the loop ends normally; the cursor is closed once all rows are
            // read.
            cursor.close();

        }
        return jsonArray;
    }

    /**
     * Builds a single name object from the first StructuredName row. If the query returns no
     * cursor, the object stays {} with no keys. If the cursor has no rows, all six keys are
     * present with "".
     */
    private JSONObject getContactname(long rawId)
    {
        JSONObject contactnameObject = new JSONObject();

        String[] what = new String[] { StructuredName.DISPLAY_NAME, StructuredName.FAMILY_NAME, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME,
                StructuredName.PREFIX, StructuredName.SUFFIX, StructuredName.MIMETYPE };
        // The Phone constants used here name the RAW_CONTACT_ID and MIMETYPE columns, which every
        // Data row shares. The StructuredName MIME type in selectionArgs is therefore what picks
        // name rows.
        String where = ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = ?";

        String[] selectionArgs = new String[] {String.valueOf(rawId), StructuredName.CONTENT_ITEM_TYPE};

        Cursor cursor = query(what, where, selectionArgs);
        if(cursor != null)
        {
            cursor.moveToFirst();
            int displaynameIndex = cursor.getColumnIndex(StructuredName.DISPLAY_NAME);
            int familynameIndex = cursor.getColumnIndex(StructuredName.FAMILY_NAME);
            int givennameIndex = cursor.getColumnIndex(StructuredName.GIVEN_NAME);
            int middlenameIndex = cursor.getColumnIndex(StructuredName.MIDDLE_NAME);
            int prefixIndex = cursor.getColumnIndex(StructuredName.PREFIX);
            int suffixIndex = cursor.getColumnIndex(StructuredName.SUFFIX);
            try
            {
                String displayname = "";
                String familyname = "";
                String givenname = "";
                String middlename = "";
                String prefix = "";
                String suffix = "";

                // Only the first row in display-name order is read; any further name rows for the
                // same raw contact are ignored.
                if(cursor.getCount() > 0)
                {
                    displayname = cursor.getString(displaynameIndex) != null ? cursor.getString(displaynameIndex) : "";
                    familyname = cursor.getString(familynameIndex) != null ? cursor.getString(familynameIndex) : "";
                    givenname = cursor.getString(givennameIndex) != null ? cursor.getString(givennameIndex) : "";
                    middlename = cursor.getString(middlenameIndex) != null ? cursor.getString(middlenameIndex) : "";
                    prefix = cursor.getString(prefixIndex) != null ? cursor.getString(prefixIndex) : "";
                    suffix = cursor.getString(suffixIndex) != null ? cursor.getString(suffixIndex) : "";
                }

                contactnameObject.put("displayname", displayname);
                contactnameObject.put("familyname", familyname);
                contactnameObject.put("givenname", givenname);
                contactnameObject.put("middlename", middlename);
                contactnameObject.put("prefix", prefix);
                contactnameObject.put("suffix", suffix);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            cursor.close();
        }
        return contactnameObject;
    }

    /**
     * Returns the first nickname row's NAME, or "" when there is no cursor, no row or a null name.
     */
    private String getNickname(long rawId)
    {
        String nickname = "";

        String[] what = new String[] { Nickname.NAME, Nickname.MIMETYPE};
        String where = ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = ?";

        String[] selectionArgs = new String[] {String.valueOf(rawId), Nickname.CONTENT_ITEM_TYPE};

        Cursor cursor = query(what, where, selectionArgs);
        if(cursor != null)
        {
            cursor.moveToFirst();
            int nicknameIndex = cursor.getColumnIndex(Nickname.NAME);

            if(cursor.getCount() > 0)
            {
                // The same column-name rule as getContactname applies: the Nickname MIME type
                // argument is what selects nickname rows.
                nickname = cursor.getString(nicknameIndex) != null ? cursor.getString(nicknameIndex) : "";
            }
            cursor.close();
        }
        return nickname;
    }

    /**
     * Returns one object per IM row. The protocol is translated to this module's codes, while the
     * IM TYPE is copied as the platform's raw number string.
     */
    private JSONArray getIms(long rawId)
    {
        JSONArray jsonArray = new JSONArray();
        JSONObject imsObject = null;

        String[] what = new String[] {ContactsContract.CommonDataKinds.Im.DATA, ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.PROTOCOL,
                ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, ContactsContract.CommonDataKinds.Im.LABEL, ContactsContract.CommonDataKinds.Im.MIMETYPE};
        String where = ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Im.MIMETYPE + " = ?";

        // Both the where clause and the arguments use Im constants, so the filter matches IM rows
        // only.
        String[] selectionArgs = new String[] {String.valueOf(rawId), ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE};

        Cursor cursor = query(what, where, selectionArgs);
        if(cursor != null)
        {
            cursor.moveToFirst();
            ContactDefined protocolDefined = new ContactDefined();
            int dataIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA);
            int typeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE);
            int protocolIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL);
            int customProtocolIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL);
            int labelIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.LABEL);

            do
            {
                imsObject = new JSONObject();

                String data = "";
                String type = "";
                String protocoltype = "";
                String protocollabel = "";
                String label = "";

                // With zero rows, every field stays "" and the single entry has an empty
                // protocoltype.
                if(cursor.getCount() > 0)
                {
                    data = cursor.getString(dataIndex) != null ? cursor.getString(dataIndex) : "";
                    type = cursor.getString(typeIndex) != null ? cursor.getString(typeIndex) : "";
                    protocoltype = cursor.getString(protocolIndex) != null ? cursor.getString(protocolIndex) : "";
                    label = cursor.getString(labelIndex) != null ? cursor.getString(labelIndex) : "";
                }

                if(protocoltype.length() > 0)
                {
                    // Shifts the platform protocol code up by one. CUSTOM (-1) becomes "0" and
                    // takes its label from CUSTOM_PROTOCOL, AIM (0) becomes "1", and so on, until
                    // JABBER (7) becomes "8". Any other code becomes "".
                    switch (Integer.parseInt(protocoltype))
                    {
                        case -1 :
                            protocoltype = "0";
                            // JSONObject.put with a null value removes the key, so a null
                            // CUSTOM_PROTOCOL leaves protocollabel out of that IM object.
                            protocollabel = cursor.getString(customProtocolIndex);
                            break;
                        case 0 :
                            protocoltype = "1";
                            break;
                        case 1 :
                            protocoltype = "2";
                            break;
                        case 2 :
                            protocoltype = "3";
                            break;
                        case 3 :
                            protocoltype = "4";
                            break;
                        case 4 :
                            protocoltype = "5";
                            break;
                        case 5 :
                            protocoltype = "6";
                            break;
                        case 6 :
                            protocoltype = "7";
                            break;
                        case 7 :
                            protocoltype = "8";
                            break;
                        default :
                            protocoltype = "";
                            break;
                    }
                }
                else protocoltype = "";

                try
                {
                    imsObject.put("value", data);
                    // Not translated: this is the platform's IM TYPE number as text, for example
                    // "1" for home.
                    imsObject.put("type", type);
                    imsObject.put("protocoltype", protocoltype);
                    imsObject.put("protocollabel", protocollabel);
                    imsObject.put("label", label);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                jsonArray.put(imsObject);

            } while(cursor.moveToNext());
            cursor.close();

        }
        return jsonArray;
    }

    /**
     * Returns one {company, department, title, type, label} object per organization row. TYPE is
     * translated to the codes that phones and addresses also use.
     */
    private JSONArray getOrganization(long rawId)
    {
        JSONArray jsonArray = new JSONArray();
        JSONObject organizationObject = null;

        String[] what = new String[] { ContactsContract.CommonDataKinds.Organization.COMPANY, ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                ContactsContract.CommonDataKinds.Organization.TITLE, ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.LABEL,
                ContactsContract.CommonDataKinds.Organization.MIMETYPE};
        String where = ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Organization.MIMETYPE + " = ?";

        String[] selectionArgs = new String[] {String.valueOf(rawId), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};

        Cursor cursor = query(what, where, selectionArgs);
        if(cursor != null)
        {
            cursor.moveToFirst();
            ContactDefined typeDefined = new ContactDefined();
            int companyIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY);
            int departmentIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT);
            int titleIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE);
            int typeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE);
            int labelIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.LABEL);

            do
            {
                organizationObject = new JSONObject();

                String data = "";
                String department = "";
                String title = "";
                String type = "";
                String label = "";

                if(cursor.getCount() > 0)
                {
                    data = cursor.getString(companyIndex) != null ? cursor.getString(companyIndex) : "";
                    department = cursor.getString(departmentIndex) != null ? cursor.getString(departmentIndex) : "";
                    title = cursor.getString(titleIndex) != null ? cursor.getString(titleIndex) : "";
                    type = cursor.getString(typeIndex) != null ? cursor.getString(typeIndex) : "";
                    label = cursor.getString(labelIndex) != null ? cursor.getString(labelIndex) : "";
                }

                if(type.length() > 0)
                {
                    // CUSTOM (0) stays "0", WORK (1) becomes "10" and OTHER (2) becomes "7".
                    // Phones and postal addresses map their work and other types to these same
                    // codes.
                    switch (Integer.parseInt(type))
                    {
                        case 0 :
                            type = "0";
                            break;
                        case 1 :
                            type = "10";
                            break;
                        case 2 :
                            type = "7";
                            break;
                        default :
                            // An unlisted organization type becomes "", unlike phones, where the
                            // fallback is "7".
                            type = "";
                            break;
                    }

                }
                else type = "";

                try
                {
                    organizationObject.put("company", data);
                    organizationObject.put("department", department);
                    organizationObject.put("title", title);
                    organizationObject.put("type", type);
                    organizationObject.put("label", label);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                jsonArray.put(organizationObject);

            } while(cursor.moveToNext());
            cursor.close();

        }
        return jsonArray;
    }

    /**
     * Returns NOTE from the first note row, or "" when there is no cursor or no row.
     */
    private String getNote(long rawId)
    {
        String note = "";

        String[] what = new String[] { ContactsContract.CommonDataKinds.Note.NOTE, ContactsContract.CommonDataKinds.Note.MIMETYPE};
        String where = ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Note.MIMETYPE + " = ?";

        String[] selectionArgs = new String[] {String.valueOf(rawId), ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};

        Cursor cursor = query(what, where, selectionArgs);
        if(cursor != null)
        {
            cursor.moveToFirst();
            int noteIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE);

            if(cursor.getCount() > 0)
            {
                // Read without the "" substitution the other getters use, so a null NOTE is
                // returned as null. toJsonString then omits the "note" key.
                note = cursor.getString(noteIndex);
            }
            cursor.close();
        }
        return note;
    }

    /**
     * Returns one {value, type, label} object per website row, with a single empty entry when the
     * cursor has no rows.
     */
    private JSONArray getWeb(long rawId)
    {
        JSONArray jsonArray = new JSONArray();
        JSONObject websiteObject = null;

        String[] what = new String[] {ContactsContract.CommonDataKinds.Website.URL, ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.LABEL,
                ContactsContract.CommonDataKinds.Website.MIMETYPE};
        String where = ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Website.MIMETYPE + " = ?";

        String[] selectionArgs = new String[] {String.valueOf(rawId), ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE};

        Cursor cursor = query(what, where, selectionArgs);
        if(cursor != null)
        {
            cursor.moveToFirst();
            int urlIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL);
            int typeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE);
            int labelIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.LABEL);

            do
            {
                websiteObject = new JSONObject();

                String url = "";
                String type = "";
                String label = "";

                if(cursor.getCount() > 0)
                {
                    url = cursor.getString(urlIndex) != null ? cursor.getString(urlIndex) : "";
                    // Website TYPE is not translated; the platform's number is passed through as
                    // text.
                    type = cursor.getString(typeIndex) != null ? cursor.getString(typeIndex) : "";
                    label = cursor.getString(labelIndex) != null ? cursor.getString(labelIndex) : "";
                }

                try
                {
                    websiteObject.put("value", url);
                    websiteObject.put("type", type);
                    websiteObject.put("label", label);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                jsonArray.put(websiteObject);

            } while(cursor.moveToNext());
            cursor.close();

        }
        return jsonArray;
    }

    /**
     * Returns one {value, type, label} object per email row. DATA holds the address, and TYPE is
     * passed through untranslated.
     */
    private JSONArray getEmail(long rawId)
    {
        JSONArray jsonArray = new JSONArray();
        JSONObject emailObject = null;

        String[] what = new String[] { Email.DATA, Email.TYPE, Email.LABEL, Email.MIMETYPE};
        String where = ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Email.MIMETYPE + " = ?";

        String[] selectionArgs = new String[] {String.valueOf(rawId), Email.CONTENT_ITEM_TYPE};

        Cursor cursor = query(what, where, selectionArgs);
        if(cursor != null)
        {
            cursor.moveToFirst();
            int dataIndex = cursor.getColumnIndex(Email.DATA);
            int typeIndex = cursor.getColumnIndex(Email.TYPE);
            int labelIndex = cursor.getColumnIndex(Email.LABEL);

            do
            {
                emailObject = new JSONObject();

                String data = "";
                String type = "";
                String label = "";

                if(cursor.getCount() > 0)
                {
                    data = cursor.getString(dataIndex) != null ? cursor.getString(dataIndex) : "";
                    // As with websites, the raw platform email TYPE number goes into the output,
                    // for example "2" for work.
                    type = cursor.getString(typeIndex) != null ? cursor.getString(typeIndex) : "";
                    label = cursor.getString(labelIndex) != null ? cursor.getString(labelIndex) : "";
                }

                try
                {
                    emailObject.put("value", data);
                    emailObject.put("type", type);
                    emailObject.put("label", label);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                jsonArray.put(emailObject);
            } while(cursor.moveToNext());
            cursor.close();

        }
        return jsonArray;
    }

    /**
     * Returns one object per postal row with street, region, city, postcode, country, type and
     * label. Only TYPE is translated.
     */
    private JSONArray getAddress(long rawId)
    {
        JSONArray jsonArray = new JSONArray();
        JSONObject addressObject = null;

        String[] what = new String[] { StructuredPostal.STREET, StructuredPostal.CITY, StructuredPostal.REGION,
                StructuredPostal.POSTCODE, StructuredPostal.COUNTRY, StructuredPostal.TYPE, StructuredPostal.LABEL,
                StructuredPostal.MIMETYPE};
        String where = StructuredPostal.RAW_CONTACT_ID + " = ? AND " + StructuredPostal.MIMETYPE + " = ?";

        String[] selectionArgs = new String[] {String.valueOf(rawId), StructuredPostal.CONTENT_ITEM_TYPE};

        Cursor cursor = query(what, where, selectionArgs);
        if(cursor != null)
        {
            cursor.moveToFirst();
            int streetIndex = cursor.getColumnIndex(StructuredPostal.STREET);
            int cityIndex = cursor.getColumnIndex(StructuredPostal.CITY);
            int regionIndex = cursor.getColumnIndex(StructuredPostal.REGION);
            int postcodeIndex = cursor.getColumnIndex(StructuredPostal.POSTCODE);
            int countryIndex = cursor.getColumnIndex(StructuredPostal.COUNTRY);
            int typeIndex = cursor.getColumnIndex(StructuredPostal.TYPE);
            int labelIndex = cursor.getColumnIndex(StructuredPostal.LABEL);

            do
            {
                addressObject = new JSONObject();

                String street = "";
                String city = "";
                String region = "";
                String postcode = "";
                String country = "";
                String type = "";
                String label = "";

                if(cursor.getCount() > 0)
                {
                    street = cursor.getString(streetIndex) != null ? cursor.getString(streetIndex) : "";
                    city = cursor.getString(cityIndex) != null ? cursor.getString(cityIndex) : "";
                    region = cursor.getString(regionIndex) != null ? cursor.getString(regionIndex) : "";
                    postcode = cursor.getString(postcodeIndex) != null ? cursor.getString(postcodeIndex) : "";
                    country = cursor.getString(countryIndex) != null ? cursor.getString(countryIndex) : "";
                    type = cursor.getString(typeIndex) != null ? cursor.getString(typeIndex) : "";
                    label = cursor.getString(labelIndex) != null ? cursor.getString(labelIndex) : "";
                }

                ContactDefined typeDefined = new ContactDefined();

                if(type.length() > 0)
                {
                    // CUSTOM (0) stays "0", HOME (1) becomes "4", WORK (2) becomes "10" and OTHER
                    // (3) becomes "7". These match the phone codes for the same kinds, and any
                    // other value becomes "".
                    switch (Integer.parseInt(type))
                    {
                        case 0 :
                            type = "0";
                            break;
                        case 1 :
                            type = "4";
                            break;
                        case 2 :
                            type = "10";
                            break;
                        case 3 :
                            type = "7";
                            break;
                        default :
                            type = "";
                            break;
                    }

                }
                else type = "";
                try
                {
                    addressObject.put("street", street);
                    addressObject.put("region", region);
                    addressObject.put("city", city);
                    addressObject.put("postcode", postcode);
                    addressObject.put("country", country);
                    addressObject.put("type", type);
                    addressObject.put("label", label);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                jsonArray.put(addressObject);

            } while(cursor.moveToNext());
            cursor.close();

        }
        return jsonArray;
    }

    /**
     * Returns START_DATE of the first Event row in query order, or "" when none matches. The
     * selection filters on MIME type and on the birthday event TYPE. A null START_DATE is returned
     * as null.
     */
    private String getBirthday(long rawId)
    {
        String birthday = "";

        String[] what = new String[] { ContactsContract.CommonDataKinds.Event.START_DATE, ContactsContract.CommonDataKinds.Event.MIMETYPE};
        String where = ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Event.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Event.TYPE + " = ?";

        String[] selectionArgs = new String[] {String.valueOf(rawId), ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)};

        Cursor cursor = query(what, where, selectionArgs);
        if(cursor != null)
        {
            cursor.moveToFirst();
            int birthdayIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE);

            if(cursor.getCount() > 0)
            {
                // No "" substitution here, so a null START_DATE reaches toJsonString as null, and
                // the "birthday" key is dropped.
                birthday = cursor.getString(birthdayIndex);
            }
            cursor.close();
        }
        return birthday;
    }

    /**
     * Every getter runs its query through this method. Rows come back sorted by DISPLAY_NAME with
     * localized collation, so "first row" in the single-value getters means first in that order.
     * Callers treat a null cursor as no data.
     */
    private Cursor query(String[] what, String where, String[] selectionArgs)
    {
        return context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                what, where, selectionArgs, ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }
}

package com.talrifen.deviceAPI;

/**
 * Type codes of the contact JSON against Android's ContactsContract codes. ContactResult turns
 * Android codes into script codes; these tables turn them back.
 */
public class ContactDefined {

	/** Script phone type to Phone.TYPE (ContactResult maps 1 to "4", 2 to "6", ...). */
	public static int toPhoneType(String type) {
		switch (parse(type, 7)) {
		case 0: return 0;
		case 1: return 8;
		case 2: return 5;
		case 3: return 4;
		case 4: return 1;
		case 6: return 2;
		case 9: return 6;
		case 10: return 3;
		default: return 7;
		}
	}

	/** Script IM protocol to Im.PROTOCOL: "0" is custom (-1), "1" AIM (0), and so on. */
	public static int toImProtocol(String protocoltype) {
		return parse(protocoltype, 0) - 1;
	}

	/** Script organization type to Organization.TYPE. */
	public static int toOrganizationType(String type) {
		switch (parse(type, 2)) {
		case 0: return 0;
		case 10: return 1;
		default: return 2;
		}
	}

	/** Script address type to StructuredPostal.TYPE. */
	public static int toAddressType(String type) {
		switch (parse(type, 7)) {
		case 0: return 0;
		case 4: return 1;
		case 10: return 2;
		default: return 3;
		}
	}

	static int parse(String value, int otherwise) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}
}

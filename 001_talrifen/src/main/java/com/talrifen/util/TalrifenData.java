package com.talrifen.util;

import org.json.JSONObject;

/** Value types of dataset columns and named statement parameters. */
public class TalrifenData {

	/** Column types; the number is the "type" of a column in dataset JSON. */
	public enum DataType {
		STRING(1), INT(2), DOUBLE(3), BLOB(4);

		private final int code;

		DataType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public static DataType fromCode(int code) {
			for (DataType type : values()) {
				if (type.code == code) {
					return type;
				}
			}
			return STRING;
		}
	}

	/** A named parameter of a statement: {"type": code, "value": value}. */
	public static class Parameter {
		private final Object value;

		public Parameter(JSONObject parameter) {
			this.value = parameter.opt("value");
		}

		/** The value as text, as it is bound to the statement. */
		@Override
		public String toString() {
			return value == null || value == JSONObject.NULL ? null : value.toString();
		}
	}

	/** Escapes a value for the inside of a JSON string literal. */
	public static String encodeString(String value) {
		if (value == null) {
			return "";
		}
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}
}

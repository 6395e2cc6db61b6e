package com.talrifen;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** The device's SMS store for the tests: content://sms, /inbox (type 1), /sent (type 2), /ID. */
public class SmsProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, type INTEGER)");
		return true;
	}

	private String where(Uri uri) {
		String folder = uri.getLastPathSegment();
		if ("inbox".equals(folder)) return "type = 1";
		if ("sent".equals(folder)) return "type = 2";
		if (folder != null && folder.matches("\\d+")) return "_id = " + folder;
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		Cursor c = db.query("sms", projection, where(uri), null, null, null, order);
		c.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://sms"));
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert("sms", null, values);
		getContext().getContentResolver().notifyChange(Uri.parse("content://sms"), null);
		return Uri.withAppendedPath(Uri.parse("content://sms"), Long.toString(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete("sms", where(uri), null);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}

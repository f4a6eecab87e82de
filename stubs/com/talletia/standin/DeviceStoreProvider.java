/*
 * Stands in, for Robolectric runs, for the device's own stores that the restore library writes
 * into: contacts, messages, calendar, call log, the two browsers, the clock, the notepad and the
 * system settings. Robolectric has none of them. Each registered authority gets its own instance
 * keeping its rows in in-memory SQLite, a table per store with the columns the project's code reads
 * and writes there and the real stores' defaults. Registered by tests (DeviceStores in src/test),
 * never in the app's manifest.
 */
package com.talletia.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceStoreProvider extends ContentProvider {

	private static final String ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
	private static final String ALARM = "CREATE TABLE alarm (" + ID + "hour INTEGER, minutes INTEGER, daysofweek INTEGER, "
			+ "alarmtime INTEGER, enabled INTEGER, vibrate INTEGER, message TEXT, alert TEXT, snooze INTEGER, "
			+ "duration INTEGER, crescendo INTEGER, alarmtype INTEGER DEFAULT 0)";
	private static final Map<String, String[]> SCHEMAS = new HashMap<String, String[]>();
	static {
		StringBuilder data = new StringBuilder("CREATE TABLE data (" + ID
				+ "raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0");
		for (int i = 1; i <= 15; i++) {
			data.append(", data").append(i).append(" TEXT");
		}
		SCHEMAS.put("com.android.contacts", new String[] {
				"CREATE TABLE raw_contacts (" + ID + "account_name TEXT, account_type TEXT, "
						+ "aggregation_mode INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)",
				data.append(")").toString(),
				// as the real data view: each row with its raw contact's account and contact
				"CREATE VIEW view_data AS SELECT data.*, raw_contact_id AS contact_id, account_name, account_type "
						+ "FROM data JOIN raw_contacts ON raw_contact_id = raw_contacts._id",
				"CREATE VIEW phone_lookup AS SELECT *, data1 AS number FROM view_data "
						+ "WHERE mimetype = 'vnd.android.cursor.item/phone_v2'",
				// a raw contact without account is its own contact; deleting one removes its data
				"CREATE VIEW contacts AS SELECT _id FROM raw_contacts WHERE deleted = 0",
				"CREATE TRIGGER raw_contacts_deleted AFTER DELETE ON raw_contacts "
						+ "BEGIN DELETE FROM data WHERE raw_contact_id = old._id; END",
				"CREATE TABLE groups (" + ID + "title TEXT, account_name TEXT, account_type TEXT, sourceid TEXT, "
						+ "deleted INTEGER NOT NULL DEFAULT 0)" });
		SCHEMAS.put("sms", new String[] { "CREATE TABLE sms (" + ID + "address TEXT, date INTEGER, "
				+ "read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, type INTEGER, body TEXT, "
				+ "locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1)" });
		SCHEMAS.put("mms", new String[] {
				"CREATE TABLE mms (" + ID + "date INTEGER, msg_box INTEGER, read INTEGER DEFAULT 0, "
						+ "seen INTEGER DEFAULT 0, sub TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1)",
				"CREATE TABLE addr (" + ID + "msg_id INTEGER, address TEXT, type INTEGER, charset INTEGER)",
				"CREATE TABLE part (" + ID + "mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, text TEXT)" });
		// An event here needs only calendar_id, dtstart and eventTimezone, while the platform's
		// calendar provider also refuses an event that has neither a dtend (when it does not
		// repeat) nor a duration (when it repeats).
		SCHEMAS.put("com.android.calendar", new String[] {
				"CREATE TABLE calendars (" + ID + "calendar_displayName TEXT, account_name TEXT, account_type TEXT)",
				"INSERT INTO calendars (calendar_displayName, account_name, account_type) "
						+ "VALUES ('Phone', 'Phone', 'LOCAL')",
				"CREATE TABLE events (" + ID + "calendar_id INTEGER NOT NULL, title TEXT, description TEXT, "
						+ "eventLocation TEXT, dtstart INTEGER NOT NULL, dtend INTEGER, duration TEXT, "
						+ "allDay INTEGER NOT NULL DEFAULT 0, rrule TEXT, eventTimezone TEXT NOT NULL, "
						+ "deleted INTEGER NOT NULL DEFAULT 0)" });
		SCHEMAS.put("call_log", new String[] { "CREATE TABLE calls (" + ID + "number TEXT, date INTEGER, "
				+ "duration INTEGER, type INTEGER, new INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT)" });
		SCHEMAS.put("browser", new String[] { "CREATE TABLE bookmarks (" + ID + "title TEXT, url TEXT, "
				+ "visits INTEGER DEFAULT 0, date INTEGER, created INTEGER, bookmark INTEGER DEFAULT 0, "
				+ "favicon BLOB, thumbnail BLOB, touch_icon BLOB, user_entered INTEGER)" });
		SCHEMAS.put("com.ume.browser.bookmark", new String[] {
				"CREATE TABLE bookmarks (" + ID + "title TEXT, url TEXT, url_hostname TEXT, "
						+ "folder INTEGER NOT NULL DEFAULT 0, parent INTEGER, position INTEGER NOT NULL DEFAULT 0, "
						+ "deleted INTEGER NOT NULL DEFAULT 0, version INTEGER NOT NULL DEFAULT 1, created INTEGER, "
						+ "modified INTEGER, dirty INTEGER NOT NULL DEFAULT 0, sort INTEGER, bookmark INTEGER, "
						+ "visits INTEGER, date INTEGER, favicon BLOB, thumbnail BLOB, touch_icon BLOB, "
						+ "user_entered INTEGER, account_name TEXT, account_type TEXT)",
				// the root folder every bookmark's parent chain ends at
				"INSERT INTO bookmarks (_id, title, folder) VALUES (1, 'Bookmarks', 1)" });
		SCHEMAS.put("talletia.com.cn.alarmclock", new String[] { ALARM });
		SCHEMAS.put("com.android.deskclock", new String[] { ALARM });
		SCHEMAS.put("talletia.com.cn.provider.NotePad", new String[] {
				"CREATE TABLE notes (" + ID + "title TEXT, note TEXT, created INTEGER, modified INTEGER)" });
		// a name is stored once: inserting it again replaces its value
		SCHEMAS.put("settings", new String[] {
				"CREATE TABLE system (" + ID + "name TEXT UNIQUE ON CONFLICT REPLACE, value TEXT)" });
	}

	// the data kinds read as data/<kind>, and the column an id in the path matches other than _id
	private static final Map<String, String> KINDS = new HashMap<String, String>();
	private static final Map<String, String> ID_COLUMNS = new HashMap<String, String>();
	static {
		KINDS.put("emails", "vnd.android.cursor.item/email_v2");
		KINDS.put("postals", "vnd.android.cursor.item/postal-address_v2");
		// An id after phone_lookup has to equal data1 exactly here, while the platform's contacts
		// provider matches phone numbers loosely, ignoring formatting.
		ID_COLUMNS.put("phone_lookup", "number");
		ID_COLUMNS.put("addr", "msg_id");
		ID_COLUMNS.put("part", "mid");
	}

	private String authority;
	private SQLiteOpenHelper helper;

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		authority = info.authority;
		super.attachInfo(context, info);
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String sql : SCHEMAS.get(authority)) {
					db.execSQL(sql);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/**
	 * The table a URI names and the column and value its path adds to the selection:
	 * content://sms, raw_contacts/7, data/emails, phone_lookup/123, mms/5/addr.
	 */
	private String[] target(Uri uri) {
		List<String> path = new ArrayList<String>(uri.getPathSegments());
		if (path.isEmpty() || TextUtils.isDigitsOnly(path.get(0))) {
			path.add(0, authority);
		}
		if (path.size() == 1) {
			return new String[] { path.get(0), null, null };
		}
		String table = path.get(path.size() == 3 ? 2 : 0);
		if ("data".equals(table)) {
			return new String[] { table, "mimetype", KINDS.get(path.get(1)) };
		}
		String column = ID_COLUMNS.get(table);
		return new String[] { table, column == null ? "_id" : column, path.get(1) };
	}

	private static String where(String[] target, String selection) {
		return target[1] == null ? selection : DatabaseUtils.concatenateWhere(target[1] + " = ?", selection);
	}

	private static String[] args(String[] target, String[] selectionArgs) {
		String[] args = { target[2] };
		return target[1] == null ? selectionArgs : selectionArgs == null ? args : DatabaseUtils.appendSelectionArgs(args, selectionArgs);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] target = target(uri);
		String table = "data".equals(target[0]) ? "view_data" : target[0];
		return helper.getReadableDatabase().query(table, projection, where(target, selection),
				args(target, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String[] target = target(uri);
		ContentValues row = new ContentValues(values);
		if (target[1] != null && !"_id".equals(target[1])) {
			row.put(target[1], target[2]);
		}
		long id = helper.getWritableDatabase().insert(target[0], null, row);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] target = target(uri);
		return helper.getWritableDatabase().update(target[0], values, where(target, selection), args(target, selectionArgs));
	}

	/**
	 * Rows are removed at once here, while the platform's contacts provider only marks a raw
	 * contact deleted = 1 unless the caller is a sync adapter, so its data stays until the sync
	 * adapter removes it.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] target = target(uri);
		return helper.getWritableDatabase().delete(target[0], where(target, selection), args(target, selectionArgs));
	}

	/**
	 * Every URI gives a null type here, unlike the platform's contacts, calendar and SMS
	 * providers, which return a MIME type for the URIs they know.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}
}

/*
 * Stand-in for the device's calendar provider (CalendarContract), which Robolectric lacks.
 * The start example and the tests register it under CalendarContract.AUTHORITY. It keeps the
 * Calendars and Events tables in an in-memory database and holds two calendars, as a device would.
 */
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

public class CalendarProvider extends ContentProvider {

	private SQLiteDatabase db_;

	@Override
	public boolean onCreate() {
		db_ = SQLiteDatabase.create(null);
		db_.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, " + Calendars.CALENDAR_DISPLAY_NAME + " TEXT)");
		db_.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, " + Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + " TEXT, "
				+ Events.EVENT_LOCATION + " TEXT, " + Events.DESCRIPTION + " TEXT, " + Events.DTSTART + " INTEGER, "
				+ Events.DTEND + " INTEGER, " + Events.HAS_ALARM + " INTEGER, " + Events.EVENT_TIMEZONE + " TEXT)");
		for (String name : new String[]{"Personal", "Work"}) {
			ContentValues values = new ContentValues();
			values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
			db_.insert("calendars", null, values);
		}
		return true;
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	private static String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2) {
			return selection;
		}
		String id = "_id = " + ContentUris.parseId(uri);
		return selection == null ? id : id + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db_.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Rows are stored exactly as given, whereas the platform calendar provider rejects an
		// event that lacks required columns such as its start time or time zone.
		return ContentUris.withAppendedId(uri, db_.insert(table(uri), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db_.update(table(uri), values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db_.delete(table(uri), where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Always null here, whereas the platform calendar provider returns a MIME type for its
		// calendar and event URIs.
		return null;
	}
}

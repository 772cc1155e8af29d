/*
 * Reads the device calendars once, at construction, into parallel ID and display-name arrays. It
 * then adds events to, or removes them from, the calendar whose name is saved in sys_settei. Every
 * insert first resolves that calendar through getCalendarId. getCalendarId returns -1 when linking
 * is off, no name is saved, the name matches no device calendar, or the calendar query returned
 * nothing.
 */
package jp.ralvinor.myschedule.cvit2014;

import java.util.TimeZone;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

/**
 * 端末のカレンダー
 * @access public
 */
public class StdCalendar {

	/** カレンダーID */
	public long[] calendarIds_ = null;
	/** カレンダー名 */
	public String[] calendarNames_ = null;

	private ContentResolver resolver_;

	public StdCalendar(Context context) {
		resolver_ = context.getContentResolver();
		Cursor cursor = resolver_.query(Calendars.CONTENT_URI, new String[]{Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME}, null, null, Calendars._ID);
		// A null cursor leaves both arrays null, and getCalendarId then always returns -1.
		if (cursor == null) {
			return;
		}
		calendarIds_ = new long[cursor.getCount()];
		calendarNames_ = new String[cursor.getCount()];
		for (int i = 0; cursor.moveToNext(); i++) {
			calendarIds_[i] = cursor.getLong(0);
			calendarNames_[i] = cursor.getString(1);
		}
		cursor.close();
	}

	/**
	 * 設定でカレンダー連携が有効で、連携先のカレンダーがあるかどうか
	 */
	public boolean calendarSelected(SQLiteDatabase db) {
		return getCalendarId(db) != -1;
	}

	/**
	 * 連携先のカレンダーにイベントを登録
	 * @return イベントID(連携先がない場合は-1)
	 */
	public long insert(SQLiteDatabase db, MyCalendarEvent event) {
		long calendarId = getCalendarId(db);
		if (calendarId == -1) {
			return -1;
		}
		ContentValues values = new ContentValues();
		values.put(Events.CALENDAR_ID, calendarId);
		values.put(Events.TITLE, event.title_);
		values.put(Events.EVENT_LOCATION, event.eventLocation_);
		values.put(Events.DESCRIPTION, event.description_);
		values.put(Events.DTSTART, event.dtstart_.getTimeInMillis());
		values.put(Events.DTEND, event.dtend_.getTimeInMillis());
		values.put(Events.HAS_ALARM, event.alert_);
		// The event is tagged with the device's default time zone ID.
		values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		return ContentUris.parseId(resolver_.insert(Events.CONTENT_URI, values));
	}

	/**
	 * イベントを削除
	 */
	public void delete(long eventId) {
		resolver_.delete(ContentUris.withAppendedId(Events.CONTENT_URI, eventId), null, null);
	}

	private long getCalendarId(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT cal_name FROM sys_settei WHERE pk_sys_settei = 3 AND cal_renkei = 1", null);
		// Only a row with cal_renkei = 1 yields a name; otherwise calName is null and no equals
		// call below can match it.
		String calName = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		// The first calendar whose display name matches wins, so two calendars with the same name
		// resolve to the lower _ID, given the query's ID ordering.
		for (int i = 0; calendarNames_ != null && i < calendarNames_.length; i++) {
			if (calendarNames_[i].equals(calName)) {
				return calendarIds_[i];
			}
		}
		return -1;
	}
}

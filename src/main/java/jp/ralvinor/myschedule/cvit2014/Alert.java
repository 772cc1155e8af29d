/*
 * Keeps the trn_alerm table and the system alarm in step for one session. setAlert records the
 * session and schedules a wake-up broadcast to NotificationReceiver ten minutes before the start
 * time it reads from trn_session joined with mst_nittei. cancelAlert deletes the row and cancels
 * the alarm, and isAlerted answers from the table alone. Scheduling and cancelling both build
 * their PendingIntent through getIntent, so cancel finds exactly the alarm that setAlert
 * registered.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * セッション開始10分前のアラーム
 * @access public
 */
public class Alert {

	// 開始時刻の何分前に知らせるか
	private static final int BEFORE_MINUTES = 10;

	private Context context_;
	private AlarmManager alarmManager_;

	public Alert(Context context, AlarmManager alarmManager) {
		context_ = context;
		alarmManager_ = alarmManager;
	}

	/**
	 * アラームが登録されているかどうか
	 */
	public static boolean isAlerted(int sessionId, SQLiteDatabase db) {
		// queryLong returns the COUNT, so any row for the session, duplicates included, counts as
		// alerted.
		return Common.queryLong(db, "SELECT COUNT(*) FROM trn_alerm WHERE fk_trn_session = ?", sessionId) > 0;
	}

	/**
	 * アラームを登録し、開始10分前に NotificationReceiver を呼ぶ
	 */
	public void setAlert(int sessionId, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("fk_trn_session", sessionId);
		db.insert("trn_alerm", null, values);

		Cursor cursor = db.rawQuery("SELECT kaisaibi_naibu, start_time FROM trn_session INNER JOIN mst_nittei "
				+ "ON fk_mst_nittei = pk_mst_nittei WHERE pk_trn_session = ?", new String[]{String.valueOf(sessionId)});
		// If the session row is missing, the trn_alerm row stays inserted but no alarm is
		// scheduled.
		if (cursor.moveToFirst()) {
			// kaisaibi_naibu and start_time are joined with a space to fit the "yyyy/M/d H:mm"
			// pattern of Common.stringToCalendar. On a parse error that method returns the current
			// time, so the trigger would fall ten minutes before now.
			long time = Common.stringToCalendar(cursor.getString(0) + " " + cursor.getString(1)).getTimeInMillis();
			// The offset is 10 * 60 * 1000 = 600000 ms. RTC_WAKEUP uses wall-clock time and wakes
			// the device.
			alarmManager_.set(AlarmManager.RTC_WAKEUP, time - BEFORE_MINUTES * 60 * 1000, getIntent(sessionId));
		}
		cursor.close();
	}

	/**
	 * アラームを解除
	 */
	public void cancelAlert(int sessionId, SQLiteDatabase db) {
		db.delete("trn_alerm", "fk_trn_session = ?", new String[]{String.valueOf(sessionId)});
		alarmManager_.cancel(getIntent(sessionId));
	}

	/**
	 * The session id serves as the request code, and the data URI from Common.makeUri differs per
	 * session. Each session therefore gets its own PendingIntent, and cancel matches only that
	 * session's alarm. The sessionId extra carries the id with the broadcast.
	 */
	private PendingIntent getIntent(int sessionId) {
		Intent intent = new Intent(context_, NotificationReceiver.class);
		intent.setData(Common.makeUri(sessionId));
		intent.putExtra("sessionId", sessionId);
		return PendingIntent.getBroadcast(context_, sessionId, intent, 0);
	}
}

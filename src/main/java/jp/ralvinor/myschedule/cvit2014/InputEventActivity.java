/*
 * Edits a personal schedule entry for an exhibitor. A new entry comes from the title, place, day
 * and exhibitor extras with a 10:00-10:30 default; an existing one is loaded by recordId from
 * trn_personal_schedule. The day spinner is filled from mst_nittei, and the parallel lists map a
 * spinner position to the day's id and internal date. Saving replaces any previous calendar event,
 * writes the row with the new event id, bookmarks the exhibitor as type 1 on first save, and flags
 * the bookmark list for refresh.
 */
package jp.ralvinor.myschedule.cvit2014;

import java.util.ArrayList;
import java.util.List;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;
import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * 展示訪問のスケジュール入力。保存するとカレンダーに登録し、展示をブックマークする
 * 新規: "nitteiId", "scheduleTitle", "scheduleLocation", "pkTrnExhibitor"  編集: "recordId"
 * @access public
 */
public class InputEventActivity extends Activity {

	/**
	 * -1 means a new entry; otherwise this is the trn_personal_schedule primary key being edited.
	 */
	private int recordId_;
	private int pkTrnExhibitor_;
	/**
	 * -1 means there is no calendar event to remove before inserting the new one.
	 */
	private long eventId_ = -1;
	/**
	 * Same index as the spinner items; both lists and the adapter are filled in one pass so
	 * positions line up.
	 */
	private List<Integer> nitteiIds_ = new ArrayList<Integer>();
	private List<String> kaisaibiNaibu_ = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());
		setContentView(R.layout.input_event);
		((TextView) findViewById(R.id.TextView01)).setText(ResourceConverter.convertId(R.string.ja_scheduleTitle));

		SQLiteDatabase db = new MySQLiteOpenHelper(getApplicationContext()).getReadableDatabase();
		ArrayAdapter<String> days = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		days.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Cursor cursor = db.rawQuery("SELECT pk_mst_nittei, kaisaibi, kaisaibi_naibu FROM mst_nittei ORDER BY pk_mst_nittei", null);
		while (cursor.moveToNext()) {
			nitteiIds_.add(cursor.getInt(0));
			days.add(cursor.getString(1));
			kaisaibiNaibu_.add(cursor.getString(2));
		}
		cursor.close();
		((Spinner) findViewById(R.id.nittei)).setAdapter(days);

		Bundle extras = getIntent().getExtras();
		// A missing recordId gives -1 and selects new-entry mode.
		recordId_ = extras.getInt("recordId", -1);
		if (recordId_ == -1) {
			pkTrnExhibitor_ = extras.getInt("pkTrnExhibitor");
			show(extras.getString("scheduleTitle"), extras.getString("scheduleLocation"), extras.getInt("nitteiId"), "10:00", "10:30");
		} else {
			cursor = db.rawQuery("SELECT fk_trn_exhibitor, event_id, title, location, fk_mst_nittei, schedule_start, schedule_end "
					+ "FROM trn_personal_schedule WHERE pk_trn_personal_schedule = ?", new String[]{String.valueOf(recordId_)});
			cursor.moveToFirst();
			pkTrnExhibitor_ = cursor.getInt(0);
			eventId_ = cursor.getLong(1);
			show(cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getString(5), cursor.getString(6));
			cursor.close();
		}
		db.close();

		Button save = (Button) findViewById(R.id.save);
		save.setText(ResourceConverter.convertId(R.string.ja_save));
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
				finish();
			}
		});
	}

	/**
	 * indexOf returns -1 for an unknown day id, which Math.max turns into the first day.
	 */
	private void show(String title, String location, int nitteiId, String start, String end) {
		((EditText) findViewById(R.id.scheduleTitle)).setText(title);
		((EditText) findViewById(R.id.scheduleLocation)).setText(location);
		((Spinner) findViewById(R.id.nittei)).setSelection(Math.max(0, nitteiIds_.indexOf(nitteiId)));
		((EditText) findViewById(R.id.startTime)).setText(start);
		((EditText) findViewById(R.id.endTime)).setText(end);
	}

	private String getInput(int id) {
		return ((EditText) findViewById(id)).getText().toString();
	}

	private void save() {
		// The position indexes the parallel lists, e.g. position 1 takes the second mst_nittei
		// row's id and date.
		int day = ((Spinner) findViewById(R.id.nittei)).getSelectedItemPosition();
		MyCalendarEvent event = new MyCalendarEvent();
		event.title_ = getInput(R.id.scheduleTitle);
		event.eventLocation_ = getInput(R.id.scheduleLocation);
		// The internal date plus the typed time must fit "yyyy/M/d H:mm"; input that does not
		// parse becomes the current time.
		event.dtstart_ = Common.stringToCalendar(kaisaibiNaibu_.get(day) + " " + getInput(R.id.startTime));
		event.dtend_ = Common.stringToCalendar(kaisaibiNaibu_.get(day) + " " + getInput(R.id.endTime));

		SQLiteDatabase db = new MySQLiteOpenHelper(getApplicationContext()).getWritableDatabase();
		StdCalendar calendar = new StdCalendar(this);
		// The old event is removed first, so editing leaves no duplicate in the calendar.
		if (eventId_ != -1) {
			calendar.delete(eventId_);
		}
		ContentValues values = new ContentValues();
		values.put("fk_trn_exhibitor", pkTrnExhibitor_);
		// insert runs for both new and edited entries, so event_id always holds the newest event.
		values.put("event_id", calendar.insert(db, event));
		values.put("title", event.title_);
		values.put("location", event.eventLocation_);
		values.put("fk_mst_nittei", nitteiIds_.get(day));
		values.put("schedule_start", getInput(R.id.startTime));
		values.put("schedule_end", getInput(R.id.endTime));
		if (recordId_ == -1) {
			db.insert("trn_personal_schedule", null, values);
			// updateBookmark toggles, so the isBookmarked check keeps it from removing a bookmark
			// that already exists.
			if (!BookmarkOther.isBookmarked(1, pkTrnExhibitor_, db)) {
				BookmarkOther.updateBookmark(1, pkTrnExhibitor_, db);
			}
		} else {
			// Edits leave the bookmark state untouched.
			db.update("trn_personal_schedule", values, "pk_trn_personal_schedule = ?", new String[]{String.valueOf(recordId_)});
		}
		db.close();
		// Raises the shared isRefresh flag so the bookmark list reloads.
		Common.setRefreshForBookmark(this);
	}
}

/*
 * Shows the session that is about to start, given a sessionId extra. One joined query reads the
 * name, sponsor, date, times and room to fill the labels. A button then opens SessionInfoActivity
 * for the same session and closes this screen.
 */
package jp.ralvinor.myschedule.cvit2014;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * アラームの通知から開く、まもなく始まるセッションの表示
 * @access public
 */
public class AlertShowActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any convertId call below, because those lookups depend on this static
		// language mode.
		ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());
		setContentView(R.layout.alert_show);
		((TextView) findViewById(R.id.TextView01)).setText(ResourceConverter.convertId(R.string.ja_ItWillBeStartSessionAfterTenMinutes));

		// Defaults to 0 when the extra is absent; the query then finds no row and the labels keep
		// their layout text.
		final int sessionId = getIntent().getIntExtra("sessionId", 0);
		SQLiteDatabase db = new MySQLiteOpenHelper(getApplicationContext()).getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT session_name, kyosaisha_name, kaisaibi, start_time, end_time, kaijo_name FROM trn_session "
				+ "INNER JOIN mst_nittei ON fk_mst_nittei = pk_mst_nittei INNER JOIN mst_kaijo ON fk_mst_kaijo = pk_mst_kaijo "
				+ "WHERE pk_trn_session = ?", new String[]{String.valueOf(sessionId)});
		// The name gets the sponsor suffix and is then stripped of HTML. The date label is
		// kaisaibi followed by the start and end times in the "%s %s - %s" form.
		if (cursor.moveToFirst()) {
			((TextView) findViewById(R.id.sessionName)).setText(Common.toPlainText(Common.toSessionNameWithKyosai(getResources(), cursor.getString(0), cursor.getString(1))));
			((TextView) findViewById(R.id.sessionDate)).setText(String.format("%s %s - %s", cursor.getString(2), cursor.getString(3), cursor.getString(4)));
			((TextView) findViewById(R.id.sessionKaijo)).setText(cursor.getString(5));
		}
		cursor.close();
		// The database is closed right after the read; the click handler needs only sessionId,
		// captured as final.
		db.close();

		Button showSession = (Button) findViewById(R.id.showSession);
		showSession.setText(ResourceConverter.convertId(R.string.ja_showSession));
		showSession.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AlertShowActivity.this, SessionInfoActivity.class);
				// SessionInfoActivity receives the id as a string under "text", not as an int.
				intent.putExtra("text", String.valueOf(sessionId));
				startActivity(intent);
				// finish removes this screen, so Back from the session page does not return to the
				// alert.
				finish();
			}
		});
	}
}

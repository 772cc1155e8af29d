/*
 * Lets the user rate a session or presentation on a RatingBar and stores the value in
 * trn_evaluation, keyed by the "id" and "type" string extras. On open it loads any existing rating
 * for that key. Saving replaces the row and closes the screen.
 */
package jp.ralvinor.myschedule.cvit2014;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;
import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * セッション("type" 1)・演題("type" 2)の評価("id")
 * @access public
 */
public class EvaluateActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());
		setContentView(R.layout.evaluate);
		// The order matches the ? placeholders in both the query and the delete: id first, then
		// type.
		final String[] key = new String[]{getIntent().getStringExtra("id"), getIntent().getStringExtra("type")};
		((TextView) findViewById(R.id.TextView01)).setText(ResourceConverter.convertId(R.string.ja_evaluateTitle));

		final RatingBar rating = (RatingBar) findViewById(R.id.rating);
		// This read connection is closed before the user acts; save opens its own writable one.
		SQLiteDatabase db = new MySQLiteOpenHelper(getApplicationContext()).getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT evaluation FROM trn_evaluation WHERE pk_trn_evaluation = ? AND type = ?", key);
		if (cursor.moveToFirst()) {
			rating.setRating(cursor.getInt(0));
		}
		cursor.close();
		db.close();

		Button save = (Button) findViewById(R.id.save);
		save.setText(ResourceConverter.convertId(R.string.ja_save));
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SQLiteDatabase db = new MySQLiteOpenHelper(getApplicationContext()).getWritableDatabase();
				// Delete followed by insert works as an upsert, so a key has a single row after
				// each save.
				db.delete("trn_evaluation", "pk_trn_evaluation = ? AND type = ?", key);
				ContentValues values = new ContentValues();
				values.put("pk_trn_evaluation", key[0]);
				values.put("type", key[1]);
				values.put("status", 1);
				// The rating is truncated to int, e.g. 3.5 stars becomes 3.
				values.put("evaluation", (int) rating.getRating());
				db.insert("trn_evaluation", null, values);
				db.close();
				finish();
			}
		});
	}
}

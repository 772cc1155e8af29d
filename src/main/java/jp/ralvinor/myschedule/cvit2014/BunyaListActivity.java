/*
 * Shows the talks of one field, keyed by the "pkMstBunya" intent extra, as a column of date
 * headers, each with its talk count, that expand into rows of talks. onResume starts
 * kaisaibiThread_, which queries the dates off the UI thread and hands them to kaisaibiHandler_,
 * which rebuilds the headers. A header tap runs searchBunyas, whose worker fills bunyas_ and
 * signals bunyasHandler_ to add the rows to that header's group. The fields bunyaIdx_, isFirst_
 * and scrollY_ carry the open date and scroll offset across a row tap, so the next resume reopens
 * the same list at the same place. Font changes are queued in fonts_ and applied to the built
 * views in small batches by fontThread.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import jp.ralvinor.myschedule.cvit2014.util.FontCallbackInterface;
import jp.ralvinor.myschedule.cvit2014.util.FontUtil;
import jp.ralvinor.myschedule.cvit2014.util.PasswordChecker;
import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

/**
 * {@link BunyaListActivity} class
 */
public class BunyaListActivity extends Activity implements FontCallbackInterface {

	/**
	 * Key of the field. It is set from the intent in onCreate, stays 0 when there are no extras,
	 * and is bound into every query and bookmark call.
	 */
	private int pkMstBunya_ = 0;

	/**
	 * Stays true until a talk row is tapped. While it is false, rebuilding the headers reopens the
	 * list at bunyaIdx_ and restores scrollY_. A header tap sets it back to true.
	 */
	private boolean isFirst_ = true;

	/**
	 * Scroll offset of bunyaScroll, saved when a row is tapped and reapplied after rows are added,
	 * only while isFirst_ is false.
	 */
	private int scrollY_ = 0;

	/**
	 * Where fontThread resumes: the group index in bunyaContent and the row index within that
	 * group's list, so a pass split over several posts continues where it stopped.
	 */
	private int contentPosition_ = 0, bunyaPosition_ = 0;

	/**
	 * Index of the selected header. It is the same as its position in bunyaKaisaibi_ and its child
	 * index in bunyaContent, and it is 0 before any tap.
	 */
	private int bunyaIdx_;

	/**
	 * Pending font sizes. The head is the size being applied, and each finished pass polls one.
	 */
	private Queue<Integer> fonts_ = new LinkedList<Integer>();

	/**
	 * Used both as the delay in milliseconds before each pass and as the batch limit, so one pass
	 * handles 11 rows before rescheduling.
	 */
	private final static int MODIFY_FONT_INTERVAL = 10;

	/**
	 * Runs on the handler's thread and sets the head size of fonts_ on each group title and each
	 * row's text views. It expects each group to hold a header at child 0 with the title at its
	 * child 1, and the row list at child 1.
	 */
	private Runnable fontThread = new Runnable() {
		@Override
		public void run() {
			LinearLayout bunyaContent = (LinearLayout) findViewById(R.id.bunyaContent);
			int contentCount, bunyaCount;
			LinearLayout bunyaGroup, bunyaList, bunyaHeader, shozoku;
			LinearLayout data;
			LinearLayout rowData;
			TextView bunyaTitle;
			TextView name;
			TextView chosha, shozokuName, timeAndKaijo;
			int count = 0;

			contentCount = bunyaContent.getChildCount();
			for (int i = contentPosition_; i < contentCount; i++) {
				contentPosition_ = i;
				bunyaGroup = (LinearLayout) ((LinearLayout) findViewById(
						R.id.bunyaContent)).getChildAt(i);
				bunyaHeader = (LinearLayout) bunyaGroup.getChildAt(0);
				bunyaTitle = (TextView) bunyaHeader.getChildAt(1);
				bunyaTitle.setTextSize(fonts_.peek());
				bunyaList = (LinearLayout) bunyaGroup.getChildAt(1);
				bunyaCount = bunyaList.getChildCount();
				for (int j = bunyaPosition_; j < bunyaCount; j++) {
					bunyaPosition_ = j;
					data = (LinearLayout) bunyaList.getChildAt(j);
					// Only a child whose class is exactly TextView takes the else branch. Any
					// other child is walked as a table whose first row's child 1 holds name,
					// presenter, affiliation layout and time text.
					if (!TextView.class.getName().equals(data.getChildAt(0).getClass().getName())) {
						rowData = (LinearLayout) ((TableRow) ((TableLayout) data.getChildAt(0)).getChildAt(0)).getChildAt(1);
						name = (TextView) rowData.getChildAt(0);
						name.setTextSize(fonts_.peek());
						chosha = (TextView) rowData.getChildAt(1);
						chosha.setTextSize(fonts_.peek());
						shozoku = (LinearLayout) rowData.getChildAt(2);
						for (int k = 0; k < shozoku.getChildCount(); k++) {
							shozokuName = (TextView) shozoku.getChildAt(k);
							shozokuName.setTextSize(fonts_.peek());
						}
						timeAndKaijo = (TextView) rowData.getChildAt(3);
						timeAndKaijo.setTextSize(fonts_.peek());
					} else {
						((TextView) data.getChildAt(0))
							.setTextSize(fonts_.peek());
					}
					// Cursors advance before the batch check so the next pass starts at the
					// following row. Example: in a group of 3 rows, after row 2 the cursor moves
					// to row 0 of the next group.
					if (bunyaPosition_ == bunyaList.getChildCount() - 1){
						bunyaPosition_ = 0;
						contentPosition_ = contentPosition_ + 1;
					} else {
						bunyaPosition_ = bunyaPosition_ + 1;
					}
					// count rises once per row. On the 11th row it reaches 11, which is greater
					// than 10, so a new pass is posted 10 ms later and this one returns.
					if (++count > MODIFY_FONT_INTERVAL) {
						modifyFont();
						return;
					}
				}
			}
			// A full pass is done, so the cursors reset and the applied size is dropped. A size
			// queued during the pass starts its own pass only here, because doToModifyFont starts
			// one only when the queue was empty.
			contentPosition_ = 0;
			bunyaPosition_ = 0;
			fonts_.poll();
			if (fonts_.size() > 0) {
				modifyFont();
			}
		}
	};

	/**
	 * Static, so it is shared across instances. searchBunyas shows it and bunyasHandler_ dismisses
	 * it.
	 */
	private static ProgressDialog progressDialog_ = null;

	/**
	 * One item per date, in header order. It is replaced whole on the UI thread, and bunyasThread_
	 * reads entry bunyaIdx_ for the date key.
	 */
	private List<ListItem> bunyaKaisaibi_;

	/**
	 * Worker-thread query that counts this field's talks per date, grouped and ordered by date
	 * key. Each row fills only the date key, date text and count of a ListItem.
	 */
	private Runnable kaisaibiThread_ = new Runnable() {
		@Override
		public void run() {
			// DBオープン
			MySQLiteOpenHelper helper = new MySQLiteOpenHelper(
					getApplicationContext());
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = null;

			// Filled here and handed to the UI thread whole, so a header tapped meanwhile still
			// reads the previous list.
			List<ListItem> bunyaKaisaibi = new ArrayList<ListItem>();
			try {
				cursor = db
						.rawQuery(
								"SELECT mst_nittei.pk_mst_nittei, mst_nittei.kaisaibi, COUNT(*) AS cnt "
										+ "FROM trn_endai INNER JOIN vw_session ON trn_endai.fk_trn_session = vw_session.pk_trn_session "
										+ "INNER JOIN mst_nittei ON vw_session.fk_mst_nittei = mst_nittei.pk_mst_nittei "
										+ "WHERE trn_endai.fk_mst_bunya = ? "
										+ "GROUP BY mst_nittei.pk_mst_nittei, mst_nittei.kaisaibi "
										+ "ORDER BY vw_session.fk_mst_nittei",
								new String[] { Integer.toString(pkMstBunya_) });
				while (cursor.moveToNext()) {
					bunyaKaisaibi.add(new ListItem(0, null, null, cursor
							.getInt(0), cursor.getString(1), cursor.getInt(2),
							null, null, null));
				}
				cursor.moveToFirst();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
			// The list travels as msg.obj, so bunyaKaisaibi_ changes only on the handler's thread.
			kaisaibiHandler_.sendMessage(kaisaibiHandler_.obtainMessage(0, bunyaKaisaibi));
		}
	};

	/**
	 * Created while the activity is constructed, so it runs on the main thread. It clears
	 * bunyaContent and inflates one group per date.
	 */
	private Handler kaisaibiHandler_ = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			bunyaKaisaibi_ = (List<ListItem>) msg.obj;
			Bitmap arrowBitmap1 = getArrowBitmap1();
			Bitmap arrowBitmap2 = getArrowBitmap2();

			View view = null;
			LinearLayout group = null;
			ImageView kaniArrow = null;
			TextView kaniTitle = null;
			LinearLayout bunyaContent = (LinearLayout) findViewById(R.id.bunyaContent);
			// Removing the old groups drops loaded rows, so each resume starts with all lists
			// empty unless isFirst_ is false.
			bunyaContent.removeAllViews();

			// INFLATE
			LayoutInflater inflater_ = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (int i = 0; i < bunyaKaisaibi_.size(); i++) {
				view = inflater_.inflate(R.layout.bunya_list_group, null);

				LinearLayout header = (LinearLayout) view
						.findViewById(R.id.bunyaHeader);
				// The index stored here is read back on click to set bunyaIdx_.
				header.setTag(new Integer(i));

				kaniArrow = (ImageView) view.findViewById(R.id.bunyaArrow);
				// The second arrow is set only on the header matching bunyaIdx_, and only when
				// returning from a row tap. Otherwise every header gets the first arrow.
				if (isFirst_ || bunyaIdx_ != i) {
					kaniArrow.setImageBitmap(arrowBitmap1);

				} else {
					kaniArrow.setImageBitmap(arrowBitmap2);
				}

				// 折り返ししないようにする
				kaniTitle = (TextView) view.findViewById(R.id.bunyaTitle);
				// The date text followed by the count in full-width parentheses; a count of 12
				// appends "（12）".
				kaniTitle.setText(bunyaKaisaibi_.get(i).getKaisaibi() + "（"
						+ bunyaKaisaibi_.get(i).getCount() + "）");
				kaniTitle.setSingleLine();
				kaniTitle.setEllipsize(TextUtils.TruncateAt.END);

				// clearBunyasArrows and getCurrentBunyaList still use the old bunyaIdx_ here. A
				// different header, or an empty current list, clears the old rows and loads the
				// tapped date. Tapping the open header only clears its rows.
				header.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 矢印を取得
						ImageView kaniArrow = (ImageView) ((LinearLayout) v)
								.getChildAt(0);

						clearBunyasArrows();

						if (bunyaIdx_ != (Integer) v.getTag()
								|| getCurrentBunyaList().getChildCount() <= 0) {
							removeCurrentBunyaList();
							kaniArrow.setImageBitmap(arrowBitmap2);
							bunyaIdx_ = (Integer) v.getTag();
							// Reset so the freshly loaded list is not scrolled to an old offset.
							isFirst_ = true;
							searchBunyas();
						} else {
							removeCurrentBunyaList();
						}
					}
				});

				// Only the bunyaGroup subview is added, giving the header-at-0, list-at-1 shape
				// that getCurrentBunyasGroup's callers and fontThread index into.
				group = (LinearLayout) view.findViewById(R.id.bunyaGroup);
				bunyaContent.addView(group);
			}

			// When returning after a row tap, the same date's talks are reloaded.
			if (!isFirst_) {
				searchBunyas();
			}
		}
	};

	/**
	 * Talks of the selected date. The worker assigns a new list, and bunyasHandler_ reads it after
	 * the message arrives.
	 */
	private List<ListItem> bunyas_;

	/**
	 * The LEFT JOIN keeps only presenter display_order 1, so a talk with no presenter still
	 * appears, with null name and affiliation list. Rows are ordered by start time, hall, then
	 * talk key.
	 */
	private Runnable bunyasThread_ = new Runnable() {
		@Override
		public void run() {
			// DBオープン
			MySQLiteOpenHelper helper = new MySQLiteOpenHelper(
					getApplicationContext());
			SQLiteDatabase mDB = null;
			Cursor cursor = null;

			bunyas_ = new ArrayList<ListItem>();
			try {
				mDB = helper.getReadableDatabase();
				cursor = mDB
						.rawQuery(
								"SELECT trn_endai.pk_trn_endai, trn_endai.endai_name, trn_chosha.chosha_name, "
										+ "vw_session.start_time, vw_session.end_time, mst_kaijo.kaijo_name, trn_chosha.shozoku_list "
										+ "FROM trn_endai "
										+ "INNER JOIN vw_session ON trn_endai.fk_trn_session = vw_session.pk_trn_session "
										+ "INNER JOIN mst_kaijo ON vw_session.fk_mst_kaijo = mst_kaijo.pk_mst_kaijo "
										+ "LEFT OUTER JOIN trn_chosha ON trn_endai.pk_trn_endai = trn_chosha.fk_trn_endai AND trn_chosha.display_order = 1 "
										+ "WHERE trn_endai.fk_mst_bunya = ? "
										+ "AND vw_session.fk_mst_nittei = ? "
										+ "ORDER BY vw_session.start_time, vw_session.fk_mst_kaijo, trn_endai.pk_trn_endai",
								new String[] {
										Integer.toString(pkMstBunya_),
										Integer.toString(bunyaKaisaibi_.get(
												bunyaIdx_).getPkMstNittei()) });
				while (cursor.moveToNext()) {
					// Removes one leading zero from each time. For example "09:30" and "10:00"
					// give "9:30 - 10:00", and "00:15" becomes "0:15".
					String time = cursor.getString(3).replaceAll("^0", "")
							+ " - "
							+ cursor.getString(4).replaceAll("^0", "");
					// A null or empty name stays "", which makes the adapter hide the presenter
					// view.
					String choshaName = "";
					if (cursor.getString(2) != null
							&& !"".equals(cursor.getString(2))) {
						choshaName = Common.toDisplayName(cursor.getString(2));
					}
					bunyas_.add(new ListItem(cursor.getInt(0), cursor
							.getString(1), choshaName, 0, null, 0, time, cursor
							.getString(5), cursor.getString(6)));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (mDB != null) {
					mDB.close();
				}
			}
			// The message is empty because the data travels through bunyas_.
			bunyasHandler_.sendMessage(new Message());
		}
	};

	private Handler bunyasHandler_ = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Rows are added straight into the selected group's LinearLayout by calling the
			// adapter's getView for each item.
			LinearLayout bunyaList = getCurrentBunyaList();
			BunyaAdapter bunyaAdapter = new BunyaAdapter(
					getApplicationContext(), bunyas_);
			// 演題を設定
			for (int i = 0; i < bunyas_.size(); i++) {
				View view = bunyaAdapter.getView(i, null, bunyaList);
				bunyaList.addView(view);
			}
			if (!isFirst_) {
				// スクロール位置の設定
				findViewById(R.id.bunyaScroll).post(new Runnable() {
					public void run() {
						findViewById(R.id.bunyaScroll).scrollTo(0, scrollY_);
					}
				});
			}
			// Closes the dialog opened in searchBunyas once the rows are shown.
			progressDialog_.dismiss();
		}
	};

	/*
	 * (非 Javadoc)
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bunya_list_view);
		// Sets the static language mode from preferences before the convertId lookups this
		// activity makes.
		ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());

		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			pkMstBunya_ = extras.getInt("pkMstBunya");
		}

		TextView heading = (TextView) findViewById(R.id.TextTitle);
		// getBunyaName queries synchronously on the main thread.
		heading.setText(getBunyaName());
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		new FontUtil(this, (ImageView) this.findViewById(R.id.small),
				(ImageView) this.findViewById(R.id.large)).setFontSize(0);

		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(this);
		SQLiteDatabase db = helper.getReadableDatabase();
		ImageView bookmark = (ImageView) findViewById(R.id.bookmark);

		// The bookmark image reflects the stored state on each resume.
		if (BookmarkOther.isBookmarked(3, pkMstBunya_, db)) {
			bookmark.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on));
		} else {
			bookmark.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));
		}
		db.close();

		// Shows the tap image on press and the normal image on any other action. Returning false
		// lets the click listener still fire.
		bookmark.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MySQLiteOpenHelper helper = new MySQLiteOpenHelper(
						BunyaListActivity.this);
				SQLiteDatabase db = helper.getReadableDatabase();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (BookmarkOther.isBookmarked(3, pkMstBunya_, db)) {
						((ImageView) v)
								.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on_tap));
					} else {
						((ImageView) v).setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off_tap));
					}
					break;
				default:
					if (BookmarkOther.isBookmarked(3, pkMstBunya_, db)) {
						((ImageView) v).setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on));
					} else {
						((ImageView) v).setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));
					}
					break;
				}
				db.close();
				return false;
			}
		});
		// The image is set to the opposite of the state read before updateBookmark toggles it, so
		// it shows the new state.
		bookmark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MySQLiteOpenHelper helper = new MySQLiteOpenHelper(BunyaListActivity.this);
				SQLiteDatabase db = helper.getReadableDatabase();
				if (BookmarkOther.isBookmarked(3, pkMstBunya_, db)) {
					((ImageView) v).setImageResource(ResourceConverter
							.convertId(R.drawable.btn_bookmark_off));
				} else {
					((ImageView) v).setImageResource(ResourceConverter
							.convertId(R.drawable.btn_bookmark_on));
				}
				BookmarkOther.updateBookmark(3, pkMstBunya_, db);
				Common.setRefreshForBookmark(BunyaListActivity.this);
				db.close();
			}
		});

		// Dates are reloaded on every resume.
		searchKaisaibi();
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Inside a TabActivity, Back hides the tab bar and shows tab 0 instead of finishing. Other
		// keys go on to the default handling.
		if (this.getParent() != null) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				TabHost tab = ((TabActivity) this.getParent()).getTabHost();
				tab.getTabWidget().setVisibility(View.GONE);
				tab.setCurrentTab(0);
			}
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
		}

		// Back is consumed in both branches; other keys go to the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public void doToModifyFont() {
		// The current preference size is queued, and a pass starts only when it is the sole entry,
		// so two chains never share the cursor fields.
		fonts_.offer(MyFontSize.getFontSize(getApplicationContext()));
		if (fonts_.size() == 1) {
			modifyFont();
		}
	}

	private void modifyFont() {
		// The Handler is bound to the calling thread's looper, and fontThread runs there after 10
		// ms.
		new Handler().postDelayed(fontThread, MODIFY_FONT_INTERVAL);
	}

	/**
	 * 分野名を取得します。
	 *
	 * @return 分野名
	 */
	private String getBunyaName() {
		// DBオープン
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(
				getApplicationContext());
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;

		try {
			cursor = db
					.rawQuery("SELECT bunya_name FROM mst_bunya "
							+ "WHERE pk_mst_bunya = ?",
							new String[] { Integer.toString(pkMstBunya_) });
			// Reads the first row's name. The value is taken before finally closes the cursor and
			// database.
			cursor.moveToFirst();
			return cursor.getString(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 日程を検索します。
	 */
	private void searchKaisaibi() {
		// 日程取得
		new Thread(kaisaibiThread_).start();
	}

	/**
	 * プログレスダイアログを表示します。
	 */
	private void showProgressDialog() {
		// A dialog that is already showing is reused instead of a second one being opened.
		if (progressDialog_ == null || !progressDialog_.isShowing()) {
			// プログレスダイアログ表示
			progressDialog_ = new ProgressDialog(BunyaListActivity.this);
			progressDialog_
					.setTitle(getString(ResourceConverter
							.convertId(R.string.ja_preparing)));
			progressDialog_
					.setMessage(getString(ResourceConverter
							.convertId(R.string.ja_pleaseWait)));
			progressDialog_.setCancelable(false);
			progressDialog_.setIndeterminate(false);
			progressDialog_
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog_.show();
		}
	}

	/**
	 * 現在の分野を取得します。
	 *
	 * @return 分野レイアウト
	 */
	private LinearLayout getCurrentBunyasGroup() {
		// 選択された分野
		LinearLayout bunyasContent = (LinearLayout) findViewById(R.id.bunyaContent);
		// The group at bunyaIdx_ holds the header at child 0 and the talk list at child 1.
		return (LinearLayout) bunyasContent.getChildAt(bunyaIdx_);
	}

	/**
	 * 現在の分野のヘッダを取得します。
	 *
	 * @return 分野ヘッダ
	 */
	private LinearLayout getCurrentBunyasHeader() {
		return (LinearLayout) getCurrentBunyasGroup().getChildAt(0);
	}

	/**
	 * 現在の演題一覧を取得します。
	 *
	 * @return 演題一覧
	 */
	private LinearLayout getCurrentBunyaList() {
		return (LinearLayout) getCurrentBunyasGroup().getChildAt(1);
	}

	/**
	 * 現在の演題一覧を削除します。
	 */
	private void removeCurrentBunyaList() {
		// 選択された演題一覧
		LinearLayout bunyasList = getCurrentBunyaList();
		bunyasList.removeAllViews();
	}

	/**
	 * 現在の分野の矢印を初期状態に戻します。
	 */
	private void clearBunyasArrows() {
		ImageView kaniArrow = (ImageView) getCurrentBunyasHeader()
				.getChildAt(0);
		// Puts the first arrow back on the currently selected header.
		kaniArrow.setImageBitmap(getArrowBitmap1());
	}

	/**
	 * 演題を検索します。
	 */
	private void searchBunyas() {
		// 演題の情報
		showProgressDialog();
		// The dialog is shown on the UI thread before the worker starts.
		new Thread(bunyasThread_).start();
	}

	private Bitmap getArrowBitmap1() {
		// Each call decodes a new bitmap from the image directory.
		return BitmapFactory.decodeFile(new File(MyResources.getImgPath(this), "arrow01.png").getPath());
	}

	private Bitmap getArrowBitmap2() {
		return BitmapFactory.decodeFile(new File(MyResources.getImgPath(this), "arrow02.png").getPath());
	}

	/**
	 * (非 Javadoc)
	 * <p>
	 * リストアイテム。
	 *
	 */
	private class ListItem {
		/**
		 * Holds both kinds of row: date items fill the date key, date text and count, while talk
		 * items fill the rest. The constructor overwrites every default, so null arguments stay
		 * null.
		 */
		private int pkTrnEndai_ = 0;
		private String endaiName_ = "";
		private String choshaName_ = "";

		private int pkMstNittei_ = 0;
		private String kaisaibi_ = "";
		private int count_ = 0;

		private String time_ = "";
		private String kaijoName_ = "";

		private String shozokuList_ = "";

		/**
		 * @param pkTrnEndai
		 * @param endaiName
		 * @param choshaName
		 * @param pkMstNittei
		 * @param kaisaibi
		 * @param count
		 * @param time
		 * @param kaijoName
		 * @param shozokuList
		 */
		public ListItem(int pkTrnEndai, String endaiName, String choshaName,
				int pkMstNittei, String kaisaibi, int count, String time,
				String kaijoName, String shozokuList) {
			pkTrnEndai_ = pkTrnEndai;
			endaiName_ = endaiName;
			choshaName_ = choshaName;
			pkMstNittei_ = pkMstNittei;
			kaisaibi_ = kaisaibi;
			count_ = count;
			time_ = time;
			kaijoName_ = kaijoName;
			shozokuList_ = shozokuList;
		}

		public int getPkTrnEndai() {
			return pkTrnEndai_;
		}

		public String getEndaiName() {
			return endaiName_;
		}

		public String getChoshaName() {
			return choshaName_;
		}

		public int getPkMstNittei() {
			return pkMstNittei_;
		}

		public String getKaisaibi() {
			return kaisaibi_;
		}

		public int getCount() {
			return count_;
		}

		public String getTime() {
			return time_;
		}

		public String getKaijoName() {
			return kaijoName_;
		}

		public String getShozokuList() {
			return shozokuList_;
		}
	}

	/**
	 * BunyaAdapter class
	 *
	 */
	private class BunyaAdapter extends ArrayAdapter<ListItem> {
		/**
		 * Used only for its getView, which bunyasHandler_ calls directly.
		 */
		protected List<ListItem> items_;
		protected LayoutInflater inflater_;

		public BunyaAdapter(Context context, List<ListItem> items) {
			super(context, R.layout.bunya_list_row, items);
			items_ = items;
			inflater_ = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final ListItem item = (ListItem) items_.get(position);
			// A new row is always inflated, and the passed view is ignored.
			view = inflater_.inflate(R.layout.bunya_list_row, null);

			// パスワードチェック
			TableLayout table = (TableLayout) view.findViewById(R.id.table);
			table.setClickable(true);
			table.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Recorded before the password dialog so the next resume reopens this date at
					// this scroll offset.
					isFirst_ = false;

					scrollY_ = findViewById(R.id.bunyaScroll).getScrollY();

					// パスワードチェック
					PasswordChecker pChecker = new PasswordChecker(
							BunyaListActivity.this,
							Integer.toString(item.getPkTrnEndai()), null,
							(LinearLayout) findViewById(R.id.bunyaContent));
					pChecker.showPasswordCheckDialog();
				}
			});

			TextView name = (TextView) view.findViewById(R.id.name);
			if (item.getEndaiName() == null || "".equals(item.getEndaiName())) {
				// A missing title shows a full-width dash.
				name.setText("－");
			} else {
				name.setText(Common.toPlainText(item.getEndaiName()));
			}
			name.setTextSize(MyFontSize
					.getFontSize(getApplicationContext()));

			TextView chosha = (TextView) view.findViewById(R.id.chosha);
			// The presenter is hidden when the name is null, empty, an ASCII dash or a full-width
			// dash.
			if (item.getChoshaName() == null || "".equals(item.getChoshaName())
					|| "-".equals(item.getChoshaName())
					|| "－".equals(item.getChoshaName())) {
				chosha.setVisibility(View.GONE);
			} else {
				chosha.setText(item.getChoshaName());
				chosha.setTextSize(MyFontSize
						.getFontSize(getApplicationContext()));
				chosha.setVisibility(View.VISIBLE);
			}

			LinearLayout shozoku = (LinearLayout) view.findViewById(R.id.shozoku);
			shozoku.removeAllViews();
			TextView tv = null;
			// One black TextView is added per affiliation name, in query order.
			for (String shozokuName : getShozokuNameList(item.getPkTrnEndai(), item.getShozokuList())) {
				tv = new TextView(BunyaListActivity.this);
				tv.setTextColor(Color.BLACK);
				tv.setText(shozokuName);
				tv.setTextSize(MyFontSize
						.getFontSize(getApplicationContext()));
				shozoku.addView(tv);
			}

			// Builds text such as "9:30 - 10:00 / " followed by the hall name.
			StringBuffer timeAndKaijoBfr = new StringBuffer();
			timeAndKaijoBfr.append(item.getTime());
			timeAndKaijoBfr.append(" / ");
			timeAndKaijoBfr.append(item.getKaijoName());

			TextView timeAndKaijo = (TextView) view.findViewById(R.id.timeAndKaijo);
			timeAndKaijo.setText(timeAndKaijoBfr.toString());
			timeAndKaijo.setTextSize(MyFontSize
					.getFontSize(getApplicationContext()));

			ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
			// The row arrow is loaded from the image directory for each row.
			Drawable d = Common.getToReduceDrawable((new File(MyResources.getImgPath(BunyaListActivity.this), "arrow03.png")).getPath());
			arrow.setImageDrawable(d);

			return view;
		}

		/**
		 * 所属リストを取得します。
		 *
		 * @param pkTrnEndai 演題PK
		 * @param shozokuList 所属リスト
		 * @return 所属名リスト
		 */
		private List<String> getShozokuNameList(int pkTrnEndai, String shozokuList) {
			List<String> shozokuNameList = new ArrayList<String>();
			// A null or blank list returns an empty list without opening the database.
			if (shozokuList == null || "".equals(shozokuList.trim())) {
				return shozokuNameList;
			}

			MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = null;
			try {
				// The list text is placed verbatim inside IN (...), so it must already be SQL list
				// syntax such as 1,2. Only the talk key is bound as a parameter.
				cursor = db.rawQuery(
						String.format(
							"SELECT shozoku_name FROM trn_chosha_shozoku "
						  + "WHERE fk_trn_endai = ? "
						  + "AND display_order IN (%s)",
						  shozokuList), new String[] {Integer.toString(pkTrnEndai)});
				while (cursor.moveToNext()) {
					shozokuNameList.add(cursor.getString(0));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
			return shozokuNameList;
		}
	}
}

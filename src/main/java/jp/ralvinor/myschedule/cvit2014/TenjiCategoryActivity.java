/*
 * Shows exhibitor categories with a count of exhibitors in each, either over all exhibitors or
 * only over bookmarked ones, and hands the chosen category back to the caller as an activity
 * result. onCreate reads the starting filter mode from the launching intent and builds an adapter
 * over the shared list objects_. onResume and the bookmark toggle both call loadData, which
 * refills objects_ in place from the query built by getSql, and then tell the adapter to redraw.
 * Tapping a row sets the result to the category id plus the current filter mode and finishes the
 * activity.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

/**
 * 出展カテゴリ一覧。
 *
 */
public class TenjiCategoryActivity extends ListActivity {
	/**
	 * Filter mode, set from the launching intent and flipped by the bookmark button. It is read by
	 * getSql and sent back with the chosen category.
	 */
	private boolean bookmarkOnly_ = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tenji_category);
		// 言語リソース変換準備
		ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());

		((TextView) findViewById(R.id.TextView01)).setText(getString(ResourceConverter.convertId(R.string.ja_shuttenKigyo)));
		((TextView) findViewById(android.R.id.empty)).setText(getString(ResourceConverter.convertId(R.string.ja_noBookmark)));

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // getBoolean yields false when the key is absent, so the default is the unfiltered list.
        bookmarkOnly_ = bundle.getBoolean("bookmarkOnly");

        // ブックマークボタン
		bookmarkBtn_ = (ImageView) findViewById(R.id.bookmarkBtn);
		bookmarkBtn_.setClickable(true);
		if (bookmarkOnly_) {
			bookmarkBtn_.setImageResource(ResourceConverter.convertId(R.drawable.bookmark_tenji_on));
		} else {
			bookmarkBtn_.setImageResource(ResourceConverter.convertId(R.drawable.bookmark_tenji_off));
		}
		// Only swaps the image for pressed feedback: ACTION_DOWN shows the tap image and every
		// other action restores the normal one. Returning false leaves the event unconsumed so the
		// click listener still runs.
		bookmarkBtn_.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (bookmarkOnly_) {
						bookmarkBtn_.setImageResource(ResourceConverter.convertId(R.drawable.bookmark_tenji_on_tap));
					} else {
						bookmarkBtn_.setImageResource(ResourceConverter.convertId(R.drawable.bookmark_tenji_off_tap));
					}
					break;
				default:
					if (bookmarkOnly_) {
						bookmarkBtn_.setImageResource(ResourceConverter.convertId(R.drawable.bookmark_tenji_on));
					} else {
						bookmarkBtn_.setImageResource(ResourceConverter.convertId(R.drawable.bookmark_tenji_off));
					}
					break;
				}
				return false;
			}
		});
		bookmarkBtn_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The image and the flag are flipped together so the button always shows the mode
				// the next query will use.
				if (bookmarkOnly_) {
					bookmarkBtn_.setImageResource(ResourceConverter.convertId(R.drawable.bookmark_tenji_off));
					bookmarkOnly_ = false;
				} else {
					bookmarkBtn_.setImageResource(ResourceConverter.convertId(R.drawable.bookmark_tenji_on));
					bookmarkOnly_ = true;
				}
				// リスト再読み込み
				loadData();
				// Needed because loadData mutates the very list the adapter wraps, and the adapter
				// is not told of that change otherwise.
				customAdapater_.notifyDataSetChanged();
			}
		});

		// The adapter holds this same list object, so loadData must clear and refill it rather
		// than assign a new list.
		objects_ = new ArrayList<Category>();
		customAdapater_ = new CustomAdapter(this, 0, objects_);
		getListView().setAdapter(customAdapater_);
    }

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume keeps counts current after bookmarks change on other screens.
		loadData();
		customAdapater_.notifyDataSetChanged();
	}

	private List<Category> objects_;
	private ImageView bookmarkBtn_;

	/**
	 * Column indexes 0, 1 and 2 must match the id, name and count order of the SELECT in getSql. A
	 * fresh helper is opened on each call and the database is closed in finally even if the query
	 * throws.
	 */
	private void loadData() {
		objects_.clear();

		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = mDB.rawQuery(getSql(), null);
			while (cursor.moveToNext()) {
				objects_.add(new Category(cursor.getInt(0), cursor.getString(1), cursor.getInt(2)));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			if (mDB != null) {
				mDB.close();
			}
		}
	}

	/**
	 * Builds the category query. Both joins are INNER, so a category with no matching exhibitor is
	 * dropped instead of shown with 0. Example: a category with 3 exhibitors, 1 of them
	 * bookmarked, shows 3 normally and 1 in bookmark mode. A category with none bookmarked
	 * vanishes in bookmark mode, and if all vanish the list's empty text is shown.
	 */
	private String getSql() {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		sql.append("mst_exhibitor_category.pk_mst_exhibitor_category");
		sql.append(", mst_exhibitor_category.category_name");
		sql.append(", COUNT (result_exhibitor.pk_trn_exhibitor) ");
		sql.append("FROM ");
		sql.append("mst_exhibitor_category ");
		sql.append("INNER JOIN ");
		sql.append("trn_exhibitor_category ");
		sql.append("ON ");
		sql.append("mst_exhibitor_category.pk_mst_exhibitor_category = trn_exhibitor_category.fk_mst_exhibitor_category ");
		sql.append("INNER JOIN ");  // ブックマーク抽出時に使用
		sql.append("(SELECT pk_trn_exhibitor FROM trn_exhibitor");
		// Only bookmark rows of type 1 are matched here.
		if (bookmarkOnly_) {
			sql.append(" INNER JOIN trn_bookmark_other ON trn_exhibitor.pk_trn_exhibitor = trn_bookmark_other.id WHERE 1 AND trn_bookmark_other.type = 1");
		}
		sql.append(") AS result_exhibitor ");
		sql.append("ON ");
		sql.append("trn_exhibitor_category.fk_trn_exhibitor = result_exhibitor.pk_trn_exhibitor ");
		sql.append("GROUP BY ");
		sql.append("mst_exhibitor_category.pk_mst_exhibitor_category, ");
		sql.append("mst_exhibitor_category.category_name ");
		sql.append("ORDER BY ");
		sql.append("mst_exhibitor_category.display_order");
		return sql.toString();
	}

	private CustomAdapter customAdapater_;
	/**
	 * Builds each row in code inside the inflated LinearLayout: a name, a count and an arrow
	 * image.
	 */
	class CustomAdapter extends ArrayAdapter<Category> {
		private LayoutInflater layoutInflater_;

		private CustomAdapter(Context context, int textViewResourceId, List<Category> objects) {
			super(context, textViewResourceId, objects);
			layoutInflater_ = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Category category = getItem(position);

			//初回のみインフレートする。
			if (convertView == null) {
				// A recycled row still holds the previous row's three children. Clearing them
				// stops the views below from piling up on reuse.
				convertView = layoutInflater_.inflate(R.layout.tenji_category_row, null);
			}else{
				// レイアウト再活用時はviewをクリアする
				((LinearLayout)convertView).removeAllViews();
			}
			((LinearLayout)convertView).setTag(Integer.valueOf(category.getId()));
			((LinearLayout)convertView).setGravity(Gravity.CENTER_VERTICAL);
			((LinearLayout)convertView).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// カテゴリ選択後、自身を終了
					Intent intent = new Intent();
					intent.putExtra("bookmarkOnly", bookmarkOnly_);
					intent.putExtra("category", (Integer)v.getTag());
					setResult(RESULT_OK, intent);
					finish();
				}
			});

			// カテゴリ名称
			TextView name = new TextView(getContext());
			name.setText(category.getName());
			name.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
			name.setTextColor(Color.BLACK);
			name.setSingleLine();
			name.setEllipsize(TextUtils.TruncateAt.END);
			// Weight 1 lets the name take the leftover width, pushing count and arrow to the right
			// edge. Long names are cut with an ellipsis on one line.
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			param.leftMargin = (int)Common.pixelToDip(5, getContext());
			name.setLayoutParams(param);

			// 件数表示
			TextView count = new TextView(getContext());
			count.setText(Integer.toString(category.getCount()));
			count.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
			count.setTextColor(Color.BLACK);
			param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			param.rightMargin = (int)Common.pixelToDip(10, getContext());
			count.setLayoutParams(param);

			// 矢印表示
			ImageView arrow = new ImageView(getContext());
			// The arrow bitmap is decoded from the image directory each time a row is bound.
			arrow.setImageBitmap(BitmapFactory.decodeFile(new File(MyResources.getImgPath(TenjiCategoryActivity.this), "arrow03.png").getPath()));
			param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			arrow.setLayoutParams(param);

			((LinearLayout)convertView).addView(name);
			((LinearLayout)convertView).addView(count);
			((LinearLayout)convertView).addView(arrow);
			return convertView;
		}
	}

	/**
	 * Holder for one query row: category id, name and exhibitor count.
	 */
	private class Category {
		int id = 0;
		String name = "";
		int count = 0;
		public Category(int id, String name, int count) {
			this.id = id;
			this.name = name;
			this.count = count;
		}

		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public int getCount() {
			return count;
		}
		public void setCount(int count) {
			this.count = count;
		}
	}
}

/*
 * Builds the rows of a facility list from SortData entries, which carry only a facility ID and a
 * distance. Each getView call reads that facility's name, address, phone and image URL from
 * trn_sisetu and fills a recycled lazy_row view. Remote images go through the shared ImageLoader.
 * Tapping the phone number dials it and raises the isTel_ flag, which the owning screen can read
 * and reset. Tapping the row opens ShisetuBookmarkActivity for that facility.
 */
package jp.ralvinor.myschedule.cvit2014;

import java.io.File;
import java.util.ArrayList;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fedorvlasov.lazylist.ImageLoader;

/**
 * 施設一覧のアダプタ(画像は ImageLoader で遅延読み込み)
 * @access public
 */
public class LazyAdapter extends BaseAdapter {

	public ImageLoader imageLoader;

	private Activity activity_;
	private ArrayList<SortData> data_;
	private boolean showDistance_;
	/** 電話発信中の場合true */
	private boolean isTel_ = false;

	public LazyAdapter(Activity activity, ArrayList<SortData> data, boolean locationAllowed, Location myPoint) {
		activity_ = activity;
		data_ = data;
		// Distances are shown only when location use is allowed and a current position was given;
		// the position itself is not kept.
		showDistance_ = locationAllowed && myPoint != null;
		imageLoader = new ImageLoader(activity.getApplicationContext());
	}

	public boolean isTel() {
		return isTel_;
	}

	public void setIsTel(boolean isTel) {
		isTel_ = isTel;
	}

	public int getCount() {
		return data_.size();
	}

	public Object getItem(int position) {
		return data_.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// A new row is inflated only when there is no view to recycle; every field below is
			// set on each call, so values left from a reused row are overwritten or hidden.
			view = LayoutInflater.from(activity_).inflate(R.layout.lazy_row, null);
		}
		final SortData item = data_.get(position);

		SQLiteDatabase db = new MySQLiteOpenHelper(activity_.getApplicationContext()).getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT sisetu_name, address, tel, image_url FROM trn_sisetu WHERE pk_trn_sisetu = ?",
				new String[]{String.valueOf(item.sisetuId_)});
		// Expects a trn_sisetu row for item.sisetuId_; the columns are read in the order of the
		// SELECT list.
		cursor.moveToFirst();
		((TextView) view.findViewById(R.id.title)).setText(Common.toPlainText(cursor.getString(0)));
		// For example a distance of 350 is shown as "350m"; with showDistance_ false the null text
		// hides the field.
		setText(view, R.id.textDistance, showDistance_ ? String.format("%dm", item.distance_) : null);
		setText(view, R.id.textAddress, cursor.getString(1));
		final String tel = cursor.getString(2);
		TextView textTel = setText(view, R.id.textTel, tel == null ? null : Common.getTelWithUnderLine(Common.getTelNo(tel)));
		textTel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Raised before dialing; isTel() reports it and setIsTel clears it, both left to
				// the owning screen.
				isTel_ = true;
				Common.doTel(activity_, Common.getTelNo(tel));
			}
		});
		ImageView image = (ImageView) view.findViewById(R.id.image);
		String imageUrl = cursor.getString(3);
		if (imageUrl != null && !imageUrl.equals("")) {
			imageLoader.DisplayImage(imageUrl, image);
		} else {
			// Without an image URL, the placeholder is read from the img folder that MyResources
			// fills from the bundled assets.
			image.setImageBitmap(BitmapFactory.decodeFile(new File(MyResources.getImgPath(activity_), "noimage_facilities_nearby.png").getPath()));
		}
		cursor.close();
		db.close();

		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity_, ShisetuBookmarkActivity.class);
				intent.putExtra("id", item.sisetuId_);
				activity_.startActivity(intent);
			}
		});
		return view;
	}

	/**
	 * 文字を設定する(空の場合は非表示)
	 */
	private static TextView setText(View view, int id, CharSequence text) {
		// Null or empty text hides the view (GONE) so the row collapses; the TextView is returned
		// so callers can attach listeners to it.
		TextView textView = (TextView) view.findViewById(id);
		textView.setText(text);
		textView.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
		return textView;
	}
}

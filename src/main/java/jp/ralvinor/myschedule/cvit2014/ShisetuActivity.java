/*
 * Shows a menu of area facility categories on top of MenuEnhanceActivity, using the ICON array and
 * the text_ names that onCreate fills before calling the superclass. Position 0 opens
 * WeatherActivity, and any other position opens ShuhenMapActivity for the category at that index.
 * A spinner dialog is shown while the map screen starts and is dismissed in onPause, which runs
 * once the new screen comes to the front.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

public class ShisetuActivity extends MenuEnhanceActivity {
	private ProgressDialog progressDialog_;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        ICON = new int[7];
        ICON[0] = R.drawable.ag_weather;
        ICON[1] = R.drawable.ag_hotel;
        ICON[2] = R.drawable.ag_train;
        ICON[3] = R.drawable.ag_restaurant;
        ICON[4] = R.drawable.ag_convenience;
        ICON[5] = R.drawable.ag_bank;
        ICON[6] = R.drawable.must_see;

        ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());
        text_ = getResources().getStringArray(ResourceConverter.convertId(R.array.ja_areaNames));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.session_list_view);
    }

	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id){
		super.onListItemClick(listView, v, position, id);
		dispatchActivity(position);
	}
	
	private void dispatchActivity(int position){
		// 項目に応じて画面遷移
		switch(position){
		case 0:
			Intent weather = new Intent(this, WeatherActivity.class);
			startActivity(weather);
			break;
		default:
			// 会場周辺マップ
			startActivity(position);
		}
	}
	
	// 会場周辺マップ起動
	private void startActivity(int position){
		showProgress();		// プログレスバー表示
		
		Intent shuhen = new Intent(this, ShuhenMapActivity.class);
		// The category id comes from ja_categoryIds at the same position as the tapped row, so
		// that array has to line up with the area names; position 3 sends the fourth id.
		shuhen.putExtra("category", (getResources().getIntArray(ResourceConverter.convertId(R.array.ja_categoryIds)))[position]);
		shuhen.putExtra("categoryName", text_[position]);
		startActivityForResult(shuhen, 0);
	}
	
	// プログレスバー表示
	private void showProgress(){
		// Each tap on a map category creates a new dialog, and onPause dismisses only the latest
		// one.
		progressDialog_ = new ProgressDialog(this);
		progressDialog_.setMessage(getString(ResourceConverter.convertId(R.string.ja_preparingMap)));
		progressDialog_.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog_.show();
	}
	
	@Override
	protected void onPause(){
		// プログレスバー非表示
		if(progressDialog_ != null){
			progressDialog_.dismiss();
		}
		super.onPause();
	}
}

/*
 * Shows the whole exhibition hall map as an image inside a WebView page that also carries a small
 * pin script, scaled so the image width fits the screen. The map's pixel size is measured once and
 * cached in SharedPreferences to compute that scale. When the page finishes loading, the client
 * reads an "id" extra from the launching intent and asks TenjiHallWebView to place a pin and
 * scroll to it. A home button returns to MainActivity and a list button opens TenjiListActivity.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

/**
 * 展示会場ゾーン。
 *
 */
public class TenjiHallActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tenji_hall);
		// 言語リソース変換準備
		ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());
		((TextView) findViewById(R.id.textTenjiHall)).setText(getString(ResourceConverter.convertId(R.string.ja_tenjiHall)));

		// HOME
		final ImageView homeBtn = (ImageView) findViewById(R.id.home);
		// Swaps in the pressed image on ACTION_DOWN and restores it on any other action. Returning
		// false lets the click listener still fire.
		homeBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					homeBtn.setImageResource(ResourceConverter.convertId(R.drawable.btn_home_tap));
					break;

				default:
					homeBtn.setImageResource(ResourceConverter.convertId(R.drawable.btn_home));
					break;
				}
				return false;
			}
		});
		homeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TenjiHallActivity.this, MainActivity.class);
				// CLEAR_TOP returns to an existing MainActivity instead of stacking a new one, and
				// noUpdate is passed along to it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("noUpdate", true);
				startActivity(intent);
			}
		});



		// リストボタン
		final ImageView listBtn = (ImageView) findViewById(R.id.goList);
		listBtn.setClickable(true);
		listBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					listBtn.setImageResource(ResourceConverter.convertId(R.drawable.wn_button_list_tap));
					break;

				default:
					listBtn.setImageResource(ResourceConverter.convertId(R.drawable.wn_button_list));
					break;
				}
				return false;
			}
		});
		listBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TenjiHallActivity.this, TenjiListActivity.class);
				startActivity(intent);
			}
		});

		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.LinearLayout02);
		// 地図の画像ファイル取得
		File mapFile = new File(MyResources.getImgPath(this), ResourceConverter.convertFile("place_all_100_ja.png"));

		// Page template. writePin puts a pin above the top of the page, sized and offset by
		// dividing by scale/100 to cancel the zoom: at scale 50 the pin is 28 by 46 and shifted
		// left by 14. It stores the drop distance to y. dropPin animates the pin down over 500 ms,
		// and hidePin hides it.
		String html = "<html><head><script type='text/javascript'>"
				+ "var pin;"
				+ "var writePin = function(x, y, scale) {"
				+ "if (pin != null) { hidePin(); }"
				+ "pin = document.createElement('img');"
				+ "pin.src = 'pin.png';"
				+ "pin.style.width = 14 / (scale / 100);"
				+ "pin.style.height = 23 / (scale / 100);"
				+ "pin.style.position = 'absolute';"
				+ "pin.style.left = x - (7 / (scale / 100));"
				+ "pin.style.top = - 23 / (scale / 100);"
				+ "pin.distans = y - (23 / (scale / 100)) - (-23 / (scale / 100)) + 'px';"
				+ "pin = document.body.appendChild(pin);"
				+ "};"
				+ "var dropPin = function() {"
				+ "pin.style.webkitTransitionDuration = '500ms';"
				+ "pin.style.webkitTransform = 'translate(0px, ' + pin.distans + ')'; };"
				+ "var hidePin = function() {"
				+ "pin.style.display = 'none';"
				+ "};"
				+ "</script></head>"
				+ "<body style='margin:0px;'><img src='%s' /></body></html>";
		// The template has a single %s for the map URL, so any literal percent sign added to it
		// would have to be written as %%.
		html = String.format(html, String.format("file://%s", mapFile.getPath()));

		// 画面サイズに合わせた倍率を算出する為、画像の元サイズを取得。アプリ起動中複数回呼ばれる可能性があるので、SharedPreferencesに保存
		SharedPreferences pref = getSharedPreferences("imageSize", Activity.MODE_PRIVATE);
		// A stored width of 0 means the size has not been measured yet.
		int imageWidth = pref.getInt("place_all_100_width", 0);
		int imageHeight = pref.getInt("place_all_100_height", 0);
		if (imageWidth == 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Reads only the image's width and height, without decoding pixels into memory.
			options.inJustDecodeBounds=true;
			BitmapFactory.decodeFile(mapFile.getPath(), options);
			imageWidth = options.outWidth;
			imageHeight = options.outHeight;
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("place_all_100_width", imageWidth);
			editor.putInt("place_all_100_height", imageHeight);
			editor.commit();
		}

		// Scale is a whole-number percent: a 720-pixel display and a 1440-pixel image give 720 *
		// 100 / 1440 = 50. The same value is passed to the view and set as the initial scale.
		TenjiHallWebView webView = new TenjiHallWebView(this, Common.getDisplayWidth(this) * 100 / imageWidth, getLayoutInflater(), imageWidth, imageHeight);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setVerticalScrollbarOverlay(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new TenjiCustomClient());
        webView.setInitialScale(Common.getDisplayWidth(this) * 100 / imageWidth);
		webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		// The base URL is the image directory with a trailing slash, so the script's relative
		// 'pin.png' resolves to a file in that directory.
		webView.loadDataWithBaseURL(
				"file://" + MyResources.getImgPath(this).getPath() + "/",
				html,
				"text/html",
				"UTF-8",
				"about:blank"
				);
		linearLayout.addView(webView);
	}

	private class TenjiCustomClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			Integer kaijoNo = 0;

			// With no extras at all no pin is placed. With extras but no "id", getInt yields 0,
			// which is passed to executePin.
			if (getIntent().getExtras() == null) {
				return;
			}
			kaijoNo = getIntent().getExtras().getInt("id");
			((TenjiHallWebView)view).executePin(kaijoNo,0,0);
			((TenjiHallWebView)view).scrollToArea();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resets the list button image on return, since it may still show the tap image from the
		// touch that opened the list.
		final ImageView listBtn = (ImageView) findViewById(R.id.goList);
		listBtn.setImageResource(ResourceConverter.convertId(R.drawable.wn_button_list));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

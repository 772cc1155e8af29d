/*
 * Shows a chart image in a zoomable WebView, with the file name taken from the "imgFileName"
 * extra. When the chart_url value in settings row 3 is empty, the file loads from the local image
 * folder. Otherwise that value is used as a prefix for a remote address, which needs a network
 * connection; without one, a message layout appears instead. With no extras at all, no content
 * view is set.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

public class ZuhyoActivity extends Activity {

	/**
	 * Returns true only when an active network exists and reports connected. A null active network
	 * gives false.
	 */
	private boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null ? cm.getActiveNetworkInfo().isConnected() : false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // 言語を設定
        ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());

		Bundle extras = getIntent().getExtras();

		if (extras != null) {

            MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor c = db.query("sys_settei", new String[]{"chart_url"}, "pk_sys_settei=3", null, null, null, null);
            c.moveToNext();

            String chartUrl = c.getString(0);

            c.close();
            db.close();

            // Connectivity is checked only when a remote chart address is configured, because
            // local files load offline.
            if (!chartUrl.equals("") && !isConnected(getApplicationContext())) {

                // インターネットに接続できない
                setContentView(R.layout.need_internet);

                ((TextView) findViewById(R.id.TextView01)).setText(ResourceConverter.convertId(R.string.ja_needInternet));

            } else {

                WebView webView = new WebView(this);
                webView.getSettings().setBuiltInZoomControls(true);
                // Overview mode with a wide viewport fits the whole image to the screen at first,
                // and the built-in controls allow zooming in.
                webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);

                webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

                if (chartUrl.equals("")) {
                    webView.loadUrl(String.format("file://%s/%s", MyResources.getImgPath(this).getPath(), extras.getString("imgFileName")));
                } else {
                    // The cache is cleared so the remote chart is fetched fresh rather than served
                    // from an earlier copy.
                    webView.clearCache(true);
                    webView.loadUrl(chartUrl + extras.getString("imgFileName"));
                }

                setContentView(webView);
            }
		}
	}
}

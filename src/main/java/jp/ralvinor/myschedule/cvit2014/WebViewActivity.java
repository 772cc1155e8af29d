/*
 * Shows one page in a WebView under a title line. onCreate asks the overridable getTitleText and
 * getUrl, so subclasses change only where the title and page come from. By default both come from
 * the starting intent, and the page is a file in the app's html folder.
 */
package jp.ralvinor.myschedule.cvit2014;

import java.io.File;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * html フォルダのページ("file")をタイトル("title")付きで表示
 * @access public
 */
public class WebViewActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The saved language is loaded before any resource lookup, because subclasses call
		// convertId inside getTitleText and getUrl.
		ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());
		setContentView(R.layout.web_view);
		((TextView) findViewById(R.id.TextView01)).setText(getTitleText());

		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getUrl());
	}

	/**
	 * 表示するタイトル
	 */
	protected String getTitleText() {
		return getIntent().getStringExtra("title");
	}

	/**
	 * 表示するページのURL
	 */
	protected String getUrl() {
		// The "file" extra is joined to the html folder path and prefixed with the file scheme, so
		// "a.html" becomes a file URL for that folder's a.html.
		return "file://" + new File(MyResources.getHtmlPath(this), getIntent().getStringExtra("file")).getPath();
	}
}

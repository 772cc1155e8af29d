/*
 * Shows a notice page at the full URL given in the "url" extra, under the notice title resolved
 * for the current language.
 */
package jp.ralvinor.myschedule.cvit2014;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

/**
 * お知らせの詳細ページ("url")を表示
 * @access public
 */
public class WhatsNewDetailActivity extends WebViewActivity {

	@Override
	protected String getTitleText() {
		return getString(ResourceConverter.convertId(R.string.ja_whatsnewTitle));
	}

	@Override
	protected String getUrl() {
		return getIntent().getStringExtra("url");
	}
}

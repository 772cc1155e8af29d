/*
 * Reuses WebViewActivity's screen. The title is the first area name and the URL is the
 * weather-page string, both resolved through ResourceConverter so they follow the current
 * language.
 */
package jp.ralvinor.myschedule.cvit2014;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

/**
 * 会場周辺の天気のページ(設定 ja_weatherUrl)を表示
 * @access public
 */
public class WeatherActivity extends WebViewActivity {

	@Override
	protected String getTitleText() {
		return getResources().getStringArray(ResourceConverter.convertId(R.array.ja_areaNames))[0];
	}

	@Override
	protected String getUrl() {
		return getString(ResourceConverter.convertId(R.string.ja_weatherUrl));
	}
}

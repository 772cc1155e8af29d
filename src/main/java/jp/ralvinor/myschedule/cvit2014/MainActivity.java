/*
 * Hosts the five main screens as tabs, each labelled from a localized string array. On launch it
 * also starts a data download through MyResources.update, unless the starting intent sets noUpdate
 * to true.
 */
package jp.ralvinor.myschedule.cvit2014;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * メイン画面のタブ(0:ホーム 1:検索 2:日程表 3:セッション一覧 4:ブックマーク)
 * 起動時は "noUpdate" の指定がなければデータを更新する
 * @access public
 */
@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity implements MyResourceUpdateInterface {

	private static final Class<?>[] TAB_ACTIVITIES = {
		HomeActivity.class, SearchActivity.class, NitteihyoActivity.class, SessionListActivity.class, BookmarkHolderActivity.class};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that every convertId call below uses the saved language.
		ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());

		TabHost tabHost = getTabHost();
		String[] names = getResources().getStringArray(ResourceConverter.convertId(R.array.ja_tabNames));
		// Tab i takes its label from names[i], so the string array needs at least as many entries
		// as TAB_ACTIVITIES.
		for (int i = 0; i < TAB_ACTIVITIES.length; i++) {
			tabHost.addTab(tabHost.newTabSpec("tab" + i).setIndicator(names[i]).setContent(new Intent(this, TAB_ACTIVITIES[i])));
		}

		if (!getIntent().getBooleanExtra("noUpdate", false)) {
			MyResources.update(this);
		}
	}

	public void endOfUpdate() {
		// 更新したデータは各画面を開いたときに読み込まれる
	}
}

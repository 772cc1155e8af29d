/*
 * Checks how ResourceConverter maps Japanese resource IDs and file names to English ones, with
 * LANGUAGE_MODE 1 for Japanese and 0 for English, and how the chosen language is stored.
 * japanese() sets the static mode back to 1 after each test so later tests do not run in English.
 */
package jp.ralvinor.myschedule.cvit2014.util;

import static org.junit.Assert.assertEquals;

import jp.ralvinor.myschedule.cvit2014.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceConverterTest {

	@After
	public void japanese() {
		ResourceConverter.LANGUAGE_MODE = 1;
	}

	@Test
	public void japaneseKeepsIdsAndFiles() {
		ResourceConverter.LANGUAGE_MODE = 1;
		assertEquals(R.string.ja_ok, ResourceConverter.convertId(R.string.ja_ok));
		assertEquals("place_all_%02d_ja.png", ResourceConverter.convertFile("place_all_%02d_ja.png"));
	}

	@Test
	public void englishFindsTwinsOfEveryKind() {
		ResourceConverter.LANGUAGE_MODE = 0;
		assertEquals(R.string.en_noNews, ResourceConverter.convertId(R.string.ja_noNews));
		assertEquals(R.array.en_menuNames, ResourceConverter.convertId(R.array.ja_menuNames));
		assertEquals(R.drawable.top_icon_help_tap_en, ResourceConverter.convertId(R.drawable.top_icon_help_tap_ja));
		assertEquals(R.drawable.btn_home, ResourceConverter.convertId(R.drawable.btn_home));
		assertEquals("place_all_%02d_en.png", ResourceConverter.convertFile("place_all_%02d_ja.png"));
		assertEquals("session_endai.html", ResourceConverter.convertFile("session_endai.html"));
	}

	@Test
	public void languageIsStoredAndJapaneseByDefault() {
		assertEquals(1, ResourceConverter.getLanguageFromPreferences(RuntimeEnvironment.getApplication()));
		ResourceConverter.convertLanguage(RuntimeEnvironment.getApplication(), 0);
		assertEquals(0, ResourceConverter.getLanguageFromPreferences(RuntimeEnvironment.getApplication()));
	}
}

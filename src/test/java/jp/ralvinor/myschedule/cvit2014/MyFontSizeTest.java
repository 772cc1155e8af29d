/*
 * Checks that getFontSize returns 14 while nothing has been saved, and afterwards returns exactly
 * the value last passed to saveFontSize.
 */
package jp.ralvinor.myschedule.cvit2014;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFontSizeTest {

	@Test
	public void fontSizeIsFourteenUntilSaved() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(14, MyFontSize.getFontSize(context));
		MyFontSize.saveFontSize(context, 16);
		assertEquals(16, MyFontSize.getFontSize(context));
	}
}

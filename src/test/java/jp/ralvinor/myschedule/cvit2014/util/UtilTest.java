/*
 * Plain JUnit checks of file extensions and booth labels; no Android runtime is needed.
 */
package jp.ralvinor.myschedule.cvit2014.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilTest {

	@Test
	public void pdfIsTheLastExtensionInAnyCase() {
		// Only the last extension counts and case is ignored; getExtension keeps the dot and
		// returns "" when there is no extension.
		assertTrue(MotokaUtil.isPdf("guide.PDF"));
		assertFalse(MotokaUtil.isPdf("guide.pdf.html"));
		assertFalse(MotokaUtil.isPdf(null));
		assertEquals(".gz", MotokaUtil.getExtension("a.tar.gz"));
		assertEquals("", MotokaUtil.getExtension("README"));
	}

	@Test
	public void areaBoothSkipsBlankParts() {
		assertEquals("A 12", TenjiUtil.getAreaBooth("A", "12"));
		// A part made only of ASCII and full-width spaces, or null, is dropped along with its
		// separating space.
		assertEquals("12", TenjiUtil.getAreaBooth(" 　", "12"));
		assertEquals("A", TenjiUtil.getAreaBooth("A", null));
	}
}

/*
 * Helpers that take a file name's extension from its last dot and test it for PDF without regard
 * to case.
 */
package jp.ralvinor.myschedule.cvit2014.util;

import android.util.Log;

public class MotokaUtil {
	/**
	 * PDFファイル判定
	 * @param fileName
	 * @return
	 */
	public static boolean isPdf(String fileName) {
		boolean isPdf = false;

		if (fileName != null) {
			String ext = getExtension(fileName).toLowerCase();
			if (ext.length() != 0) {
				// The extension keeps its dot, so "Report.PDF" yields ".PDF", which lowercases to
				// a match.
				if (ext.compareTo(".pdf") == 0) {
					isPdf = true;
				}
			}
		}

		return(isPdf);
	}
	
	public static String getExtension(String fileName) {
		String extension;

		if (fileName == null) {
			extension = "";
		} else {
			int index = fileName.lastIndexOf('.');
			if (index == -1) {
				extension = "";
			} else {
				try {
					extension = fileName.substring(index);
				} catch (IndexOutOfBoundsException npe) {
					Log.e("MotokaUtil.getExtension()", "IndexOutOfBoundsException occurred");
					extension = "";
				}
			}
		}

		return(extension);
	}

}

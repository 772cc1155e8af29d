/*
 * Joins an area and a booth number into one display string, skipping blank parts.
 */
package jp.ralvinor.myschedule.cvit2014.util;

public class TenjiUtil {

	/**
	 * 展示情報の「エリアーブース」文字列を返す
	 * @param area
	 * @param boothNo
	 * @return
	 */
	public static String getAreaBooth(String area, String boothNo) {
		StringBuilder areaBooth = new StringBuilder();
		
		// A part is blank if made only of ASCII or full-width spaces; area "A" with booth "12"
		// gives "A 12", and a blank area gives "12".
		if (area != null && !area.replaceAll(" ", "").replaceAll("　", "").equals("")) {
			areaBooth.append(area);
		}
		if (boothNo != null && !boothNo.replaceAll(" ", "").replaceAll("　", "").equals("")) {
			if (areaBooth.length() > 0) {
				areaBooth.append(" ");
			}
			areaBooth.append(boothNo);
		}
		
		return areaBooth.toString();
	}
}

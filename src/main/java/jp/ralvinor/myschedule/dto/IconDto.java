/*
 * Holds a home-screen icon's id and whether the icon is shown in Japanese and in English mode. The
 * getters unbox the Boolean flags, so a null flag throws NullPointerException.
 */
package jp.ralvinor.myschedule.dto;

/**
 * ホーム画面のアイコン(ビューIDまたはイメージID)と言語ごとの表示有無
 * @access public
 */
public class IconDto {
	private int id_;
	private Boolean enableJa_;
	private Boolean enableEn_;

	public IconDto(int id, Boolean enableJa, Boolean enableEn) {
		id_ = id;
		enableJa_ = enableJa;
		enableEn_ = enableEn;
	}

	public int getId() {
		return id_;
	}

	public boolean isEnableJa() {
		return enableJa_;
	}

	public boolean isEnableEn() {
		return enableEn_;
	}
}

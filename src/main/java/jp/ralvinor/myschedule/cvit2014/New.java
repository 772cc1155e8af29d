package jp.ralvinor.myschedule.cvit2014;

/**
 * NEWSクラス
 */
class New {
	/**
	 * Only the value 1 counts as important. Any other importantFlg value, including 0 and
	 * negatives, is treated as not important.
	 */
	private static final int IMPORTANT = 1;
	// お知らせID
	private int id_ = 0;
	// 画像URL
	private String imageUrl_ = "";
	// お知らせ区分
	private int importantFlg_ = 0;
	// タイトル
	private String title_ = "";
	// 公開日
	private String date_ = "";
	// 削除日
	private String dropdate_ = "";
	// リンク先URL
	private String detailUrl_ = "";
	// 発行元
	private String publisher_ = "";
	// 最終更新日
	private String update_ = "";

	/**
	 * コンストラクタ
	 * @param id お知らせID
	 * @param imageUrl 画像URL
	 * @param importantFlg お知らせ区分
	 * @param title タイトル
	 * @param date 公開日
	 * @param dropdate 削除日
	 * @param detailUrl リンク先URL
	 * @param publisher 発行元
	 * @param update 最終更新日
	 */
	public New(int id, String imageUrl, int importantFlg, String title, String date, String dropdate, String detailUrl, String publisher, String update) {
		// Arguments are stored as given, so a null argument replaces the empty-string default.
		id_ = id;
		imageUrl_ = imageUrl;
		importantFlg_ = importantFlg;
		title_ = title;
		date_ = date;
		dropdate_ = dropdate;
		detailUrl_ = detailUrl;
		publisher_ = publisher;
		update_ = update;
	}

	/**
	 * お知らせIDを取得
	 * @return お知らせID
	 */
	public int getId() {
		return id_;
	}

	/**
	 * 画像URLを取得
	 * @return 画像URL
	 */
	public String getImageUrl() {
		return imageUrl_;
	}

	/**
	 * お知らせ区分を取得
	 * @return 1:重要なお知らせ
	 */
	public int getImportantFlg() {
		return importantFlg_;
	}

	/**
	 * タイトルを取得
	 * @return タイトル
	 */
	public String getTitle() {
		return title_;
	}

	/**
	 * 公開日を取得
	 * @return 公開日
	 */
	public String getDate() {
		return date_;
	}

	/**
	 * 削除日を取得
	 * @return 削除日
	 */
	public String getDropdate() {
		return dropdate_;
	}

	/**
	 * リンク先URLを取得
	 * @return リンク先URL
	 */
	public String getDetailUrl() {
		return detailUrl_;
	}

	/**
	 * 発行元を取得
	 * @return 発行元
	 */
	public String getPublisher() {
		return publisher_;
	}

	/**
	 * 最終更新日を取得
	 * @return 最終更新日
	 */
	public String getUpdate() {
		return update_;
	}

	/**
	 * 重要なお知らせかどうか
	 * @return boolean true : 重要なお知らせ, false : それ以外
	 */
	public boolean isImportant() {
		// Compares against IMPORTANT only. Other numeric values never match.
		return (importantFlg_ == IMPORTANT) ? true: false;
	}
}

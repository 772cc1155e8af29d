/*
 * Builds the SQL that lists the poster sessions for one time slot. It decodes the day, start time
 * and venue from a packed sessionId extra, then adds optional filters from other extras.
 * Comma-separated ID lists are cut down to their numeric tokens before they go into IN clauses. An
 * attribute filter becomes an extra inner join.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.os.Bundle;

/**
 * ポスターセッション一覧
 *
 */
public class PosterSessionListActivity extends SessionListActivity {
	/**
	 * @return 最終的に作成したSQL文
	 */
	@Override
	protected String getSql() {
		Bundle extras = getIntent().getExtras();
		int id_ = extras.getInt("sessionId");
		// sessionId packs nittei*1000000 + hour*10000 + minute*100 + venue, so the minute and the
		// venue each take two digits. For 2093015 this gives day 2, hour 9, minute 30 and venue
		// 15.
		int nitteiId = id_ / 1000000; //パラメータから日程IDを取り出します。
		id_ = id_ - nitteiId * 1000000;
		int startHour = id_ / 10000; //パラメータから開始時刻（時）を取り出します。
		id_  = id_ - startHour * 10000;
		int startMinute = id_ / 100; //パラメータから開始時刻（分）を取り出します。
		id_ = id_ - startMinute * 100;
		int kaijoId = id_; //パラメータから会場IDを取り出します。

		// Bundle.getInt returns 0 when the key is missing, and 0 means no society filter is added
		// below.
		int gakkai_ = extras.getInt("gakkai"); //パラメータから関連した学会を取得します。

		String keisiki = extras.getString("keisiki"); // 形式の絞り込み条件
		String bunya = extras.getString("bunya"); // 分野の絞り込み条件
		String other = extras.getString("other");

		StringBuilder filterWhere = new StringBuilder();
		String otherJoin = "";
		
		if (keisiki != null && !"".equals(keisiki)) {
			filterWhere.append(String.format(" AND fk_mst_keisiki IN (%s) ", toIdList(keisiki))); //絞り込み条件を加える
		}
		if (bunya != null && !"".equals(bunya)) {
			filterWhere.append(String.format(" AND fk_mst_bunya IN (%s) ", toIdList(bunya))); //絞り込み条件を加える
		}

		if (other != null && !"".equals(other)) {
			// The attribute condition is part of the join itself, so only sessions with at least
			// one of the listed attributes remain.
			otherJoin = String.format(" INNER JOIN trn_session_attribute ON trn_session.pk_trn_session = trn_session_attribute.fk_trn_session AND trn_session_attribute.fk_mst_session_attribute_name IN (%s) ", toIdList(other)); //属性で絞り込むための結合を加える
		}
		
		String sql;
		// 学会が指定されている場合は学会でも絞り込む
		if (gakkai_ == 0) {
			// start_time is matched as zero-padded hour and minute, for example '09:30'. A
			// session appears once, whatever its fields and matching attributes. Sessions with no
			// trn_endai row are excluded.
			sql = String.format("SELECT DISTINCT pk_trn_session FROM trn_session INNER JOIN (SELECT DISTINCT fk_trn_session, fk_mst_bunya FROM trn_endai) AS endai ON trn_session.pk_trn_session = endai.fk_trn_session %s WHERE fk_mst_nittei=%d AND start_time='%02d:%02d' AND fk_mst_kaijo=%d %s ORDER BY pk_trn_session", otherJoin, nitteiId, startHour, startMinute, kaijoId, filterWhere.toString());
		}
		else {
			sql = String.format("SELECT DISTINCT pk_trn_session FROM trn_session INNER JOIN (SELECT DISTINCT fk_trn_session, fk_mst_bunya FROM trn_endai) AS endai ON trn_session.pk_trn_session = endai.fk_trn_session %s WHERE fk_mst_nittei=%d AND start_time='%02d:%02d' AND fk_mst_kaijo=%d AND fk_mst_gakkai=%d %s ORDER BY pk_trn_session", otherJoin, nitteiId, startHour, startMinute, kaijoId, gakkai_, filterWhere.toString());
		}
		return sql;
	}

	/**
	 * カンマ区切りのID一覧を数値のみの一覧に整形する
	 * @param value カンマ区切りのID一覧
	 * @return 整形したID一覧
	 */
	private static String toIdList(String value) {
		StringBuilder ids = new StringBuilder();
		// Each token is trimmed and parsed as a long, and any token that fails to parse is
		// dropped. For example, " 3, x,5" becomes "3,5".
		for (String token : value.split(",")) {
			try {
				long id = Long.parseLong(token.trim());
				if (ids.length() > 0) {
					ids.append(',');
				}
				ids.append(id);
			} catch (NumberFormatException e) {
				// 数値でない要素は除外する
			}
		}
		return ids.toString();
	}
}

package jp.ralvinor.myschedule.cvit2014;

/**
 * 周辺(ビーコン対応端末のみ)の出展企業一覧
 * @access public
 */
public class KaijoTenjiListBeaconActivity extends TenjiListActivity {
}

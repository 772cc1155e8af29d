/*
 * Shows the sessions and presentations tied to one affiliation name in a single scrolling list.
 * Sessions are linked through trn_sikai_shozoku and presentations through trn_chosha_shozoku; the
 * name arrives in the "name" intent extra. onCreate runs one query for each kind against the local
 * SQLite database and turns the results into Item rows, adding a date header wherever the date
 * changes. These rows follow a name row and a section heading, so objects_ ends up as one flat
 * list in display order. CustomAdapter renders each Item by its row type, and tapping a data row
 * opens the session detail screen or the password check for a presentation. onResume wires the
 * font size buttons and a bookmark button that toggles a bookmark keyed by the displayed
 * affiliation name.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ralvinor.myschedule.cvit2014.util.FontCallbackInterface;
import jp.ralvinor.myschedule.cvit2014.util.FontUtil;
import jp.ralvinor.myschedule.cvit2014.util.PasswordChecker;
import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

/**
 * <p>発表者所属画面</p>
 */
public class ShozokuActivity extends ListActivity implements FontCallbackInterface {
  
  /**
   * Affiliation name from the "name" extra, which keeps its initial value when the intent has no
   * extras. It is bound as the ? parameter of both queries, and Common.toDisplayName of it is both
   * the name row text and the bookmark key.
   */
  private String name_ = "";
  /**
   * Rows in display order: the name row first, then the session section if any, then the
   * presentation section if any. Each section is a POST heading followed by DATE and DATA rows.
   */
  private List<Item> objects_;
  /**
   * Null until the end of onCreate; doToModifyFont checks for that before using it.
   */
  private CustomAdapter customAdapter_;
  /** 発表者がセッション情報ありの場合は true */
  boolean isSession_ = false;
  
  /** リスト行種別<br><br>
   * 0:名前見出し<br>
   * 1:演題・発表見出し<br>
   * 2:日付見出し<br>
   * 3:内容<br><br>
   * */
  private class Item {
    
    /**
     * getView chooses which of the row layout's four regions to show from these values.
     */
    public final static int ROWTYPE_NAME = 0;
    public final static int ROWTYPE_POST = 1;
    public final static int ROWTYPE_DATE = 2;
    public final static int ROWTYPE_DATA = 3;
    
    /**
     * Only DATA rows carry one of these in sessionOrEndai; it decides the icon and where a tap
     * leads.
     */
    public final static int IS_SESSION = 0;
    public final static int IS_ENDAI = 1;
    
    private String key;
    private String title;
    private String date;
    /**
     * Date text that isNowOn joins with start or end and parses with DATE_PATTERN; the date field
     * holds the text actually displayed.
     */
    private String dateNaibu;
    private String start;
    private String end;
    private String kaijo;
    private int rowType;
    /**
     * Integer so heading rows can pass null. isSession and isEndai unbox it, so they must be
     * called only on DATA rows, as getView does; on a heading row the unboxing would throw
     * NullPointerException.
     */
    private Integer sessionOrEndai;
    private final static String DATE_PATTERN = "yyyy/MM/dd HH:mm";
    
    /**
     * Heading rows pass null for every field they do not display, so only the getters matching the
     * row type return meaningful values.
     */
    public Item(String key, String title, String date, String dateNaibu, String start, String end, String kaijo, int rowType, Integer sessionOrEndai) {
      this.key        = key;
      this.title      = title;
      this.date       = date;
      this.dateNaibu  = dateNaibu;
      this.start      = start;
      this.end        = end;
      this.kaijo      = kaijo;
      this.rowType    = rowType;
      this.sessionOrEndai = sessionOrEndai;
    }

    public String getKey() {
      return key;
    }

    public String getTitle() {
      // Falls back to a full-width dash when the title is null or empty, so a row never shows a
      // blank title.
      return (title != null && !title.equals("")) ? title : "－";
    }
    
    public String getDate() {
      return date;
    }
    
    public String getTime() {
      // Start and end lost one leading zero when read from the cursor, so a row from 09:30 to
      // 10:15 reads "9:30 - 10:15".
      return start + " - " + end;
    }
    
    public String getKaijo() {
      return kaijo;
    }
    
    /**
     * Builds full timestamps from dateNaibu plus a time such as "9:30". Lenient parsing still
     * accepts the single-digit hour left after the leading zero was removed. If either parse
     * fails, a warning is logged and the row is reported as not ongoing.
     */
    public boolean isNowOn() {
      boolean result = false;
      Date nowDate = new Date();
      String start = dateNaibu + " " + this.start;
      String end = dateNaibu + " " + this.end;
      SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
      Date startDate;
      try {
        startDate = sdf.parse(start);
      } catch (ParseException e) {
        Log.w("MySchedule", e.getMessage());
        return result;
      }
      Date endDate;
      try {
        endDate = sdf.parse(end);
      } catch (ParseException e) {
        Log.w("MySchedule", e.getMessage());
        return result;
      }
      // Both bounds are exclusive: at exactly the start or end instant the row is not marked as
      // ongoing.
      if (nowDate.after(startDate) && nowDate.before(endDate)) {
        result = true;
      }
      return result;
    }
    
    public boolean isName() {
      return rowType == ROWTYPE_NAME;
    }
    
    public boolean isPost() {
      return rowType == ROWTYPE_POST;
    }
    
    public boolean isDate() {
      return rowType == ROWTYPE_DATE;
    }

    public boolean isData() {
      return rowType == ROWTYPE_DATA;
    }
    
    public boolean isSession() {
      return sessionOrEndai == IS_SESSION;
    }
    
    public boolean isEndai() {
      return sessionOrEndai == IS_ENDAI;
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.shozoku_view);
    
    // Read from preferences before the title and headings below are looked up through
    // ResourceConverter.convertId.
    ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(this.getApplicationContext());
    
    // 発表者所属画面タイトル
    TextView textSyozokuTitle = (TextView)findViewById(R.id.textSyozokuTitle);
    textSyozokuTitle.setText(getString(ResourceConverter.convertId(R.string.ja_syozokuTitle)));
    
    // Intent から所属名をとる
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      name_ = extras.getString("name");
    }

    // 配列を生成する
    objects_ = new ArrayList<>();

    // 名前ブロック
    objects_.add(new Item(null, Common.toDisplayName(name_), null, null, null, null, null, Item.ROWTYPE_NAME, null));
    
    // 接続を作成し、DBをオープンする
    MySQLiteOpenHelper helper = new MySQLiteOpenHelper(this.getApplicationContext());
    // One readable connection serves both queries and is closed once both cursors are done.
    SQLiteDatabase mDB = helper.getReadableDatabase();
    
    String sql;
    Cursor cursor;
    
    //
    // セッション
    //
    List<Item> sessions = new ArrayList<>();
    // 文字列生成
    sql =
      "SELECT " +
        "pk_trn_session, " +
        "session_name, " +
        "kaisaibi, " +
        "kaisaibi_naibu, " +
        "start_time, " +
        "end_time, " +
        "kaijo_name, " +
        "kyosaisha_name " +
      "FROM " +
        "vw_session " +
        "INNER JOIN " +
        "mst_nittei " +
        "ON " +
        "pk_mst_nittei = fk_mst_nittei " +
        "INNER JOIN " +
        "mst_kaijo " +
        "ON " +
        "pk_mst_kaijo = fk_mst_kaijo " +
        "WHERE " +
        "pk_trn_session IN (" +
        "SELECT " +
          "fk_trn_session " +
        "FROM " +
          "trn_sikai_shozoku " +
        "WHERE " +
          "shozoku_name = ?" +
        ") " +
      "ORDER BY " +
        "fk_mst_nittei, start_time";
    
    // 発表データの取得
    cursor = mDB.rawQuery(sql, new String[]{name_});
    // Holds the kaisaibi of the previous row so a DATE heading is inserted only when it changes.
    // With dates A, A, B the list gets DATE A, two rows, DATE B, one row. This relies on the ORDER
    // BY keeping each day's rows together.
    String lastDate = "";
    while (cursor.moveToNext()) {
      // Set as soon as any session row is read.
      isSession_ = true;
      if (! cursor.getString(2).equals(lastDate)) {
        sessions.add(new Item(null, null, cursor.getString(2), null, null, null, null, Item.ROWTYPE_DATE, null));
        lastDate = cursor.getString(2);
      }
      // Columns follow the SELECT list: 0 is the session key and 1 the name, combined with 7
      // (kyosaisha_name); 2 and 3 are the two date forms; 6 is the venue. Columns 4 and 5 are the
      // times with one leading zero removed, so "09:00" becomes "9:00" while "10:00" stays.
      sessions.add(new Item(cursor.getString(0), 
          Common.toSessionNameWithKyosai(getResources(), cursor.getString(1), cursor.getString(7)), 
          cursor.getString(2), 
          cursor.getString(3), 
          cursor.getString(4).replaceAll("^0", ""), 
          cursor.getString(5).replaceAll("^0", ""), 
          cursor.getString(6), 
          Item.ROWTYPE_DATA, 
          Item.IS_SESSION));
    }
    // Closed before the cursor variable is reused for the presentation query.
    cursor.close();
    
    // The section heading is added only when at least one session row was read, so an affiliation
    // without sessions shows no empty section.
    if (sessions.size() > 0) {
      // セッション見出し
      objects_.add(new Item(null, getResources().getString(ResourceConverter.convertId(R.string.ja_syozokuSessionTitle)), null, null, null, null, null, Item.ROWTYPE_POST, null));
      
      // 配列にデータを追加
      objects_.addAll(sessions);
    }
    
    //
    // 演題
    //
    List<Item> endais = new ArrayList<>();
    // The joins through trn_chosha can yield several rows for the same presentation; DISTINCT over
    // the selected columns collapses them into one row each.
    sql = 
      "SELECT DISTINCT " +
        "pk_trn_endai, " +
        "endai_name, " +
        "kaisaibi, " +
        "kaisaibi_naibu, " +
        "start_time, " +
        "end_time, " +
        "kaijo_name " +
      "FROM " +
        "trn_endai " +
        "INNER JOIN vw_session " +
        "ON vw_session.pk_trn_session = trn_endai.fk_trn_session " +
        "INNER JOIN " +
        "mst_nittei " +
        "ON " +
        "pk_mst_nittei = fk_mst_nittei " +
        "INNER JOIN " +
        "mst_kaijo " +
        "ON " +
        "pk_mst_kaijo = fk_mst_kaijo " +
        "LEFT JOIN trn_chosha " +
        "ON trn_endai.pk_trn_endai = trn_chosha.fk_trn_endai " +
        "INNER JOIN trn_chosha_shozoku " +
        "ON trn_chosha_shozoku.fk_trn_endai = trn_chosha.fk_trn_endai " +
      "WHERE shozoku_name = ? " +
      "ORDER BY " +
      "fk_mst_nittei, start_time";
    
    // 発表データの取得
    cursor = mDB.rawQuery(sql, new String[]{name_});
    // Reset so date grouping for presentations starts fresh instead of continuing from the last
    // session date.
    lastDate = "";
    while (cursor.moveToNext()) {
      if (! cursor.getString(2).equals(lastDate)) {
        endais.add(new Item(null, null, cursor.getString(2), null, null, null, null, Item.ROWTYPE_DATE, null));
        lastDate = cursor.getString(2);
      }
      // Presentation titles are used as stored, unlike session names, which pass through
      // Common.toSessionNameWithKyosai.
      endais.add(new Item(cursor.getString(0), 
          cursor.getString(1), 
          cursor.getString(2), 
          cursor.getString(3), 
          cursor.getString(4).replaceAll("^0", ""), 
          cursor.getString(5).replaceAll("^0", ""), 
          cursor.getString(6), 
          Item.ROWTYPE_DATA, 
          Item.IS_ENDAI));
    }
    cursor.close();
    
    // Same rule as for sessions: the heading is added only when rows exist.
    if (endais.size() > 0) {
      // 演題・発表見出し
      objects_.add(new Item(null, getResources().getString(ResourceConverter.convertId(R.string.ja_syozokuEndaiTitle)), null, null, null, null, null, Item.ROWTYPE_POST, null));
      
      // 配列にデータを追加
      objects_.addAll(endais);
    }
    
    // 接続を閉じる
    mDB.close();
    
    // アダプタを生成し、データ配列を関連付ける
    customAdapter_ = new CustomAdapter(this, 0, objects_);
    // リストビューのデータに組み込む
    setListAdapter(customAdapter_);

  }
  
  @Override
  public void onResume() {
    // Runs on every return to the screen, so the font buttons are rebuilt and the bookmark image
    // re-reads its state from the database, reflecting changes made elsewhere.
    super.onResume();
    
    // フォントリサイマイザにコールバックインターフェースを登録する
    FontUtil fontUtil = new FontUtil(
        this, 
        (ImageView)findViewById(R.id.small), 
        (ImageView)findViewById(R.id.large));
    fontUtil.setFontSize(0);
    
    // ブックマークボタンの準備
    final ImageView bookmark = (ImageView)findViewById(R.id.bookmark);
    // In LANGUAGE_MODE 0 the button is hidden and no listeners are attached.
    if (ResourceConverter.LANGUAGE_MODE == 0) {
      bookmark.setVisibility(View.INVISIBLE);
    } else {
      bookmark.setVisibility(View.VISIBLE);
      // 接続を作成し、DBをオープンする
      MySQLiteOpenHelper helper = new MySQLiteOpenHelper(this.getApplicationContext());
      // Opened only to read the current bookmark state and closed right after; each listener below
      // opens its own connection per event.
      SQLiteDatabase mDB = helper.getReadableDatabase();
      
      // 開始時のステータス確認
      if (BookmarkShozoku.isBookmarked(Common.toDisplayName(name_), mDB)) {
        // The name from toDisplayName is the bookmark key, the same text shown in the name row.
        bookmark.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on));
      } else {
        bookmark.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));
      }
      
      // 接続を閉じる
      mDB.close();
      
      // ボタン押下の処理
      bookmark.setOnTouchListener(new View.OnTouchListener() {
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          
          // 接続を作成し、DBをオープンする
          MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
          SQLiteDatabase mDB = helper.getReadableDatabase();
          
          // Shows the tap variant of the current state while the finger is down; any other action,
          // including UP and CANCEL, restores the plain image.
          switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
              if (BookmarkShozoku.isBookmarked(Common.toDisplayName(name_), mDB)) {
                ((ImageView)v).setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on_tap));
              } else {
                ((ImageView)v).setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off_tap));
              }
              break;
            default:
              if (BookmarkShozoku.isBookmarked(Common.toDisplayName(name_), mDB)) {
                ((ImageView)v).setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on));
              } else {
                ((ImageView)v).setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));
              }
              break;
          }
          
          // 接続を閉じる
          mDB.close();
          
          // Returning false leaves the event unconsumed, so the view still fires the click
          // listener below.
          return false;
        }
      });
      
      // ＯＮＣＬＩＣＫリスナーを登録する
      bookmark.setOnClickListener(new View.OnClickListener() {
        // Toggles by reading the stored state rather than the current image, so the database
        // decides the direction. Either branch sets the refresh flag through Common before
        // updating the image.
        @Override
        public void onClick(View v) {
          // ブックマーク領域に保存する
          // 接続を作成し、DBをオープンする
          MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
          SQLiteDatabase db = helper.getReadableDatabase();
          
          // 保存
          if (BookmarkShozoku.isBookmarked(Common.toDisplayName(name_), db)) {
            BookmarkShozoku.resetBookmark(Common.toDisplayName(name_), db);
            // 画面更新フラグをＯＮにする
            Common.setRefreshForBookmark(ShozokuActivity.this);
            ((ImageView)v).setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));
          } else {
            BookmarkShozoku.setBookmark(Common.toDisplayName(name_), db);
            // 画面更新フラグをＯＮにする
            Common.setRefreshForBookmark(ShozokuActivity.this);
            ((ImageView)v).setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on));
          }
          
          // 接続を閉じる
          db.close();
        }
        
        /**
         * 現在対象の情報取得クエリを取得する
         * @param isSession 本プロパティが存在 かつTRUEの場合セッション用クエリとする
         * @return 該当のクエリ
         */
        @SuppressWarnings("unused")
        private String getIdSqlOfCurrent(boolean isSession) {
          return isSession ? 
              "SELECT fk_trn_session, display_order FROM trn_sikai_shozoku WHERE shozoku_name = ? ORDER BY fk_trn_session, display_order" :
                "SELECT fk_trn_endai, display_order FROM trn_chosha_shozoku WHERE shozoku_name = ? ORDER BY fk_trn_endai, display_order";
        }
        
        /**
         * 遷移先の所属取得クエリを取得する
         * @param isSession 本プロパティが存在 かつTRUEの場合セッション用クエリとする
         * @return 該当のクエリ
         */
        @SuppressWarnings("unused")
        private String getNameSqlOfAnother(boolean isSession) {
          return isSession ? 
              "SELECT shozoku_name FROM trn_sikai_shozoku WHERE fk_trn_session = ? AND display_order = ?" :
                "SELECT shozoku_name FROM trn_chosha_shozoku WHERE fk_trn_endai = ? AND  display_order = ?";
        }
        
      });
    }
    
  }
  
  /**
   * Callback from FontCallbackInterface. notifyDataSetChanged rebinds the visible rows, and
   * getView reads MyFontSize again for each text it sets.
   */
  @Override
  public void doToModifyFont() {
    if (customAdapter_ != null) {
      customAdapter_.notifyDataSetChanged();
    }
  }
  
  /**
   * 内部アダプタークラス
   */
  class CustomAdapter extends ArrayAdapter<Item> {
    private LayoutInflater inflater;
    /**
     * The resource ID passed to super is never used, because getView inflates its own layout.
     */
    public CustomAdapter(Context context, int textViewResourceId, List<Item> items) {
      super(context, textViewResourceId, items);
      // LayoutInflaterを生成
      inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Every row uses the layout zacho_enja_list_row, whose name, post, date and table regions are
     * shown or hidden by row type. A recycled view may come from any row type, so every branch
     * sets the visibility of the regions and rewrites the texts it shows.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
      final Item item = getItem(position);
      // The post text gets this default only on inflation; POST rows overwrite it on every bind.
      if (view == null) {
        view = inflater.inflate(R.layout.zacho_enja_list_row, null);
        
        TextView textView00 = (TextView)view.findViewById(R.id.post);
        // "座長/演者"を設定
        textView00.setText(getString(ResourceConverter.convertId(R.string.ja_zatyo)));
      }
      if (item.isName()) {
        // アイコン
        ImageView icon = (ImageView)view.findViewById(R.id.nameIcon);
        // The icon file is decoded from the app's image directory each time this row is bound.
        String path = new File(MyResources.getImgPath(ShozokuActivity.this), "syozoku.png").getPath();
        Bitmap bmp = BitmapFactory.decodeFile(path);
        icon.setImageBitmap(bmp);
        
        // 名前
        TextView textView01 = (TextView)view.findViewById(R.id.name);
        textView01.setText(item.getTitle());
        // フォントサイズをセッティング
        textView01.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
        
        LinearLayout linearLayoutName = (LinearLayout)view.findViewById(R.id.nameLayout);
        LinearLayout linearLayoutPost = (LinearLayout)view.findViewById(R.id.postLayout);
        LinearLayout linearLayoutDate = (LinearLayout)view.findViewById(R.id.dateLayout);
        TableLayout tableLayout = (TableLayout)view.findViewById(R.id.table);
        // アイテムタイプ別の表示設定
        linearLayoutName.setVisibility(View.VISIBLE);
        linearLayoutPost.setVisibility(View.GONE);
        linearLayoutDate.setVisibility(View.GONE);
        tableLayout.setVisibility(View.GONE);
        
      } else if (item.isPost()) {
        // "演題/発表"
        TextView textView02 = (TextView)view.findViewById(R.id.post);
        textView02.setText(item.getTitle());
        // フォントサイズをセッティング
        textView02.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
        
        LinearLayout linearLayoutName = (LinearLayout)view.findViewById(R.id.nameLayout);
        LinearLayout linearLayoutPost = (LinearLayout)view.findViewById(R.id.postLayout);
        LinearLayout linearLayoutDate = (LinearLayout)view.findViewById(R.id.dateLayout);
        TableLayout tableLayout = (TableLayout)view.findViewById(R.id.table);
        // アイテムタイプ別の表示設定
        linearLayoutName.setVisibility(View.GONE);
        linearLayoutPost.setVisibility(View.VISIBLE);
        linearLayoutDate.setVisibility(View.GONE);
        tableLayout.setVisibility(View.GONE);
        
      } else if (item.isDate()) {
        // 日付
        TextView textView03 = (TextView)view.findViewById(R.id.date);
        textView03.setText(item.getDate());
        // フォントサイズをセッティング
        textView03.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
        
        LinearLayout linearLayoutName = (LinearLayout)view.findViewById(R.id.nameLayout);
        LinearLayout linearLayoutPost = (LinearLayout)view.findViewById(R.id.postLayout);
        LinearLayout linearLayoutDate = (LinearLayout)view.findViewById(R.id.dateLayout);
        TableLayout tableLayout = (TableLayout)view.findViewById(R.id.table);
        // アイテムタイプ別の表示設定
        linearLayoutName.setVisibility(View.GONE);
        linearLayoutPost.setVisibility(View.GONE);
        linearLayoutDate.setVisibility(View.VISIBLE);
        tableLayout.setVisibility(View.GONE);
        
      } else {
        // テーブル領域
        TableLayout layout = (TableLayout)view.findViewById(R.id.table);
        // A new listener replaces the old one on each bind, so a recycled view acts on the item it
        // currently shows.
        layout.setClickable(true);
        // リスナーを登録する
        layout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            
            // The key is column 0 of the query that produced the row: the session key for session
            // rows, the presentation key for presentation rows.
            if (item.isSession()) {
              Intent intent = new Intent(ShozokuActivity.this, SessionInfoActivity.class);
              // 配列に格納するときにセットしたキーの値を保持インテントにセットする
              intent.putExtra("text", item.getKey());
              // セッション詳細画面に遷移する
              startActivity(intent);
            } else if (item.isEndai()) {
              // パスワードチェッカクラスを生成する
              PasswordChecker pChecker = new PasswordChecker(ShozokuActivity.this, item.getKey(), null);
              // パスワード確認ダイアログを生成表示する
              pChecker.showPasswordCheckDialog();
            }
          }
        });
        
        // セッションアイコン
        ImageView sessionIcon = (ImageView)view.findViewById(R.id.icon);
        // Only the two known kinds set an icon.
        if (item.isSession()) {
          String path = new File(MyResources.getImgPath(ShozokuActivity.this), "session.png").getPath();
          Bitmap bmp = BitmapFactory.decodeFile(path);
          sessionIcon.setImageBitmap(bmp);
        } else if (item.isEndai()) {
          String path = new File(MyResources.getImgPath(ShozokuActivity.this), "presen.png").getPath();
          Bitmap bmp = BitmapFactory.decodeFile(path);
          sessionIcon.setImageBitmap(bmp);
        }
        
        // "開催中"表示
        if (item.isNowOn()) {
          // The else branch hides the badge explicitly, because a recycled view may still show it
          // from an earlier ongoing row.
          ImageView nowOnImg = (ImageView)view.findViewById(R.id.nowOn);
          nowOnImg.setImageResource(ResourceConverter.convertId(R.drawable.ongoing_ja));
          nowOnImg.setVisibility(ImageView.VISIBLE);
        } else {
          ImageView nowOnImg = (ImageView)view.findViewById(R.id.nowOn);
          nowOnImg.setVisibility(ImageView.GONE);
        }
        
        // タイトル
        TextView textView10 = (TextView)view.findViewById(R.id.title);
        // The title passes through Common.toPlainText before display.
        textView10.setText(Common.toPlainText(item.getTitle()));
        // フォントサイズをセッティング
        textView10.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
        
        // 時間～時間/会場名
        TextView textView11 = (TextView)view.findViewById(R.id.timeAndKaijo);
        // Reads like "9:30 - 10:15 / venue name".
        textView11.setText(item.getTime() + " / " + item.getKaijo());
        // フォントサイズをセッティング
        textView11.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
        
        // 矢印
        ImageView imageView = (ImageView)view.findViewById(R.id.arrow);
        String path = new File(MyResources.getImgPath(ShozokuActivity.this), "arrow03.png").getPath();
        Bitmap bmp = BitmapFactory.decodeFile(path);
        imageView.setImageBitmap(bmp);
        
        LinearLayout linearLayoutName = (LinearLayout)view.findViewById(R.id.nameLayout);
        LinearLayout linearLayoutPost = (LinearLayout)view.findViewById(R.id.postLayout);
        LinearLayout linearLayoutDate = (LinearLayout)view.findViewById(R.id.dateLayout);
        // アイテムタイプ別の表示設定
        linearLayoutName.setVisibility(View.GONE);
        linearLayoutPost.setVisibility(View.GONE);
        linearLayoutDate.setVisibility(View.GONE);
        // The table region is made visible after the three heading regions are hidden.
        layout.setVisibility(View.VISIBLE);
        
      }
      
      return view;
    }

  }
}

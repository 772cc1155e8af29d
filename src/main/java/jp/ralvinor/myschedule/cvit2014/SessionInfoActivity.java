/*
 * Shows one session's details in a WebView whose HTML is built from template files, with
 * placeholders filled from rows read through MySQLiteOpenHelper. onCreate takes the session id
 * from the intent's "text" extra, builds and loads the page through showSession, and sets up the
 * font-size and home buttons. onResume then sets up the review, memo and bookmark buttons and
 * reapplies the stored font size. Bookmark state lives in bookmarks_ and items_ and reaches the
 * page as a call to its editBookmark script, with one boolean per endai row. That call is either
 * sent at once or held in script_ until CustomClient sees the page finish loading. The page calls
 * back into the activity through JavaScriptInterface, registered as "Android".
 */
package jp.ralvinor.myschedule.cvit2014;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.ralvinor.myschedule.cvit2014.util.PasswordChecker;
import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

public class SessionInfoActivity extends Activity {

   /** 再表示か否か */
   private boolean isRefresh_ = false;

   /** しおり情報 */
   private boolean[] bookmarks_ = new boolean[0];

   /** 評価ボタンイメージ */
   private int reviewBtnResource_ = 0;
   /** 評価ボタンイメージ（タップしている場合） */
   private int reviewBtnTapResource_ = 0;
   /** セッションID */
   private int sessionId_;
   /** フォントサイズ縮小ボタン */
   private ImageView smallBtn_;
   /** フォントサイズ拡大ボタン */
   private ImageView largeBtn_;
   /**  しおりボタン */
   private ImageView toggleButton_;
   /** WebView */
   private WebView webView_;
   /**
    * しおりから遷移してきたか否か
    */
   private boolean isFromBookmark_ = false;
   /**
    * しおりアイテムリスト
    */
   private List<Integer> items_ = null;
   /**
    * スクリプト
    */
   private String script_ = "";
   /** 開催場所マップボタン */
   private ImageView mapBtn_;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      Common.outputMemoryLog(this);
      super.onCreate(savedInstanceState);
      setContentView(R.layout.session_info);

      // ResourceConverter keeps the language in a static field, so it is set before any convertId
      // or convertFile call below.
      ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());

      TextView titleText = (TextView) findViewById(R.id.TextView01);
      titleText.setText(ResourceConverter.convertId(R.string.ja_sessionInfoTitle));

      // Built in code rather than found in the layout; showSession adds it to LinearLayout02 after
      // loading the HTML.
      webView_ = new WebView(this);
      webView_.setVerticalScrollbarOverlay(true);

      mapBtn_ = (ImageView) findViewById(R.id.map);

      smallBtn_ = (ImageView) findViewById(R.id.small);
      largeBtn_ = (ImageView) findViewById(R.id.large);

      // id stays "" without extras. With extras, Integer.parseInt throws NumberFormatException on
      // non-numeric text.
      String id = "";
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
         id = extras.getString("text");
         sessionId_ = Integer.parseInt(id);
         // Only the presence of the key matters, not its value.
         if (extras.containsKey("isFromBookmark")) {
            isFromBookmark_ = true;
         }
      }

      // Runs after mapBtn_ is found and isFromBookmark_ is set, because showSession enables or
      // greys mapBtn_ and writes isFromBookmark_ into the {FROM_BOOKMARK} placeholder.
      showSession(id);

      MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
      SQLiteDatabase mDB = helper.getReadableDatabase();

      Cursor cursor = null;
      Integer fontSize = null;
      try {
         // Row 3 of sys_settei is the same row that setFontSize reads and updates.
         cursor = mDB.rawQuery("SELECT font_size FROM sys_settei WHERE pk_sys_settei = 3", new String[0]);
         cursor.moveToFirst();
         fontSize = cursor.getInt(0);
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      mDB.close();

      // Sizes move in steps of 2 between the bounds 12 and 16. For example, 14 enables both
      // buttons, while 12 greys the shrink button.
      if (fontSize > 12) {
         smallBtn_.setEnabled(true);
         smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin));
         // Returning false leaves the event unconsumed so the click listener still fires; this
         // listener only swaps the pressed and released images.
         smallBtn_.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
               switch (event.getAction()) {
               case MotionEvent.ACTION_DOWN:
                  smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_tap));
                  break;
               case MotionEvent.ACTION_UP:
               case MotionEvent.ACTION_CANCEL:
               default:
                  smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin));
                  break;
               }
               return false;
            }
         });
         smallBtn_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               setFontSize(-2);
            }
         });
      } else {
         smallBtn_.setEnabled(false);
         smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_gray));
      }

      // A stored size of 16 or more greys the enlarge button. At 14 it stays enabled, and one tap
      // stores 16.
      if (fontSize < 16) {
         largeBtn_.setEnabled(true);
         largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax));
         largeBtn_.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
               switch (event.getAction()) {
               case MotionEvent.ACTION_DOWN:
                  largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_tap));
                  break;
               case MotionEvent.ACTION_UP:
               case MotionEvent.ACTION_CANCEL:
               default:
                  largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax));
                  break;
               }
               return false;
            }
         });
         largeBtn_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               setFontSize(2);
            }
         });
      } else {
         largeBtn_.setEnabled(false);
         largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_gray));
      }

      ImageView homeBtn = (ImageView) findViewById(R.id.home);
      homeBtn.setOnTouchListener(new View.OnTouchListener() {

         public boolean onTouch(View v, MotionEvent event) {
            Common.outputMemoryLog(SessionInfoActivity.this);
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
               ((ImageView) v).setImageResource(ResourceConverter.convertId(R.drawable.btn_home_tap));
               break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            default:
               ((ImageView) v).setImageResource(ResourceConverter.convertId(R.drawable.btn_home));
               break;
            }
            return false;
         }
      });

      homeBtn.setOnClickListener(new View.OnClickListener() {

         public void onClick(View v) {

            Intent intent = new Intent(SessionInfoActivity.this, MainActivity.class);
            // CLEAR_TOP returns to an existing MainActivity in the task and finishes the
            // activities above it, including this one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("noUpdate", true);
            startActivity(intent);
         }
      });

   }

   /**
    * セッション情報を表示する。
    * @param text セッションID
    */
   private void showSession(String text) {

      // Clearing old children keeps a repeated call from stacking a second WebView in the layout.
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LinearLayout02);
      if (linearLayout.getChildCount() > 0) {
         linearLayout.removeAllViews();
      }

      // getHtml returns null when the template cannot be opened. In that case html stays "" and
      // only the map button and WebView setup below still run.
      StringBuffer sb = getHtml(ResourceConverter.convertFile("session_ja.html"));

      MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());

      SQLiteDatabase mDB = helper.getReadableDatabase();

      String keisikiName = "";
      String sessionName = "";
      String kaijoName = "";
      String kaisaibi = "";
      String startTime = "";
      String endTime = "";
      String kyosai = "";
      String description = "";
      int kaijoNo = 0;

      // Returns one row per session. Column 3, fk_mst_kaijo, becomes kaijoNo, which feeds both the
      // map button and the showSessionByKaijo link.
      String sql = "SELECT mst_keisiki.keisiki_name, trn_session.session_name, mst_kaijo.kaijo_name, fk_mst_kaijo, mst_nittei.kaisaibi, trn_session.start_time, trn_session.end_time, trn_session.kyosaisha_name, trn_session.description FROM trn_session INNER JOIN mst_keisiki ON trn_session.fk_mst_keisiki = mst_keisiki.pk_mst_keisiki INNER JOIN mst_nittei ON trn_session.fk_mst_nittei = mst_nittei.pk_mst_nittei INNER JOIN mst_kaijo ON trn_session.fk_mst_kaijo = mst_kaijo.pk_mst_kaijo WHERE pk_trn_session=?";

      Cursor cursor = null;
      try {
         cursor = mDB.rawQuery(sql, new String[] {text});
         // The getters below expect the query to return a row for the given id.
         cursor.moveToNext();
         keisikiName = cursor.getString(0);
         sessionName = cursor.getString(1);
         kaijoName = cursor.getString(2);
         kaijoNo = cursor.getInt(3);
         kaisaibi = cursor.getString(4);
         startTime = cursor.getString(5);
         endTime = cursor.getString(6);

         kyosai = cursor.getString(7);
         description = cursor.getString(8);
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }

      // For example, kaisaibi "X", start "9:00" and end "10:30" give "X 9:00 - 10:30".
      String date = String.format("%s %s - %s", kaisaibi, startTime, endTime);

      String html = "";

      if (sb != null) {

         html = sb.toString();
         // The page template receives the literal text true or false, readable by its script.
         if (isFromBookmark_) {
            html = html.replace("{FROM_BOOKMARK}", "true");
         } else {
            html = html.replace("{FROM_BOOKMARK}", "false");
         }
         // The page font size comes from MyFontSize, the value setFontSize saves, not from the
         // sys_settei row read in onCreate.
         String fontSizeString = Integer.toString(MyFontSize.getFontSize(getApplicationContext()));
         html = html.replace("{FONTSIZE}", fontSizeString);
         html = html.replace("{KEISHIKI}", keisikiName);
         html = html.replace("{SESSION}", sessionName);
         html = html.replaceAll("href=\"map\\:\\/\\/\\{KAIJONO\\}\"", "href=\"javascript:Android.showSessionByKaijo('" + kaijoNo + "');\"");
         html = html.replace("{KAIJO}", kaijoName);
         html = html.replace("{DATE}", date);

         // Null and empty both map to "", because String.replace throws NullPointerException when
         // the replacement is null.
         if (kyosai != null && !"".equals(kyosai)) {
            html = html.replace("{KYOSAI}", kyosai);
         } else {
            html = html.replace("{KYOSAI}", "");
         }

         if (description != null && !"".equals(description)) {
            html = html.replace("{NAIYO}", description);
         } else {
            html = html.replace("{NAIYO}", "");
         }

         // Collects one filled copy of session_endai.html per endai row.
         StringBuffer endaiBfr = new StringBuffer();

         try {
            String sessionEndai = getHtml(ResourceConverter.convertFile("session_endai.html")).toString();
            // The LEFT OUTER JOIN keeps rows that have no trn_bookmark entry. The bookmark column
            // holds the endai key when one exists.
            cursor = mDB.rawQuery(
                  "SELECT pk_trn_endai, endai_number, endai_name, trn_bookmark.fk_trn_endai AS bookmark, trn_endai.shoroku, kyodo_clear FROM trn_endai LEFT OUTER JOIN trn_bookmark ON trn_endai.pk_trn_endai = trn_bookmark.fk_trn_endai WHERE fk_trn_session = ? ORDER BY pk_trn_endai",
                  new String[] {text});
            // The array is sized from the row count before iterating, so idx stays in range and
            // aligns with row order.
            bookmarks_ = new boolean[cursor.getCount()];
            items_ = new ArrayList<Integer>();

            int idx = 0;
            while (cursor.moveToNext()) {
               String pkTrnEndai = cursor.getString(0);
               String endaiNo = cursor.getString(1);
               String endaiName = null;
               // A missing or empty endai name is shown as "－", and so is a missing shoroku below.
               if (cursor.getString(2) == null || "".equals(cursor.getString(2))) {
                  endaiName = "－";
               } else {
                  endaiName = cursor.getString(2);
               }
               // A positive bookmark value marks the row as bookmarked and records its endai key
               // in items_.
               if (cursor.getInt(3) > 0) {
                  bookmarks_[idx] = true;
                  items_.add(cursor.getInt(3));
               } else {
                  bookmarks_[idx] = false;
               }
               String shoroku;
               if (cursor.getString(4) == null || "".equals(cursor.getString(4))) {
                  shoroku = "－";
               } else {
                  shoroku = cursor.getString(4);
               }
               // When kyodo_clear is below 1, only the entry with display_order 1 is listed;
               // otherwise every trn_chosha row is listed in display_order.
               int kyodoClear = cursor.getInt(5);
               StringBuffer sqlBfr = new StringBuffer(
                     "SELECT chosha_name, post, shozoku_list, display_order FROM trn_chosha WHERE fk_trn_endai = ? ");
               if (kyodoClear < 1) {
                  sqlBfr.append("AND display_order = 1 ");
               }
               sqlBfr.append("ORDER BY display_order");
               StringBuffer choshaBfr = new StringBuffer();
               // The chosha template is read from storage again for every endai row.
               String endaiChosha = getHtml(ResourceConverter.convertFile("session_endai_chosha.html")).toString();
               Cursor subCursor = null;
               try {
                  subCursor = mDB.rawQuery(sqlBfr.toString(), new String[] {pkTrnEndai});
                  while (subCursor.moveToNext()) {
                     String chosha = subCursor.getString(0);
                     String post = subCursor.getString(1);
                     String shozokuList = subCursor.getString(2);

                     StringBuffer choshaNode = new StringBuffer();

                     // A non-empty post is placed in front of the name with "）" between them, so
                     // post "A" and name "B" give "A）B" once toDisplayName is applied.
                     if (post != null && !"".equals(post)) {
                        choshaNode.append(post);
                        choshaNode.append("）");
                     }
                     choshaNode.append(Common.toDisplayName(chosha));

                     // shozoku_list selects which trn_chosha_shozoku rows by display_order belong
                     // to this entry.
                     List<String> shozokus = getShozoku(mDB, pkTrnEndai, shozokuList);

                     StringBuffer wBfr = new StringBuffer();
                     // Names are joined with "/", for example ["X", "Y"] becomes "X/Y". The result
                     // is added after a <br> only when at least one name exists.
                     for (String shozoku : shozokus) {
                        if (wBfr.length() > 0) {
                           wBfr.append("/");
                        }
                        wBfr.append(shozoku);
                     }

                     if (wBfr.length() > 0) {
                        choshaNode.append("<br>");
                        choshaNode.append(wBfr.toString());
                     }
                     choshaBfr.append(endaiChosha.replace("{CHOSHA}", choshaNode.toString()));
                  }
               } finally {
                  if (subCursor != null) {
                     subCursor.close();
                  }
               }

               // BOOKMARK_CLASS is always filled with "noBookmark" here. The real bookmark state
               // is applied afterwards by the editBookmark call that onResume prepares.
               endaiBfr.append(sessionEndai.replace("{ENDAINO}", endaiNo).replace("{ENDAI}", endaiName).replace("{BOOKMARK_CLASS}", "noBookmark").replace("{CHOSHA_TABLE}", choshaBfr.toString()).replace("{SHOROKU}", shoroku).replace("{ENDAI_ONCLICK}", "href=\"javascript:Android.showEndai('" + pkTrnEndai + "');\""));
               idx++;
            }
         } finally {
            if (cursor != null) {
               cursor.close();
            }
         }

         if (endaiBfr.length() > 0) {
            html = html.replace("{ENDAI_TABLE}", endaiBfr.toString());
         } else {
            html = html.replace("{ENDAI_TABLE}", "");
         }

         try {
            // Placeholders are numbered from 1, so the first trn_sikai row in display_order fills
            // {ZATYO1}, the second {ZATYO2}, and so on.
            int idx = 1;
            cursor = mDB.rawQuery("SELECT post, sikai_name, shozoku_list FROM trn_sikai WHERE fk_trn_session=? ORDER BY display_order", new String[] {text});
            while (cursor.moveToNext()) {
               // The raw name is kept so the search link below is built from the name alone,
               // without the post prefix or affiliation text.
               String sikaiNameOrg = cursor.getString(1);
               String sikaiName = Common.toDisplayName(cursor.getString(1));
               String shozokuList = cursor.getString(2);
               // The post prefix is added only when there is a non-empty name to attach it to.
               if (sikaiName != null && !sikaiName.equals("")) {
                  if (cursor.getString(0) != null && !cursor.getString(0).equals("")) {
                     sikaiName = cursor.getString(0) + "）" + sikaiName;
                  }
               }

               if (shozokuList != null && !shozokuList.equals("")) {
                  Cursor subCursor = null;
                  try {
                     // shozokuList is inserted into the SQL text as the IN list, so it must be
                     // valid list syntax there, such as "1,2".
                     subCursor = mDB.rawQuery(String.format("SELECT shozoku_name FROM trn_sikai_shozoku WHERE fk_trn_session=? AND display_order IN (%s) ORDER BY display_order", shozokuList), new String[] {text});
                     String sikaiShozoku = "";
                     String sp = "";
                     while (subCursor.moveToNext()) {
                        // sp is "" for the first name and "/" afterwards, so "X" then "Y" gives
                        // "X/Y".
                        sikaiShozoku += sp + Common.toPlainText(subCursor.getString(0));
                        sp = "/";
                     }
                     sikaiName += "<br>" + sikaiShozoku;
                  } finally {
                     if (subCursor != null) {
                        subCursor.close();
                     }
                  }
               }

               if (sikaiName != null) {
                  html = html.replace("{ZATYO" + idx + "}", sikaiName);
                  html = html.replace("href=\"zatyo://" + idx + "\"", "href=\"javascript:Android.searchSessionByZatyo('" + Common.toDisplayName(sikaiNameOrg) + "');\"");
               } else {
                  html = html.replace("{ZATYO" + idx + "}", "");
               }
               idx++;
            }
         } finally {
            if (cursor != null) {
               cursor.close();
            }
         }
         // Removes placeholders left over when there are fewer rows than placeholders. The pattern
         // is greedy and "." stops at line ends, so on one line it removes from the first "{ZATYO"
         // up to the last "}".
         html = html.replaceAll("\\{ZATYO.*\\}", "");
      }

      // kaijoNo is reassigned inside the try block, so it cannot be captured by the click listener
      // below; this copy can.
      int mapNumber = kaijoNo;

      // Checked while mDB is still open, before it is closed a few lines below.
      if (Common.isExistKaijo(mDB, mapNumber) == true) {
         mapBtn_.setEnabled(true);
         mapBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_shoroku_map));
      } else {
         mapBtn_.setEnabled(false);
         mapBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_shoroku_map_gray));
      }

      mDB.close();

      mapBtn_.setOnTouchListener(new View.OnTouchListener() {

         public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
               mapBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_shoroku_map_tap));
               break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            default:
               mapBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_shoroku_map));
               break;
            }
            return false;
         }
      });
      mapBtn_.setOnClickListener(new View.OnClickListener() {

         public void onClick(View v) {
            // マップ

            Intent intent = new Intent(SessionInfoActivity.this, PinDropMapActivity.class);
            intent.putExtra("no", mapNumber);
            startActivity(intent);
         }
      });

      // JavaScript must be on for the javascript: links built above and for the editBookmark and
      // font-size calls sent with loadUrl.
      this.webView_.getSettings().setJavaScriptEnabled(true);
      webView_.setWebViewClient(new CustomClient());
      // The name "Android" must match the javascript:Android.* links written into the HTML.
      webView_.addJavascriptInterface(new JavaScriptInterface(this), "Android");
      // The base URL points at the image directory, so relative image paths in the templates
      // resolve to files there.
      webView_.loadDataWithBaseURL("file://" + MyResources.getImgPath(this).getPath() + "/", html, "text/html", "UTF-8", "about:blank");

      linearLayout.addView(webView_);

   }

   /**
    * HTMLファイルを読み込みStringBufferを返す。
    * @param fileName ファイル名
    * @return HTML内容
    */
   private StringBuffer getHtml(String fileName) {
      // Reads the template from MyResources.getHtmlPath one char at a time using the platform
      // default charset.
      BufferedReader br = null;
      StringBuffer sb = null;
      try {
         br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(MyResources.getHtmlPath(this), fileName))));
         // sb is created only after the file opens. A failed open therefore returns null, while a
         // failure partway through reading returns the text read so far.
         sb = new StringBuffer();
         int c;
         while ((c = br.read()) != -1) {
            sb.append((char) c);
         }
      } catch (Exception e) {
         // Any exception is logged and swallowed, so callers must handle a null or partial result.
         Log.w("MySchedule", e.getMessage());
      } finally {
         if (br != null) {
            try {
               br.close();
            } catch (IOException e) {
               // ignore
            }
         }
      }

      return sb;
   }

   /**
    * 所属情報を取得する。
    * @param mDB データベース
    * @param fkTrnEndai 演題ID
    * @param shozoku 所属リスト
    * @return 所属情報
    */
   private List<String> getShozoku(SQLiteDatabase mDB, String fkTrnEndai, String shozoku) {

      List<String> list = new ArrayList<String>();

      Cursor cursor = null;
      try {
         // Both arguments become part of the SQL text and no bind arguments are passed. fkTrnEndai
         // must be a number in text form and shozoku a valid IN list.
         cursor = mDB.rawQuery(String.format("SELECT shozoku_name FROM trn_chosha_shozoku WHERE fk_trn_endai = %s AND display_order IN (%s) ORDER BY display_order", fkTrnEndai, shozoku), null);
         while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }

      return list;
   }

   /** 
    * しおりのパラメータを取得する。
    * @return しおりパラメータ（JavaScript形）
    */
   private String getBookmarkParam() {
      // For example, {true, false, true} becomes "true, false, true". An empty array yields "",
      // which makes the call editBookmark().
      StringBuffer strBfr = new StringBuffer();
      for (boolean bookmark : this.bookmarks_) {
         if (strBfr.length() > 0) {
            strBfr.append(", ");
         }
         strBfr.append(bookmark);
      }
      return strBfr.toString();
   }

   /**
    * 現在のしおりを取得する。
    */
   private void getLatestBookmark() {
      int idx = 0;

      MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
      SQLiteDatabase mDB = helper.getReadableDatabase();

      Cursor cursor = null;
      try {
         // Uses the same join, filter and ordering as the endai query in showSession, so indexes
         // line up with the rows already drawn in the page.
         cursor = mDB.rawQuery(
               "SELECT trn_bookmark.fk_trn_endai AS bookmark FROM trn_endai LEFT OUTER JOIN trn_bookmark ON trn_endai.pk_trn_endai = trn_bookmark.fk_trn_endai WHERE fk_trn_session = ? ORDER BY pk_trn_endai",
               new String[] {Integer.toString(this.sessionId_)});
         // bookmarks_ and items_ are replaced rather than updated, so stale entries from before
         // the change are dropped.
         bookmarks_ = new boolean[cursor.getCount()];
         this.items_ = new ArrayList<Integer>();
         while (cursor.moveToNext()) {
            if (cursor.getInt(0) > 0) {
               bookmarks_[idx] = true;
               this.items_.add(cursor.getInt(0));
            } else {
               bookmarks_[idx] = false;
            }
            idx++;
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
         if (mDB != null) {
            mDB.close();
         }
      }
   }

   @Override
   public void onResume() {
      Common.outputMemoryLog(this);
      super.onResume();

      // 戻ってきた時の処理
      if (this.isRefresh_) {
         getLatestBookmark();
         isRefresh_ = false;
         webView_.loadUrl(String.format("javascript:editBookmark(%s);", this.getBookmarkParam()));
      } else {
         this.script_ = String.format("javascript:editBookmark(%s);", this.getBookmarkParam());
      }

      MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
      SQLiteDatabase mDB = helper.getReadableDatabase();

      // Type "1" is used for this screen throughout: in the evaluation and memo queries and in the
      // extras sent to EvaluateActivity and MemoActivity.
      this.setReviewButtonImage(mDB, Integer.toString(this.sessionId_), Integer.toString(1));

      ImageView evaluateBtn = (ImageView) findViewById(R.id.evaluate);
      // The image is set on every resume, so a review saved in EvaluateActivity shows when the
      // user comes back.
      evaluateBtn.setImageResource(this.reviewBtnResource_);
      evaluateBtn.setOnTouchListener(new View.OnTouchListener() {

         public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
               ((ImageView) v).setImageResource(reviewBtnTapResource_);
               break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            default:
               ((ImageView) v).setImageResource(reviewBtnResource_);
               break;
            }
            return false;
         }
      });
      evaluateBtn.setOnClickListener(new View.OnClickListener() {

         public void onClick(View v) {

            Intent intent = new Intent(SessionInfoActivity.this, EvaluateActivity.class);
            intent.putExtra("id", Integer.toString(sessionId_));
            intent.putExtra("type", Integer.toString(1));
            startActivity(intent);
         }
      });

      final ImageView memoButton = (ImageView) findViewById(R.id.memo);
      // hasMemo opens the database and runs a count each time it is called, including on every
      // touch event below.
      if (this.hasMemo()) {
         memoButton.setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_on));
      } else {
         memoButton.setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_off));
      }
      memoButton.setOnTouchListener(new View.OnTouchListener() {
         public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
               if (hasMemo()) {
                  memoButton.setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_on_tap));
               } else {
                  memoButton.setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_off_tap));
               }

               break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            default:
               if (hasMemo()) {
                  memoButton.setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_on));
               } else {
                  memoButton.setImageResource(ResourceConverter.convertId(R.drawable.btn_memo_off));
               }
               break;
            }
            return false;
         }
      });
      memoButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
            SQLiteDatabase mDB = helper.getReadableDatabase();
            // Reads the session name and kyosaisha to build the memo screen title.
            Cursor cursor = mDB.query("trn_session", new String[] {"session_name", "kyosaisha_name"}, "pk_trn_session = ?", new String[] {String.valueOf(sessionId_)}, null, null, null);
            cursor.moveToNext();
            String title = Common.toSessionNameWithKyosai(getResources(), cursor.getString(0), cursor.getString(1));
            cursor.close();
            mDB.close();
            Intent intent = new Intent(SessionInfoActivity.this, MemoActivity.class);
            intent.putExtra("memoId", String.valueOf(sessionId_));
            intent.putExtra("type", String.valueOf(1));
            intent.putExtra("title", title);
            startActivity(intent);
         }
      });

      toggleButton_ = (ImageView) findViewById(R.id.bookmark);
      // mDB is still open here and is closed just below, after the bookmark image is chosen.
      if (Bookmark.isSessionBookmarked(sessionId_, mDB)) {
         toggleButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on));
      } else {
         toggleButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));
      }

      mDB.close();

      toggleButton_.setOnTouchListener(new View.OnTouchListener() {

         public boolean onTouch(View v, MotionEvent event) {

            // Every touch event opens the database to read the current bookmark state for the
            // pressed or released image.
            MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
            SQLiteDatabase mDB = helper.getWritableDatabase();

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
               if (Bookmark.isSessionBookmarked(sessionId_, mDB)) {
                  toggleButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on_tap));
               } else {
                  toggleButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off_tap));
               }

               break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            default:
               if (Bookmark.isSessionBookmarked(sessionId_, mDB)) {
                  toggleButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on));
               } else {
                  toggleButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));
               }

               break;
            }

            mDB.close();

            return false;
         }
      });
      toggleButton_.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {

            MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
            SQLiteDatabase mDB = helper.getWritableDatabase();

            // If any bookmark exists for the session, all of them are reset; otherwise all are
            // set. The image changes to the new state, and Common.setRefreshForBookmark is called,
            // only when the Bookmark call returns true.
            if (Bookmark.isSessionBookmarked(sessionId_, mDB)) {

               toggleButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on));
               if (Bookmark.resetAllBookmarks(sessionId_, mDB, SessionInfoActivity.this)) {
                  Common.setRefreshForBookmark(SessionInfoActivity.this);
                  toggleButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));
               }

            } else {

               toggleButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_off));

               if (Bookmark.setAllBookmarks(sessionId_, mDB, SessionInfoActivity.this)) {
                  Common.setRefreshForBookmark(SessionInfoActivity.this);
                  toggleButton_.setImageResource(ResourceConverter.convertId(R.drawable.btn_bookmark_on));
               }
            }

            mDB.close();
            // Rereads the bookmark rows after the toggle and pushes them to the loaded page so
            // each row matches the button.
            getLatestBookmark();
            webView_.loadUrl(String.format("javascript:editBookmark(%s);", getBookmarkParam()));
         }
      });

      // A step of 0 leaves the stored size unchanged but refreshes both button states and applies
      // the size to the page.
      setFontSize(0);

   }

   private void setReviewButtonImage(SQLiteDatabase db, String id, String type) {
      Cursor cursor = null;
      try {
         // Counts rows with status 1 for this id and type; any such row selects the "on" images.
         cursor = db.rawQuery("SELECT COUNT(*) FROM trn_evaluation WHERE pk_trn_evaluation=? AND type=? AND status=1", new String[] {id, type});
         cursor.moveToFirst();
         if (cursor.getInt(0) > 0) {
            reviewBtnResource_ = ResourceConverter.convertId(R.drawable.review_on);
            reviewBtnTapResource_ = ResourceConverter.convertId(R.drawable.review_on_tap);
         } else {
            reviewBtnResource_ = ResourceConverter.convertId(R.drawable.review);
            reviewBtnTapResource_ = ResourceConverter.convertId(R.drawable.review_tap);
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }

   @Override
   public void onPause() {
      Common.gcForLowSpec();
      super.onPause();
   }

   /**
    * メモがあるかどうか
    * @return true or false
    */
   private boolean hasMemo() {
      MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
      SQLiteDatabase mDB = helper.getReadableDatabase();
      // The memo is keyed by the session id together with type 1.
      Cursor cursor = mDB.rawQuery("SELECT COUNT(*) FROM trn_memo WHERE pk_trn_memo = ? AND type = ?", new String[] {String.valueOf(sessionId_), String.valueOf(1)});
      cursor.moveToFirst();
      int count = cursor.getInt(0);
      cursor.close();
      mDB.close();
      return count > 0;
   }

   /**
    * フォントサイズを変更する。
    * @param point 増減量
    */
   private void setFontSize(int point) {

      // Reads the stored size, adds point, writes it back and saves it through MyFontSize. For
      // example, 14 with point 2 stores 16: shrink stays enabled and enlarge is greyed.
      MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
      SQLiteDatabase mDB = helper.getReadableDatabase();

      String sql = "SELECT font_size FROM sys_settei WHERE pk_sys_settei = 3";
      Cursor cursor = mDB.rawQuery(sql, new String[0]);
      cursor.moveToFirst();
      Integer fontSize = cursor.getInt(0);
      cursor.close();
      Integer newFontSize = fontSize + point;

      ContentValues values = new ContentValues();
      values.put("font_size", newFontSize);
      mDB.update("sys_settei", values, "pk_sys_settei=3", null);

      if (newFontSize > 12) {
         smallBtn_.setEnabled(true);
         smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin));
         // Listeners are attached again on every call, replacing the ones set in onCreate or in an
         // earlier call.
         smallBtn_.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
               switch (event.getAction()) {
               case MotionEvent.ACTION_DOWN:
                  smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_tap));
                  break;
               case MotionEvent.ACTION_UP:
               case MotionEvent.ACTION_CANCEL:
               default:
                  smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin));
                  break;
               }
               return false;
            }
         });
         smallBtn_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               // The pressed image is shown before the recursive call, which then resets the image
               // from the new size.
               smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_tap));
               setFontSize(-2);
            }
         });
      } else {
         smallBtn_.setEnabled(false);
         smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_gray));
      }

      if (newFontSize < 16) {
         largeBtn_.setEnabled(true);
         largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax));
         largeBtn_.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
               switch (event.getAction()) {
               case MotionEvent.ACTION_DOWN:
                  largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_tap));
                  break;
               case MotionEvent.ACTION_UP:
               case MotionEvent.ACTION_CANCEL:
               default:
                  largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax));
                  break;
               }
               return false;
            }
         });
         largeBtn_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_tap));
               setFontSize(2);
            }
         });
      } else {
         largeBtn_.setEnabled(false);
         largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_gray));
      }

      mDB.close();

      // The saved value is what showSession reads when filling {FONTSIZE}.
      MyFontSize.saveFontSize(this.getApplicationContext(), newFontSize);

      // With a saved size of 16 this sends javascript:document.body.style.fontSize=16 + 'px' to
      // the page.
      String jscript = String.format("javascript:document.body.style.fontSize=%s + 'px'", Integer.toString(MyFontSize.getFontSize(this.getApplicationContext())));
      this.webView_.loadUrl(jscript);
   }

   /**
    * JavaScriptコールバックインターフェース
    */
   class JavaScriptInterface {

      Context context_;

      /**
       * コンストラクタ。
       * @param context コンテキスト
       */
      JavaScriptInterface(Context context) {
         this.context_ = context;
      }

      /**
       * The methods of this class are reached from the page through the "Android" interface rather
       * than from Java code.
       */
      @SuppressWarnings("unused")
      public void showSessionByKaijo(String kaijoNo) {
         // kaijoNo arrives as the string written into the link, for example '5'.
         Intent intent = new Intent(SessionInfoActivity.this, KaijoKaisaiSessionListActivity.class);
         intent.putExtra("kaijoNo", kaijoNo);
         startActivity(intent);
      }

      @SuppressWarnings("unused")
      public void showEndai(String endaiId) {
         // Setting the flag before leaving makes the next onResume reload bookmark state, since
         // the dialog's flow may change bookmarks.
         isRefresh_ = true;

         String items = null;
         // items_ is passed only when the screen was opened from a bookmark. ArrayList.toString
         // gives text such as "[3, 7]"; otherwise null is passed.
         if (isFromBookmark_) {
            items = items_.toString();
         }
         PasswordChecker pChecker = new PasswordChecker(SessionInfoActivity.this, endaiId, items);
         pChecker.showPasswordCheckDialog();
      }

      @SuppressWarnings("unused")
      public void searchSessionByZatyo(String sikai) {
         Intent intent = new Intent(SessionInfoActivity.this, ZachoEnjaActivity.class);
         intent.putExtra("name", sikai);
         startActivity(intent);
      }

      @SuppressWarnings("unused")
      public void showChart(String fileName) {
         Intent intent = new Intent(SessionInfoActivity.this, ZuhyoActivity.class);
         intent.putExtra("imgFileName", fileName);
         startActivity(intent);
      }

      @SuppressWarnings("unused")
      public void back() {
         // Closes this activity, for use by a back control in the page.
         finish();
      }
   }

   /**
    * カスタムHTMLクライアント。
    */
   private class CustomClient extends WebViewClient {

      @Override
      public void onPageFinished(WebView view, String url) {
         // The pending script runs only once and is then cleared, so later page loads do not
         // repeat it.
         if (script_ != null && !"".equals(script_)) {
            view.loadUrl(script_);
            script_ = "";
         }
      }

   } // End of Class

}

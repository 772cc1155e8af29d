/*
 * Shows a venue screen in portrait with three parts: a map image in a web view, a list of names
 * from a string array, and a search icon that offers database venues in a dialog. onCreate wires
 * every view. A list tap goes through startSecondActivity. An icon tap goes through showKaijoList,
 * which rebuilds kaijoList_ and a name list side by side, so a dialog index maps to the same venue
 * in both. The language mode is read from preferences before any resource id is converted.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

public class KaijoListActivity extends Activity {
  /**
   * Assigned only after builder.create(), and the dialog's click listener uses it to dismiss, so a
   * click can only arrive once it is set.
   */
  private AlertDialog kaijoDialog_                = null;
  private ArrayAdapter<String> kaijoAdapter_      = null;
  /**
   * Filled together with the dialog's name list, so index i in both refers to the same query row.
   */
  private List<Kaijo> kaijoList_                  = null;

  /**
   * Converts dp to pixels by screen density, rounding half up: at density 2.0, 50 becomes
   * (int)(100 + 0.5) = 100, and at 1.5 it becomes 75.
   */
  private int scale(int px) {
    final float scale = getResources().getDisplayMetrics().density;
    return (int) ((px * scale) + 0.5f);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setContentView(R.layout.kaijo_listview);

    // Must run before the convertId calls below, since those conversions follow the language mode.
    ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());
    {
      TextView tv = (TextView)findViewById(R.id.textKaijoList);
      tv.setText(ResourceConverter.convertId(R.string.ja_kaijoList));
    }

    {
      ImageView imgv = (ImageView)findViewById(R.id.selectKaijo);
      imgv.setOnTouchListener(new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
          // The tapped image shows only while the finger is down. Any other action, including up
          // or cancel, restores the normal image. Returning false leaves the event unconsumed, so
          // the click listener still fires.
          switch( event.getAction() ){
          case MotionEvent.ACTION_DOWN:
            ((ImageView)v).setImageResource(ResourceConverter.convertId(R.drawable.map_search_tap));
            break;
          default:
            ((ImageView)v).setImageResource(ResourceConverter.convertId(R.drawable.map_search));
            break;
          }
          return false;
        }
      });
      imgv.setOnClickListener(new View.OnClickListener(){
        public void onClick(View v){
          KaijoListActivity.this.showKaijoList();
        }
      });
    }

    {
      LinearLayout container = (LinearLayout)findViewById(R.id.kaijo_map);

      TouchableWebView imgv = new TouchableWebView(this, 0, true);

      imgv.setOnTouchListener(new View.OnTouchListener() {
        // Hold the action and time of the last event that was not treated as a double tap.
        private int     action_ = 0;
        private long    time_   = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
          boolean ret = false;
          // A double tap returns true and is not recorded, so the web view never receives it.
          // Every other event is passed on and remembered for the next check.
          if(isDoubleTap(event.getAction(), event.getEventTime())) {
            ret = true;
          } else {
            action_ = event.getAction();
            time_   = event.getEventTime();
          }
          return ret;
        }

        private boolean isDoubleTap(int event, long time) {
          boolean ret = false;
          // Example: an up at 1000 ms, then a down at 1300 ms, gives 1400 > 1300, so it is a
          // double tap. A down at 1400 ms does not count, because the comparison is strict.
          if(event == MotionEvent.ACTION_DOWN &&
             action_ == MotionEvent.ACTION_UP &&
             (time_ + 400) > time) {
            ret = true;
          }
          return ret;
        }
      });

      imgv.setKaijoList(true);
      imgv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
      imgv.setVerticalScrollbarOverlay(true);
      imgv.setHorizontalScrollBarEnabled(false);
      imgv.getSettings().setLoadWithOverviewMode(true);
      imgv.getSettings().setUseWideViewPort(true);
      imgv.getSettings().setBuiltInZoomControls(false);

      File file = new File(MyResources.getImgPath(this), ResourceConverter.convertFile("place_all_ja.png"));
      // The base URL is the image directory. The page holds only the image, at device width with
      // zero margin.
      imgv.loadDataWithBaseURL(
        "file://" + MyResources.getImgPath(this).getPath() + "/",
        String.format("<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body style='margin:0px;'><img src=\"file://%s\" /></body></html>", file.getPath()),
        "text/html",
        "UTF-8",
        "about:blank");

      // 画像サイズ作成
      BitmapFactory.Options options = new BitmapFactory.Options();
      // With inJustDecodeBounds set, only the size is read into outWidth and no bitmap is
      // allocated. On OutOfMemoryError the decode is retried once after a gc, and a second failure
      // propagates.
      options.inJustDecodeBounds = true;
      try {
        BitmapFactory.decodeFile(file.getPath(), options);
      } catch(OutOfMemoryError e) {
        System.gc();
        BitmapFactory.decodeFile(file.getPath(), options);
      }

      // The initial scale is a percentage chosen so the image width fills the display: a 720 px
      // display and a 1440 px image give 50.
      imgv.setInitialScale(Common.getDisplayWidth(this) * 100 / options.outWidth);
      container.addView(imgv);
    }

    {
      ArrayAdapter<String> adapter =
        new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1) {

          // 項目の表示をカスタマイズする場合はoverride必須
          public View getView(int position, View convertView, ViewGroup parent) {
            // The recycled default TextView is restyled on every call, so reused rows keep the
            // same font size, colour and 50 dp height.
            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
            view.setTextColor(Color.BLACK);
            view.setBackgroundResource(ResourceConverter.convertId(R.drawable.list_view_background));
            view.setHeight(scale(50));
            view.setMinimumHeight(scale(50));
            return view;
          }
        };

      // Items are added in array order, so a list position equals the zero-based array index.
      for(String item : getResources().getStringArray(ResourceConverter.convertId(R.array.ja_kaijoNames))) {
        adapter.add(item);
      }

      ListView listView = (ListView)findViewById(R.id.list_view);
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          startSecondActivity(position);
        }
      });
    }
  }

  private void startSecondActivity(int position) {
    Intent intent;
    // Position 3 (the fourth item) opens a session list for venue "19", passed as a string. Every
    // other position opens the image screen with a one-based zumenId; for example, position 0
    // sends 1.
    if(position == 3){
      intent = new Intent(this, KaijoKaisaiSessionListActivity.class);
      intent.putExtra("kaijoNo", "19");
    } else {
      intent = new Intent(this, KaijoKaisaiSessionImageActivity.class);
      intent.putExtra("zumenId", position + 1);
    }
    startActivity(intent);
  }

  private void showKaijoList() {
    // Rebuilt on every icon tap, so the dialog reflects the current database.
    kaijoList_ = new ArrayList<Kaijo>();
    List<String> kaijoNameList = new ArrayList<String>();

    // 会場リストを作成
    {
      MySQLiteOpenHelper helper = new MySQLiteOpenHelper(this);
      SQLiteDatabase db = helper.getReadableDatabase();

      Cursor cursor = null;

      try {
        // DISTINCT removes repeats of the same venue and drawing number, but a venue on two
        // drawings still appears twice. Only drawing numbers 1 to 99 are included.
        cursor = db.rawQuery(
          "SELECT DISTINCT" +
          " mst_kaijo.pk_mst_kaijo" +
          ", mst_kaijo.kaijo_name" +
          ", mst_kaijo_zahyo.zumen_no" +
          ", mst_kaijo.map_file" +
          " FROM mst_kaijo_zahyo" +
          " INNER JOIN mst_kaijo ON (mst_kaijo_zahyo.fk_mst_kaijo = mst_kaijo.pk_mst_kaijo)" +
          " WHERE mst_kaijo_zahyo.zumen_no BETWEEN 1 AND 99" +
          " ORDER BY mst_kaijo.pk_mst_kaijo",
          null);
        while(cursor.moveToNext()) {
          // Rows with a null or empty map file are skipped for both lists, which keeps the two
          // lists aligned.
          if(cursor.getString(3) != null && !"".equals(cursor.getString(3))) { // 地図画像がある場合のみ
            kaijoList_.add(new Kaijo(cursor.getInt(0), cursor.getInt(2)));
            kaijoNameList.add(cursor.getString(1));
          }
        }
      } finally {
        // Runs even if the query throws, so the cursor and database are always closed.
        if(cursor != null) {
          cursor.close();
        }

        if(db != null) {
          db.close();
        }
      }
    }

    // With no matching rows, no dialog is shown and the tap has no visible effect.
    if(kaijoList_.size() != 0){
      kaijoAdapter_ = new ArrayAdapter<String>(this, R.layout.spinner_dropdown_item, kaijoNameList);
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(getString(ResourceConverter.convertId(R.string.ja_prompt_kaijo)));
      // Item 0 is preselected. Choosing any item dismisses the dialog and opens the image screen
      // with the venue key and drawing number stored at that index.
      builder.setSingleChoiceItems(kaijoAdapter_, 0, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          kaijoDialog_.dismiss();
          Intent intent = new Intent(KaijoListActivity.this, KaijoKaisaiSessionImageActivity.class);
          intent.putExtra("pkMstKaijo", kaijoList_.get(which).getPkMstKaijo());
          intent.putExtra("zumenId"   , kaijoList_.get(which).getZumenNo());
          startActivity(intent);
        }
      });
      kaijoDialog_ = builder.create();
      kaijoDialog_.show();
    }
  }

  /**
   * Holds the venue key and drawing number of one query row; the row's name lives at the same
   * index in the separate name list.
   */
  private class Kaijo {
    private int pkMstKaijo_ = 0;
    private int zumenNo_    = 0;
    private Kaijo(int pkMstKaijo, int zumenNo){
      pkMstKaijo_ = pkMstKaijo;
      zumenNo_    = zumenNo;
    }
    private int getPkMstKaijo(){
      return pkMstKaijo_;
    }
    private int getZumenNo(){
      return zumenNo_;
    }
  }
}

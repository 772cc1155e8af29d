/*
 * Lists the sessions running right now, grouped under venue headers, and returns the row count to
 * the caller. onCreate builds objects_ from the query in getSql for the current date and time. It
 * adds a header whenever the venue name changes, and because the query orders by venue key, each
 * venue's rows sit together. CustomAdapter shows either the header part or the session part of one
 * shared row layout. For each session row it opens the database to look up bookmark status.
 * Tapping a session opens the session info screen with that session's id.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

/**
 * 開催中のセッション一覧
 */
public class KaisaiSessionListActivity extends ListActivity {
  /**
   * Created once in onCreate. onRestart only calls notifyDataSetChanged, so bookmark icons are
   * redrawn but the sessions are not queried again.
   */
  protected CustomAdapter customAdapater_;
  protected List<ListItem> objects_;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(getLayout());

    ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());
    {
      TextView tv = (TextView)findViewById(android.R.id.empty);
      tv.setText(ResourceConverter.convertId(R.string.ja_noNowOnSession));
    }

    SQLiteDatabase mDB
      = new MySQLiteOpenHelper(getApplicationContext()).getReadableDatabase();

    objects_ = new ArrayList<ListItem>();
    Cursor cursor = null;
    try {
      // Starts empty, so the first row with a non-empty venue name differs from it and gets a
      // header.
      String kaijo_old = "";
      cursor = mDB.rawQuery(getSql(), null);

      while(cursor.moveToNext()) {
        if(!kaijo_old.equals(cursor.getString(4))) {
          kaijo_old = cursor.getString(4);
          // A header takes the venue name as its title, session id 0 and a blank time.
          objects_.add(new ListItem(0, kaijo_old, "", ListItem.HEADER));
        }

        StringBuffer sessionName = new StringBuffer(cursor.getString(1));

        // Strips one leading zero: "09:30" becomes "9:30" while "10:00" is unchanged, giving a
        // time such as "9:30-10:00".
        String start_time = cursor.getString(2).replaceAll("^0", "");
        String end_time   = cursor.getString(3).replaceAll("^0", "");
        String time = String.format("%s-%s", start_time, end_time);

        String kyosaishaName = cursor.getString(5);
        // The co-host name is appended through a format string resource, and only when it is
        // neither null nor empty.
        if((kyosaishaName!= null) && !kyosaishaName.equals("")){
          sessionName.append(String.format(getString(ResourceConverter.convertId(R.string.ja_kyosaishaName)), kyosaishaName));
        }
        objects_.add(new ListItem(cursor.getInt(0), sessionName.toString(), time, ListItem.DATA));
      }
    } finally {
      if(cursor != null) {
        cursor.close();
      }
      if(mDB != null) {
        mDB.close();
      }
    }

    customAdapater_ = new CustomAdapter(this, 0, objects_);
    setListAdapter(customAdapater_);

    // 戻り値を作成
    Intent data = new Intent();
    Bundle bundle = new Bundle();
    // The count includes header rows: two venues with three sessions in total give 5.
    bundle.putInt("count", objects_.size());
    data.putExtras(bundle);

    //結果をセット
    setResult(RESULT_OK, data);
  }

  private int getLayout() {
    return(R.layout.kaisai_session_list_view);
  }

  private String getSql() {
    // 現在のセッションを取得
    Date mDate = Calendar.getInstance().getTime();
    // The date is not zero-padded (for example 2014/8/5) and must match the stored kaisaibi_naibu
    // text exactly. SQL compares times as text, so they order correctly only if stored times use
    // the same zero-padded HH:mm form.
    DateFormat df = new SimpleDateFormat("yyyy/M/d");
    String nowDate = df.format(mDate);
    df = new SimpleDateFormat("HH:mm");
    String nowTime = df.format(mDate);

    // -- セッション一覧
    String sql = String.format("SELECT pk_trn_session, session_name, start_time, end_time, kaijo_name, kyosaisha_name"
                + " FROM vw_session" +
                " INNER JOIN mst_nittei ON fk_mst_nittei = pk_mst_nittei" +
                " INNER JOIN mst_kaijo ON fk_mst_kaijo = pk_mst_kaijo" +
                " WHERE kaisaibi_naibu = '%s' AND start_time <= '%s' AND '%s' < end_time" +
                " ORDER BY pk_mst_kaijo, start_time, pk_trn_session",
                nowDate, nowTime, nowTime);

    return(sql);
  }

  @Override
  public void onRestart() {
    super.onRestart();

    customAdapater_.notifyDataSetChanged();
  }

  class CustomAdapter extends ArrayAdapter<ListItem> {
    private LayoutInflater inflater;

    public CustomAdapter(Context context, int textViewResourceId, List<ListItem> objects) {
      super(context, textViewResourceId, objects);
      inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

      final ListItem item = getItem(position);

      //** 未作成の場合ビューを生成
      if(null == convertView){
        convertView = inflater.inflate(R.layout.kaisai_session_list_row, null);
      }

      if(item.isHeader()) {
        TextView dateView = (TextView)convertView.findViewById(R.id.date);
        dateView.setText(item.getTitle());

        LinearLayout dateLayout = (LinearLayout)convertView.findViewById(R.id.dateLayout);
        dateLayout.setClickable(false);

        LinearLayout sessionLayout = (LinearLayout)convertView.findViewById(R.id.sessionLayout);

        // 表示の切り替え
        dateLayout.setVisibility(View.VISIBLE);
        sessionLayout.setVisibility(View.GONE);
      } else {
        LinearLayout sessionLayout = (LinearLayout)convertView.findViewById(R.id.sessionLayout);
        // The session id is stored as the view's tag, and the listener reads it back from the tag,
        // so a recycled view opens the id it currently shows.
        sessionLayout.setTag(item.getSessionId());
        sessionLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick (View v) {
            Integer intKey = Integer.valueOf(v.getTag().toString());
            // セッション情報画面を起動
            Intent intent = new Intent(KaisaiSessionListActivity.this, SessionInfoActivity.class);
            intent.putExtra("text", intKey.toString());
            startActivity(intent);
          }
        });

        // アイコンを設定
        ImageView sessionIcon = (ImageView) convertView.findViewById(R.id.sessionIcon);
        sessionIcon.setImageResource(ResourceConverter.convertId(R.drawable.session));
        Common.adjustIcon(getApplicationContext(), sessionIcon);

        // 時間を設定
        TextView timeView = (TextView)convertView.findViewById(R.id.time);
        timeView.setText(item.getTime());
        timeView.setTextSize(MyFontSize.getFontSize(getApplicationContext()));

        // セッション名を設定
        TextView sessionView = (TextView)convertView.findViewById(R.id.session);
        sessionView.setText(Common.toPlainText(item.getTitle()));
        sessionView.setTextSize(MyFontSize.getFontSize(getApplicationContext()));

        //** ブックマークイメージの表示と非表示
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase mDB = helper.getReadableDatabase();

        Context context = getApplicationContext();
        float density = context.getResources().getDisplayMetrics().density;

        ImageView favoriteIcon = (ImageView)convertView.findViewById(R.id.bookmark);
        // Status 0 hides the icon, 1 shows the partial bookmark, and any other value shows the
        // full bookmark. Both visible cases add 5 dp of right padding: at density 1.5 this is
        // (int)(7.5 + 0.5) = 8 px.
        switch ( Bookmark.bookmarkStatus(item.getSessionId(), mDB) ) {
        case 1:
          Common.adjustBookMarkIcon(getApplicationContext(), favoriteIcon);
          favoriteIcon.setImageResource(ResourceConverter.convertId(R.drawable.bookmark_part));
          favoriteIcon.setPadding(0, 0, (int)(5*density+0.5f), 0);
          favoriteIcon.setVisibility(View.VISIBLE);
          break;
        default:
          Common.adjustBookMarkIcon(getApplicationContext(), favoriteIcon);
          favoriteIcon.setImageResource(ResourceConverter.convertId(R.drawable.bookmark));
          favoriteIcon.setPadding(0, 0, (int)(5*density+0.5f), 0);
          favoriteIcon.setVisibility(View.VISIBLE);
          break;
        case 0:
          favoriteIcon.setVisibility(View.GONE);
          break;
        }
        mDB.close();

        // 表示の切り替え
        LinearLayout dateLayout = (LinearLayout)convertView.findViewById(R.id.dateLayout);
        dateLayout.setVisibility(View.GONE);
        sessionLayout.setVisibility(View.VISIBLE);
      }

      return(convertView);
    }
  }

  /**
   * type_ is HEADER or DATA, and isHeader alone decides which layout getView shows.
   */
  private class ListItem {
    public static final int HEADER = 1;
    public static final int DATA   = 2;

    private Integer sessionId_;
    private String  title_;
    private String  time_;
    private int     type_;

    public ListItem(Integer sessionId, String title, String time, int type) {
      this.sessionId_       = sessionId;
      this.title_           = title;
      this.time_            = time;
      this.type_            = type;
    }

    public Integer getSessionId() {
      return(sessionId_);
    }

    public boolean isHeader() {
      return(HEADER == type_);
    }

    public String getTitle() {
      return(title_);
    }

    public String getTime() {
      return(time_);
    }
  }
}

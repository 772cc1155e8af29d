/*
 * Shows one conference day's sessions either as a time grid, with rooms as rows and the hours from
 * 7 to 21 as columns, or as a plain list; a title-bar button switches between the two. onCreate
 * builds the fixed frame of room labels, hour labels and three background views. onResume and
 * refreshOverview reload the day tabs, the session labels, the list rows and the red current-time
 * line from the SQLite database. Every query builder reads the same state: nitteiId_ (the day),
 * gakkai_ (the society picked by snapping a horizontal name scroller, 0 for all) and filterData_
 * (selection arrays for type, field and attribute). When a grid slot holds more than one matching
 * session, it is drawn as one combined label that opens a poster list. goAway_ tells onResume
 * whether to keep the current state or reset it.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

/**
 * 日程表表示.
 */
public class NitteihyoActivity extends Activity implements ScrollViewListener {

    /** 1番目のタブ. */
    private static final int NITTEIHYO = 0;
    /** ２番目のタブ. */
    private static final int SESSION_LIST = 1;
    /** 日程表の開始時間. */
    private static final int START_HOUR = 7;
    /** 日程表的終了時間. */
    private static final int END_HOUR = 21;
    /** ラベルのマージン. */
    private static final int LABEL_PADDING = 3;
    /** セッション色を使うか否か. */
    private static final boolean USE_SESSION_COLOR = false;
    /** 日程選択時の背景色. */
    private static final int COLOR_SELECT_NITTEI = Color.argb(0xff, 0x59, 0x61, 0x66);
    /** 日程非選択時の背景色. */
    private static final int COLOR_NO_SELECT_NITTEI = Color.argb(0xff, 0xd1, 0xd7, 0xd8);
    /** 横の調整ピクセル. */
    private static final int ADJUST = 3;
    /** フィルタ」の種別. 形式 */
    private static final int FILTER_TYPE = 0;
    /** フィルタ」の種別. 分野 */
    private static final int FILTER_FIELD = 1;
    /** フィルタ」の種別. その他 */
    private static final int FILTER_OTHER = 2;

    /** 1H の幅、定数. */
    private static float DW;
    /** 1kaijo の高さ、定数. */
    private static float DH;

    /** RelativeLayout of side. */
    public static RelativeLayout relativeLayoutSide_ = null;
    /** RelativeLayout of top. */
    public static RelativeLayout relativeLayoutTop_  = null;
    /** 背景.  */
    public static RelativeLayout relativeLayoutBody_ = null;

    /** 学会名表示同期のリピートインターバル. */
    private final int REPEAT_INTERVAL = 10;
    /** 繰り返しTimerが動作中の場合、true. */
    private boolean isRepeat_ = false;
    /** A what value to identify a message. */
    private final int MESSAGE_WHAT = 100;

    /** セッションリストセット */
    private List<CustomData> objects_ = null;
    /** カスタムアダプタオブジェクト. */
    private CustomAdapter customAdapater_ = null;
    /** 会場名称セット */
    private ArrayList<String> kaijoName_ = null;
    /** 会場Noセット */
    private ArrayList<String> kaijoNo_ = null;
    /** RelativeLayout of body. */
    private RelativeLayout relativeLayout_ = null;
    /** 日程ID. */
    private Integer nitteiId_ = null;
    /** 会場開催日付 */
    private String kaisaibi_ = null;

    /** 表示中の学会ID. */
    private int gakkai_ = 0;

    /** 日程表を表示しているか一覧を表示しているか. */
    private int shown_ = NITTEIHYO;
    /** 次画面に移動しているか. */
    private boolean goAway_ = true;

    /** Current position of scroll. */
    private int currentX_;
    /** To position of scroll.  */
    private int toX_;

    /**
     * Date of the shown day, built in displayTitleBar from the kaisaibi_sort column. editNow
     * compares today's year, month and day against it, so displayTitleBar must have run before any
     * editNow call or this field is still null.
     */
    private Calendar kaisaibiCal_ = null;

    /** クリックされた会場ラベル */
    private View clickedHeader_ = null;

    /** フィルター */
    private FilterData filterData_ = null;

    /** スクロール位置と背景のサイズ. */
    private int xx_, maxX_, maxY_;

    /**
     * X offset in pixels of the current-time line inside the grid, measured from the 7:00 column.
     * 0 means the line is hidden: the shown day is not today, or the time is outside 7:00–21:00.
     * scrollToNowTime only scrolls while it is positive.
     */
    private int nowTime_ = 0;

    /**
     * Draws the current-time marker as a red vertical line at x = nowTime_, from ys down to ye.
     * Nothing is drawn while nowTime_ is 0. BackView, BackTopView and BackSideView each call this
     * from onDraw, so the line only moves when those views are invalidated after editNow.
     */
    private void drawNow(Canvas canvas, float xs, float xe, float ys, float ye){
        if(nowTime_ != 0){
            Paint paint = new Paint();
            // ペンの幅を設定
            paint.setStrokeWidth(Common.pixelToDip(1,this));
            // 線スタイル（ストロークを設定）
            paint.setStyle(Style.STROKE);
            // 線色の設定
            paint.setColor(Color.RED);
            canvas.drawLine(nowTime_,ys,nowTime_,ye,paint);
        }
    }

    /**
     * Recomputes nowTime_ from the device clock. The line is placed only when today matches
     * kaisaibiCal_ and the hour lies in [START_HOUR, END_HOUR). Otherwise nowTime_ is set to 0,
     * which hides the line.
     */
    private void editNow(){
        Calendar c = Calendar.getInstance();
        if(c.get(Calendar.YEAR) == kaisaibiCal_.get(Calendar.YEAR) &&
                c.get(Calendar.MONTH) == kaisaibiCal_.get(Calendar.MONTH) &&
                c.get(Calendar.DAY_OF_MONTH) == kaisaibiCal_.get(Calendar.DAY_OF_MONTH) &&
                c.get(Calendar.HOUR_OF_DAY) >= START_HOUR &&
                c.get(Calendar.HOUR_OF_DAY) < END_HOUR){
            // The loop finds i = hour - 7, the hour column, and adds the minutes as a fraction of
            // DW. For example, with DW = 346 at 10:30, i = 3 gives 1038, and ceil(346/60*30) =
            // 173, so nowTime_ = 1211. The hour check above keeps i within 0..13, so the loop
            // always matches.
            for(int i = 0; i <= 14; i++){
                if(i + START_HOUR == c.get(Calendar.HOUR_OF_DAY)){
                    nowTime_ = (int)(DW * i) + (int)Math.ceil(DW/60.0f*c.get(Calendar.MINUTE));
                    break;
                }
            }
        }else{
            // Any day other than today, or a time outside the grid, clears the offset so that
            // drawNow skips the line.
            nowTime_ = 0;
        }
    }

    /**
     * タブが生成されるときに呼び出される.
     */
    public void onCreate(Bundle savedInstanceState) {
        // Builds the fixed parts of the grid once: room rows, hour header, background views and
        // the society scroller. The day-dependent content is left to onResume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nitteihyo);
        // The language mode is stored in the static ResourceConverter.LANGUAGE_MODE before any
        // convertId call below, because later convertId calls read it to pick resources.
        ResourceConverter.LANGUAGE_MODE = ResourceConverter
                .getLanguageFromPreferences(getApplicationContext());
        HorizontalScrollView hsv
                = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        // Returning true consumes every touch, so the user cannot drag the hour header or the room
        // column. Those views only move through code.
        hsv.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                return true;
            }
        });
        // The vertical scroller is locked the same way: its touch listener consumes every event.
        ScrollView vsv = (ScrollView) findViewById(R.id.scrollView);
        vsv.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                return true;
            }
        });
        // relativeLayout_ and relativeLayoutBody_ end up as the same view (relativeLayoutBody).
        // Session labels and icons are added to it as children after the background view.
        relativeLayout_    = (RelativeLayout) findViewById(R.id.relativeLayoutBody);
        relativeLayoutTop_ = (RelativeLayout) findViewById(R.id.relativeLayoutTop);
        relativeLayoutSide_= (RelativeLayout) findViewById(R.id.relativeLayoutSide);
        relativeLayoutBody_= (RelativeLayout) findViewById(R.id.relativeLayoutBody);
        gakkaiScroll_ = (CustomScrollView) findViewById(R.id.gakkaiScroll);
        // The society-name scroller is made visible. gakkaiContent_ must be found before
        // editGakkaiList runs, because that method fills it.
        gakkaiScroll_.setVisibility(View.VISIBLE);
        gakkaiScroll_ = (CustomScrollView) findViewById(R.id.gakkaiScroll);
        gakkaiContent_ = (LinearLayout) findViewById(R.id.gakkaiContent);
        // 学会リスト編集
        editGakkaiList();
        // 表示位置設定用のリスナーを登録
        gakkaiScroll_.setScrollViewListener(this);
        // A finger going down clears isRepeat_. This stops a running snap animation in the handler
        // loop and lets onScrollChanged schedule a new snap once the drag ends. Returning false
        // leaves the scrolling itself to the scroll view.
        gakkaiScroll_.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isRepeat_ = false;
                        break;
                }
                return false;
            }
        });
        // One hour column is DW pixels wide and one room row is DH pixels high, both converted
        // from dp with scale. For example, at density 2.0, DW = (int)(173*2+0.5) = 346 and DH =
        // (int)(57*2+0.5) = 114. These fields are static, so the inner drawing views read them
        // directly.
        DW = scale(173);
        DH = scale(57);
        // kaijoName_ and kaijoNo_ are parallel lists: index i holds the name and the primary key
        // of the room drawn in row i.
        kaijoName_ = new ArrayList<String>();
        kaijoNo_ = new ArrayList<String>();
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        // Rooms are ordered by pk_mst_kaijo, which makes list index i the row of that room.
        // setSessionLabel places a session at row fk_mst_kaijo - 1, so labels line up with these
        // room names only when the keys run 1, 2, 3… without gaps.
        Cursor cursor = db.query("mst_kaijo", new String[]{"kaijo_ryakumei", "pk_mst_kaijo"}, null, null, null, null, "pk_mst_kaijo");
        while (cursor.moveToNext()){
            kaijoName_.add(cursor.getString(0));
            kaijoNo_.add(cursor.getString(1));
        }
        cursor.close();

        // The day comes from the "nitteiId" extra if there is one; otherwise
        // Common.getNitteiId(db) supplies the default. The database is still open here because the
        // fallback needs it, and it is closed only after this step.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            nitteiId_ = extras.getInt("nitteiId", Common.getNitteiId(db));
        }else {
            nitteiId_ = Common.getNitteiId(db);
        }
        db.close();

        // 背景の横幅を設定(7時から21時迄)
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)(DW * 14), ViewGroup.LayoutParams.WRAP_CONTENT);
        // The body width is fixed to 14 hour columns (7:00 to 21:00). At DW = 346 that is 4844
        // pixels.
        relativeLayoutBody_.setLayoutParams(lp);

        // maxY_ is the grid height (rooms × DH). maxX_ is 14 hours plus 30 extra pixels
        // (LABEL_PADDING*10).
        this.maxY_ = (int)(DH * this.kaijoName_.size());
        this.maxX_ = (int)(DW * 14 + LABEL_PADDING*10);
        // BackView draws the grid lines and the time line.
        this.backView_ = new BackView(this);
        this.backView_.setLayoutParams(new RelativeLayout.LayoutParams(this.maxX_, this.maxY_));

        // BackView must stay child 0 of relativeLayout_. setSessionLabel removes every child from
        // index 1 onward, so anything added before it here would be treated as a label and lost.
        this.relativeLayout_.addView(this.backView_);

        // BackTopView only paints the time line across the hour header.
        this.backTopView_ = new BackTopView(this);
        this.backTopView_.setLayoutParams(new ViewGroup.LayoutParams(this.maxX_, ViewGroup.LayoutParams.FILL_PARENT));

        this.relativeLayoutTop_.addView(this.backTopView_);

        // BackSideView draws the row separators behind the room names.
        this.backSideView_ = new BackSideView(this);
        this.backSideView_.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, this.maxY_));
        this.relativeLayoutSide_.addView(this.backSideView_);

        // Adds 15 hour labels, "%2d:00" for hours 7 to 21. Single digits get a leading space ("
        // 7:00"). Each label starts at DW*i+1, so the label for i = 3 ("10:00") sits at 1039 when
        // DW = 346.
        for(int i = 0; i <= 14; i++){
            TextView v = new TextView(this);
            v.setText(String.format("%2d:00", i + START_HOUR));
            v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            v.setTextColor(Color.WHITE);
            v.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
            l.topMargin  = 0;
            l.leftMargin = (int)(DW * i + 1.0f);
            v.setLayoutParams(l);

            this.relativeLayoutTop_.addView(v);
        }

        // One label per room, DW wide and DH high, stacked at DH*i. The tag carries the room key
        // as a string for the click handler.
        for(int i = 0; i < kaijoName_.size(); i++){
            TextView v = new TextView(this);
            String shortname = shortenPlaceName(Common.toPlainText(this.kaijoName_.get(i)));
            v.setText(shortname);
            v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            v.setTextColor(Color.WHITE);
            v.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            String kaijoNo = this.kaijoNo_.get(i);
            v.setTag(kaijoNo);
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // goAway_ = false makes the next onResume keep the day, society and filter.
                    // clickedHeader_ is remembered so that onResume can reset the pressed
                    // background this click sets.
                    goAway_ = false;
                    clickedHeader_ = v;
                    String kaijoNo = v.getTag().toString();
                    v.setBackgroundResource(ResourceConverter.convertId(R.drawable.nittei_label_clicked));
                    Intent in = new Intent(NitteihyoActivity.this, KaijoKaisaiSessionListActivity.class);
                    in.putExtra("kaijoNo", kaijoNo);
                    startActivity(in);
                }
            });
            // The room label is as wide as one hour column. The padding of ADJUST converted by
            // Common.pixelToDip keeps the text off the left edge.
            RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(
                    (int)DW, (int)DH);
            l.topMargin  = (int)(DH * i);
            l.leftMargin = 1;
            v.setLayoutParams(l);
            v.setPadding((int)Common.pixelToDip(ADJUST, this), 0, 0, 0);
            this.relativeLayoutSide_.addView(v);
        }

        // setupFilter loads the filter master lists and wires the filter button. onResume calls it
        // again whenever it resets state.
        setupFilter();
    }

    /**
     * フィルタを設定
     */
    private void setupFilter(){
        // Loads the filter choices from three master tables into parallel id and name lists, then
        // replaces filterData_ with a new object. All selection arrays in that object are false,
        // so each call clears any active filter.
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        List<Keisiki> keisikiList = new ArrayList<Keisiki>();
        List<String>  keisikiNameList = new ArrayList<String>();
        List<Bunya>   bunyaList = new ArrayList<Bunya>();
        List<String>  bunyaNameList = new ArrayList<String>();
        List<SessionAttributeName> otherList = new ArrayList<SessionAttributeName>();
        List<String>  otherNameList = new ArrayList<String>();
        try{
            // 形式
            cursor = db.query("mst_keisiki", new String[]{"pk_mst_keisiki", "keisiki_name"}, null, null, null, null, "pk_mst_keisiki");
            while (cursor.moveToNext()){
                keisikiList.add(new Keisiki(cursor.getInt(0), cursor.getString(1)));
                keisikiNameList.add(cursor.getString(1));
            }
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        try{
            // 分野
            String where = "bunya_name <> '-' AND bunya_name <> '－'";
            cursor = db.query("mst_bunya", new String[]{"pk_mst_bunya", "bunya_name"}, where, null, null, null, "pk_mst_bunya");
            while (cursor.moveToNext()){
                bunyaList.add(new Bunya(cursor.getInt(0), cursor.getString(1)));
                bunyaNameList.add(cursor.getString(1));
            }
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        try{
            // その他(属性)
            cursor = db.query("mst_session_attribute_name",
                    new String[]{"pk_mst_session_attribute_name", "attribute_name"},
                    null, null, null, null, "display_order");
            while (cursor.moveToNext()){
                otherList.add(new SessionAttributeName(cursor.getInt(0), cursor.getString(1)));
                otherNameList.add(cursor.getString(1));
            }
        }finally{
            if(cursor != null){
                cursor.close();
            }
            // The database is closed only in the last finally, after all three cursors have been
            // read.
            if(db != null){
                db.close();
            }
        }
        // Each selection array has the same length as its name list. Position i in the array, in
        // the name list and in the id list all refer to the same entry, and the getSelcted*Ids
        // methods rely on this.
        filterData_ = new FilterData();
        filterData_.setKeisikiList(keisikiList);
        filterData_.setKeisikiNameList(keisikiNameList);
        filterData_.setSelectedKeisikis(new boolean[keisikiNameList.size()]);
        filterData_.setBunyaList(bunyaList);
        filterData_.setBunyaNameList(bunyaNameList);
        filterData_.setSelectedBunyas(new boolean[bunyaNameList.size()]);
        filterData_.setOtherList(otherList);
        filterData_.setOtherNameList(otherNameList);
        filterData_.setSelectedOthers(new boolean[otherNameList.size()]);

        ImageView filter = (ImageView)findViewById(R.id.filter);
        filter.setVisibility(View.VISIBLE);
        // The pressed and normal images depend on whether any filter is active, so the button
        // keeps its on/off look while it is touched. Returning false lets the click listener fire.
        filter.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int downResource;
                int defaultResource;
                if(isSelectedFilter()){
                    downResource = ResourceConverter.convertId(R.drawable.filter_on_tap);
                    defaultResource = ResourceConverter.convertId(R.drawable.filter_on);
                }else{
                    downResource = ResourceConverter.convertId(R.drawable.filter_off_tap);
                    defaultResource = ResourceConverter.convertId(R.drawable.filter_off);
                }
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        ((ImageView)view).setImageResource(downResource);
                        break;
                    default:
                        ((ImageView)view).setImageResource(defaultResource);
                        break;
                }
                return false;
            }
        });
        filter.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });
    }

    /**
     * フィルター種別選択ダイアログを表示
     */
    private void showFilterDialog() {
        // Shows the first-level dialog: a single-choice list of the three filter categories, plus
        // clear-all and close buttons.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder.create();
        final ListView listView = new ListView(this);
        // Positions 0, 1 and 2 of this list match FILTER_TYPE, FILTER_FIELD and FILTER_OTHER,
        // which setupFilterSpinner switches on.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        listView.setAdapter(new FilterCategoryAdapter(this, R.layout.nitteihyo_filter_category,
                getResources().getStringArray(ResourceConverter.convertId(R.array.ja_nittteihyoFilters))));
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The category dialog is closed before the item dialog opens. The Back key in the
                // item dialog reopens this one.
                dialog.dismiss();
                setupFilterSpinner(position);
            }
        });
        // Item 0 starts out checked each time the dialog opens.
        listView.setItemChecked(0, true);
        builder.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }

        });
        LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View layout = inflater.inflate(R.layout.nitteihyo_filter_category_layout, (ViewGroup)findViewById(R.id.filerCategoryDialog));
        ((TextView)layout.findViewById(R.id.filterCategoryTitle)).
                setText(getString(ResourceConverter.convertId(R.string.ja_nittteihyoFilterTitle)));
        ((LinearLayout) layout.findViewById(R.id.filterCategoryList)).addView(listView);
        // Clear-all is wired here. Its touch listener swaps the background while pressed.
        TextView filterClear = ((TextView) layout.findViewById(R.id.filterClear));
        filterClear.setText(ResourceConverter.convertId(R.string.ja_nittteihyoFilterClear));
        filterClear.setOnTouchListener(getFilterTouchListener());
        // The arrays returned by the getters are the ones filterData_ holds, so setting them to
        // false in place clears every filter at once. notifyDataSetChanged then greys the category
        // icons, the filter button is updated, and the grid and list are rebuilt.
        filterClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 選択状態を解除
                boolean[][] selectedArray = {
                        filterData_.getSelectedKeisikis(),
                        filterData_.getSelectedBunyas(),
                        filterData_.getSelectedOthers(),
                };
                for(boolean[] selecedItems : selectedArray){
                    for(int i = 0; i < selecedItems.length; i++){
                        selecedItems[i] = false;
                    }
                }
                FilterCategoryAdapter adapter = (FilterCategoryAdapter)listView.getAdapter();
                adapter.notifyDataSetChanged();
                // フィルターボタン編集
                editFilterButton();
                // 一覧更新
                refreshOverview();
            }
        });
        Button filterSelect = (Button) layout.findViewById(R.id.filterSelect);
        filterSelect.setText(ResourceConverter.convertId(R.string.ja_nittteihyoFilterSelect));
        filterSelect.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
        // Closing only dismisses the dialog. Selections have already been applied by the item
        // dialogs' select buttons.
        filterSelect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // ダイアログを閉じる
                dialog.dismiss();
            }
        });
        // 余白なしでレイアウトを設定する
        dialog.setView(layout, 0, 0, 0, 0);
        // The dialog is shown after setView, so the custom layout replaces the default content
        // with no padding.
        dialog.show();

    }

    /**
     * フィルター選択用のスピナーを設定
     * @param type フィルター種別
     */
    private void setupFilterSpinner(int type){
        // Opens the multi-choice dialog for one category. The choices are preloaded from the
        // stored selection array, but checks are written back only when the select button is
        // pressed.
        String[] filters =  getResources().getStringArray(ResourceConverter.convertId(R.array.ja_nittteihyoFilters));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Back closes this dialog and reopens the category dialog, so the user returns one level
        // instead of leaving the filter UI.
        builder.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    dialog.dismiss();
                    // リストを再び表示
                    showFilterDialog();
                    return true;
                }
                return false;
            }

        });
        ListView listView = new ListView(this);
        // Multiple choice lets several types, fields or attributes be chosen. They are combined
        // into one SQL IN list.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        OnClickListener clearListener = null;
        OnClickListener selectListener = null;
        // ダイアログ
        AlertDialog dialog = builder.create();
        switch(type){
            case FILTER_TYPE:
                listView.setAdapter(new ArrayAdapter(
                        this, R.layout.nitteihyo_filter, filterData_.getKeisikiNameList()));
                // The stored selection is copied into the list's checks. Both come from the same
                // cursor rows, so the array length equals the adapter count.
                editListView(listView, filterData_.getSelectedKeisikis());
                clearListener = getFilterClearClickListener(filterData_.getSelectedKeisikis().length);
                selectListener = getFilterSelectListener(dialog, filterData_.getSelectedKeisikis());
                break;
            case FILTER_FIELD:
                listView.setAdapter(new ArrayAdapter(
                        this, R.layout.nitteihyo_filter, filterData_.getBunyaNameList()));
                editListView(listView, filterData_.getSelectedBunyas());
                clearListener = getFilterClearClickListener(filterData_.getSelectedBunyas().length);
                selectListener = getFilterSelectListener(dialog, filterData_.getSelectedBunyas());
                break;
            case FILTER_OTHER:
            default:
                listView.setAdapter(new ArrayAdapter(
                        this, R.layout.nitteihyo_filter, filterData_.getOtherNameList()));
                editListView(listView, filterData_.getSelectedOthers());
                clearListener = getFilterClearClickListener(filterData_.getSelectedOthers().length);
                selectListener = getFilterSelectListener(dialog, filterData_.getSelectedOthers());
                break;
        }
        // ダイアログの内容
        LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View layout = inflater.inflate(R.layout.nitteihyo_filter_layout, (ViewGroup)findViewById(R.id.filerDialog));
        ((TextView)layout.findViewById(R.id.filterTitle)).setText(filters[type]);
        TextView filterClear = ((TextView) layout.findViewById(R.id.filterClear));
        filterClear.setText(ResourceConverter.convertId(R.string.ja_nittteihyoFilterClear));
        filterClear.setOnTouchListener(getFilterTouchListener());
        // The clear listener only unchecks the visible list. The stored array keeps its values
        // until select is pressed.
        filterClear.setOnClickListener(clearListener);
        Button filterSelect = (Button) layout.findViewById(R.id.filterSelect);
        filterSelect.setText(ResourceConverter.convertId(R.string.ja_nittteihyoFilterSelect));
        filterSelect.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
        filterSelect.setOnClickListener(selectListener);
        ((LinearLayout) layout.findViewById(R.id.filterList)).addView(listView);
        // 余白なしでレイアウトを設定する
        dialog.setView(layout, 0, 0, 0, 0);
        // The dialog is shown with zero padding around the inflated layout.
        dialog.show();
    }

    /**
     * ListViewをboolean配列の情報に応じて設定する
     * @param listView 対象のListView
     * @param items 設定すべき値
     */
    private void editListView(ListView listView, boolean[] items){
        // Sets item i checked exactly when items[i] is true. An empty array leaves the list
        // unchecked.
        for(int i = 0; i < items.length; i++){
            listView.setItemChecked(i, items[i]);
        }
    }

    /**
     * フィルターダイアログのクリアボタン用のリスナ
     * @return フィルターダイアログのクリアボタンのタッチリスナ
     */
    private OnTouchListener getFilterTouchListener(){
        // While pressed, the clear label shows the clicked drawable; on any other action it goes
        // back to silver. Returning false lets the click listener fire.
        return new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        ((TextView)view).setBackgroundResource(
                                ResourceConverter.convertId(R.drawable.nittei_label_clicked));
                        break;
                    default:
                        ((TextView)view).setBackgroundResource(R.color.silver);
                        break;
                }
                return false;
            }
        };
    }

    /**
     * フィルターダイアログのクリアボタン用のリスナ
     * @return フィルターダイアログのクリアボタンのクリックリスナ
     */
    private OnClickListener getFilterClearClickListener(final int listCount){
        // listCount is the number of choices in the category. The listener unchecks positions
        // 0..listCount-1.
        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ListView is found by walking the layout: the clear label's parent must be a
                // LinearLayout that contains filterList, whose first child is the ListView added
                // in setupFilterSpinner. Changing the dialog layout breaks this lookup.
                ListView listView = (ListView)((LinearLayout) ((LinearLayout)((TextView)view).getParent()).findViewById(R.id.filterList)).getChildAt(0);
                for(int i = 0; i < listCount; i++){
                    listView.setItemChecked(i, false);
                }
            }
        };
    }

    /**
     * フィルターダイアログの選択ボタン用のリスナ
     * @param dialog フィルターダイアログ
     * @param items 選択されているアイテムを保持した配列
     * @return フィルターダイアログの選択ボタンのクリックリスナ
     */
    private OnClickListener getFilterSelectListener(final AlertDialog dialog, final boolean[] items){
        // items is the selection array held by filterData_, so writing into it applies the filter
        // directly, with no setter call.
        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The select button's grandparent must contain filterList, one level deeper than
                // the clear label. This path also depends on the layout file.
                ListView listView = (ListView)((LinearLayout) ((LinearLayout)((Button)view).getParent().getParent()).findViewById(R.id.filterList)).getChildAt(0);
                // The checked positions are copied into items. The button image, the grid and the
                // list are then rebuilt from the updated arrays, and only after that is the dialog
                // closed.
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                for(int i = 0; i < checked.size(); i++) {
                    items[i] = checked.get(i);
                }
                // フィルターボタン編集
                editFilterButton();
                // 一覧更新
                refreshOverview();
                // ダイアログを閉じる
                dialog.dismiss();
            }
        };
    }

    /**
     * itemsの中で選択されているボタンがあるか否か
     * @param items 選択情報を持つ配列
     * @return 1つでもtrueならtrue, そうでなければfalse
     */
    private boolean isSelectedItems(boolean[] items){
        // Stops at the first true entry. An empty array, or one that is all false, gives false.
        boolean isSelected = false;
        for(boolean item : items){
            if(item){
                isSelected = true;
                break;
            }
        }
        return isSelected;
    }

    /**
     * フィルタが選択されているか否か
     * @return フィルタが選択されている場合には、true
     */
    private boolean isSelectedFilter(){
        // True if any of the three categories has a selection. This picks the on/off image of the
        // filter button and of its pressed state.
        return isSelectedItems(filterData_.getSelectedKeisikis())
                || isSelectedItems(filterData_.getSelectedBunyas())
                || isSelectedItems(filterData_.getSelectedOthers());
    }

    /**
     * 選択された形式のIDをカンマ区切りで列挙した文字列を返す
     * @return 選択された形式のIDをカンマ区切りで列挙した文字列
     */
    private String getSelctedKeisikiIds(){
        // Joins the keys of the selected types with commas. For example, if positions 0 and 2 are
        // selected and their keys are 1 and 4, the result is "1,4". With nothing selected it
        // returns "", so callers only use it after isSelectedItems is true, which keeps "IN ()"
        // out of the SQL.
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < filterData_.getSelectedKeisikis().length; i++){
            if(filterData_.getSelectedKeisikis()[i]){
                if(sb.length()>0){
                    sb.append(",");
                }
                sb.append(filterData_.getKeisikiList().get(i).getPkMstKeisiki());
            }
        }
        return sb.toString();
    }

    /**
     * 選択された分野のIDをカンマ区切りで列挙した文字列を返す
     * @return 選択された分野のIDをカンマ区切りで列挙した文字列
     */
    private String getSelctedBunyaIds(){
        // Same as the type version but for fields: it returns the keys of the checked positions in
        // bunyaList, joined by commas.
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < filterData_.getSelectedBunyas().length; i++){
            if(filterData_.getSelectedBunyas()[i]){
                if(sb.length()>0){
                    sb.append(",");
                }
                sb.append(filterData_.getBunyaList().get(i).getPkMstBunya());
            }
        }
        return sb.toString();
    }

    /**
     * 選択された属性IDをカンマ区切りで列挙した文字列を返す
     * @return 選択された属性IDをカンマ区切りで列挙した文字列
     */
    private String getSelctedOtherIds(){
        // Same join for attributes. The keys come from otherList, which is in display_order, and
        // position i in the array still matches entry i there.
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < filterData_.getSelectedOthers().length; i++){
            if(filterData_.getSelectedOthers()[i]){
                if(sb.length()>0){
                    sb.append(",");
                }
                sb.append(filterData_.getOtherList().get(i).getPkMstSessionAttributeName());
            }
        }
        return sb.toString();
    }

    /**
     * フィルターボタンのイメージを編集
     */
    private void editFilterButton(){
        // Sets the toolbar filter image from the current selection. Called after every apply or
        // clear.
        ImageView filter = (ImageView)findViewById(R.id.filter);
        if(isSelectedFilter()){
            filter.setImageResource(ResourceConverter.convertId(R.drawable.filter_on));
        }else{
            filter.setImageResource(ResourceConverter.convertId(R.drawable.filter_off));
        }
    }

    /**
     * タブが再び表示されると呼ばれる.
     */
    public void onResume() {
        super.onResume();

        // goAway_ is false only when this screen opened one of its own detail screens. Any other
        // resume resets to the requested day (else the current day), all gakkai, the grid view and
        // a cleared filter.
        if (goAway_) {
            // The database is opened here only to get the default day when the intent has no
            // "nitteiId" extra.
            MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
            SQLiteDatabase db = helper.getReadableDatabase();
            nitteiId_ = getIntent().getIntExtra("nitteiId", Common.getNitteiId(db));
            shown_ = NITTEIHYO;
            RelativeLayout nitteihyo = (RelativeLayout)findViewById(R.id.relativeLayout01);
            ListView sessionlist = (ListView)findViewById(R.id.sessionlist);
            TextView noSesseionList = (TextView)findViewById(R.id.noSesseionList);
            nitteihyo.setVisibility(View.VISIBLE);
            sessionlist.setVisibility(View.GONE);
            noSesseionList.setVisibility(View.GONE);
            db.close();
            gakkai_ = 0;
            // Scrolling the society bar to 0 brings the "all" entry (tag 0) back into view,
            // matching gakkai_ = 0.
            gakkaiScroll_.scrollTo(0, 0);

            ImageView filter = (ImageView)findViewById(R.id.filter);
            filter.setImageResource(ResourceConverter.convertId(R.drawable.filter_off));
            // The button is set to off and setupFilter creates new, all-false selection arrays.
            setupFilter();
        }
        // Restores the background of a room label pressed before leaving for its session list.
        if(clickedHeader_ != null){
            clickedHeader_.setBackgroundResource(ResourceConverter.convertId(R.drawable.nittei_label_transparent));
            clickedHeader_ = null;
        }

        // タイトルバー表示
        displayTitleBar();
        // 日程タブ設定
        displayNitteiTab();
        // セッションラベル設定
        setSessionLabel();

        // A new list and adapter are built on each resume, because onPause clears both. The
        // adapter holds this same list, so loadSessionData and refreshOverview fill it in place.
        objects_ = new ArrayList<CustomData>();
        loadSessionData();
        this.customAdapater_ = new CustomAdapter(this, 0, objects_);
        // 日程一覧orセッションなしメッセージの表示切替
        showListOrNoSession();
        ListView listView = (ListView) findViewById(R.id.sessionlist);
        listView.setAdapter(this.customAdapater_);

        // Listener for clicking a item.
        listView.setOnItemClickListener(new OnItemClickListener() {
            // goAway_ = false keeps the current state when the session detail screen returns.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                goAway_ = false;
                String item = Integer.toString(objects_.get(position).getSessionId());
                startSecondActivity(item);
            }
        });
        // scrollToNowTime checks goAway_, so coming back from a detail screen keeps the scroll
        // position. goAway_ is then set to true so that the next resume from anywhere else resets
        // the screen.
        editNow();
        scrollToNowTime();
        goAway_ = true;


    }

    /**
     * タブが隠れる前に呼ばれる.
     */
    public void onPause() {
        // Releases the session list before the screen is hidden. Both clears act on the list
        // shared by objects_ and the adapter, and onResume rebuilds them.
        if(objects_ != null) {
            objects_.clear();
        }

        if(customAdapater_ != null) {
            customAdapater_.clear();
        }
        // Common.gcForLowSpec is called after the list and adapter are cleared.
        Common.gcForLowSpec();
        super.onPause();
    }

    /**
     * 物理キーをコントロールする.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Inside a tab host, Back hides the tab bar and switches to tab 0 (home). On its own, Back
        // finishes the activity. Other keys go on to the default handling.
        if (getParent() != null) {
            // 子の場合は、戻るキーのみ
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // 親のTabHostを取得
                TabHost tabHost = ((TabActivity) getParent()).getTabHost();

                // タブウィジェットを非表示にする
                tabHost.getTabWidget().setVisibility(View.GONE);

                // タブの切り替えを行う
                tabHost.setCurrentTab(0);

            }
        } else {
            // 親の場合
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // 戻るキーの場合には、アクティビティを終了する
                finish();
            }
        }

        // Back is always reported as handled. Every other key goes on to the default handler.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    //*************************************************
    // 学会名スクロール用
    //*************************************************
    /** 学会カテゴリーリスト */
    private LinearLayout gakkaiContent_ = null;
    // 学会名用スクロールビュー
    private CustomScrollView gakkaiScroll_ = null;

    /**
     * Snaps the society bar once the user stops scrolling. Each scroll event schedules a check 50
     * ms later, and the snap runs only if the scroll position has not moved since then. While
     * isRepeat_ is true, the scrolls caused by the snap animation itself schedule nothing.
     */
    public void onScrollChanged(CustomScrollView scrollView, int x, int y,
                                int oldx, int oldy) {
        // Evaluation when scrolled.
        if (scrollView == gakkaiScroll_) {
            final int final_x = gakkaiScroll_.getScrollX();
            if (!isRepeat_) {
                // スクロールが止まったら表示位置を合わせる
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if(final_x == gakkaiScroll_.getScrollX()) {
                            setDiplayPosition();
                        }
                    }
                }, 50);
            }
        }
    }

    /**
     * タイトルバー表示
     */
    private void displayTitleBar() {
        // While the grid is shown the button shows the list icon; while the list is shown it shows
        // the day-grid icon. The touch listener uses the same rule when it restores the image
        // after a press.
        final ImageView switchBtn = (ImageView) findViewById(R.id.switchBtn);
        if (shown_ == NITTEIHYO) {
            switchBtn.setImageResource(ResourceConverter.convertId(R.drawable.wn_button_list));
        } else {
            switchBtn.setImageResource(ResourceConverter.convertId(R.drawable.btn_nittei));
        }
        switchBtn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        switchBtn.setImageResource(ResourceConverter.convertId(R.drawable.wn_button_list_tap));
                        break;
                    default:
                        // On release the image is chosen again from shown_, because the click
                        // handler may already have switched the mode.
                        switchBtn.setImageResource(ResourceConverter.convertId(shown_ == NITTEIHYO ? R.drawable.wn_button_list : R.drawable.btn_nittei));
                        break;
                }
                return false;
            }
        });
        switchBtn.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             RelativeLayout nitteihyo = (RelativeLayout)
                                                     findViewById(R.id.relativeLayout01);
                                             // Returning to the grid recomputes the now-line and
                                             // redraws the three background views.
                                             if (shown_ == NITTEIHYO) {
                                                 nitteihyo.setVisibility(View.GONE);
                                                 shown_ = SESSION_LIST;
                                             } else {
                                                 nitteihyo.setVisibility(View.VISIBLE);
                                                 shown_ = NITTEIHYO;
                                                 editNow();
                                                 backView_.invalidate();
                                                 backTopView_.invalidate();
                                                 backSideView_.invalidate();
                                             }
                                             // タイトルバー表示
                                             displayTitleBar();
                                             // After the mode changes, the list (or the no-session
                                             // message) is shown or hidden to match.
                                             showListOrNoSession();
                                         }
                                     }
        );

        // 開催日を取得
        MySQLiteOpenHelper helper =
                new MySQLiteOpenHelper(getApplicationContext());
        // Reads the shown day's row: column 0 is the title displayed in the bar, column 1
        // (kaisaibi_naibu) is the date prefix that timeToX parses times against, and column 2
        // (kaisaibi_sort) holds the digits that getCalendarFromKaisaibiSort reads.
        SQLiteDatabase db = helper.getReadableDatabase();
        String[] selectionArgs = new String[]{Integer.toString(nitteiId_)};
        Cursor cursor =
                db.query("mst_nittei", new String[]{"kaisaibi", "kaisaibi_naibu", "kaisaibi_sort"}, "pk_mst_nittei=?", selectionArgs, null, null, null);
        // moveToNext's result is ignored, so a nitteiId_ with no mst_nittei row makes the
        // getString calls fail.
        cursor.moveToNext();
        String title = cursor.getString(0);
        TextView tvNittei = (TextView) findViewById(R.id.TextView01);
        tvNittei.setText(title);
        kaisaibi_ = cursor.getString(1);
        this.kaisaibiCal_ = getCalendarFromKaisaibiSort(cursor.getString(2));
        cursor.close();
        db.close();
    }

    /**
     * 会場開催日ソートからCalendarを作成するメソッド
     * @param kaisaibiSort
     * @return Calendar会場開催日ソート日付
     */
    private Calendar getCalendarFromKaisaibiSort(String kaisaibiSort) {
        // Reads characters 0–3 as the year, 4–5 as the month and 6–7 as the day. Shorter strings
        // or non-digits throw. The month is reduced by 1 because Calendar months start at 0. The
        // time of day stays at the current time, which editNow ignores since it compares only the
        // date fields.
        int year = Integer.parseInt(kaisaibiSort.substring(0, 4));
        int month = Integer.parseInt(kaisaibiSort.substring(4, 6));
        int day = Integer.parseInt(kaisaibiSort.substring(6, 8));
        Calendar c = Calendar.getInstance();
        c.set(year, month - 1, day);
        return c;
    }
    /**
     * セッションなしメッセージの表示切替.
     */
    private void showListOrNoSession() {
        // In grid mode both list views are hidden. In list mode an empty or null objects_ shows
        // the no-session message instead of the list.
        ListView sessionlist = (ListView)findViewById(R.id.sessionlist);
        TextView noSesseionList = (TextView)findViewById(R.id.noSesseionList);
        if (shown_ == NITTEIHYO) {
            sessionlist.setVisibility(View.GONE);
            noSesseionList.setVisibility(View.GONE);
        } else {
            if (objects_ == null || objects_.size() == 0) {
                sessionlist.setVisibility(View.GONE);
                noSesseionList.setVisibility(View.VISIBLE);
                noSesseionList.setText(ResourceConverter.convertId(R.string.ja_noSessionList));
            } else {
                sessionlist.setVisibility(View.VISIBLE);
                noSesseionList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 日程別タブ表示
     */
    private void displayNitteiTab() {
        // 日程の数だけ、タブ設定
        MySQLiteOpenHelper helper =
                new MySQLiteOpenHelper(getApplicationContext());
        // Builds one image tab per row of mst_nittei. Tab i stands for day i+1, so tabs line up
        // with days only when pk_mst_nittei runs 1..count.
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;

        int nitteiCount = 0;
        try {
            cursor = db.rawQuery("SELECT COUNT(*) FROM mst_nittei", null);
            cursor.moveToFirst();
            nitteiCount = cursor.getInt(0);
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }

        LinearLayout nitteiTabs =  (LinearLayout)findViewById(R.id.nitteis);
        // Old tabs are removed first because this runs on every resume.
        nitteiTabs.removeAllViews();

        for (int i = 0; i < nitteiCount; i++) {
            ImageView iv = new ImageView(getApplicationContext());
            iv.setPadding(0, (int)Common.pixelToDip(5,this), 0, (int)Common.pixelToDip(5,this));
            iv.setAdjustViewBounds(true);

            // The tab whose number equals nitteiId_ gets the dark background and the selected day
            // image. All other tabs get the light background.
            if ((i + 1) == nitteiId_) {
                iv.setBackgroundColor(COLOR_SELECT_NITTEI);
                iv.setImageResource(Common.getDayImageResource(db, nitteiId_, true));
            } else {
                iv.setBackgroundColor(COLOR_NO_SELECT_NITTEI);
                iv.setImageResource(Common.getDayImageResource(db, (i + 1), false));

            }
            // The tag holds the day number that the click handler reads back into nitteiId_.
            iv.setTag(i + 1);
            iv.setOnClickListener(new OnClickListener() {

                public void onClick(
                        View v) {

                    // 全てのボタンを、非選択に変更
                    MySQLiteOpenHelper helper =
                            new MySQLiteOpenHelper(getApplicationContext());
                    SQLiteDatabase db = helper.getReadableDatabase();
                    // The click first resets every sibling tab to unselected, then highlights the
                    // clicked one, then switches the day and rebuilds everything through
                    // refreshOverview.
                    for (int i = 0; i < ((LinearLayout) v.getParent()).getChildCount(); i++) {
                        ((ImageView) ((LinearLayout) v.getParent()).getChildAt(i)).setBackgroundColor(COLOR_NO_SELECT_NITTEI);
                        ((ImageView) ((LinearLayout) v.getParent()).getChildAt(i)).setImageResource(Common.getDayImageResource(db, (i + 1), false));
                    }
                    ((ImageView) v).setBackgroundColor(COLOR_SELECT_NITTEI);
                    ((ImageView) v).setImageResource(Common.getDayImageResource(db, (Integer) v.getTag(), true));
                    if(db != null){
                        db.close();
                    }
                    nitteiId_ = (Integer) v.getTag();
                    refreshOverview();
                }

            });
            // Each tab is 46 converted by Common.pixelToDip, square. weight 1 shares spare width
            // evenly, and the margins leave a 2-pixel gap between neighbours (1 on each side).
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)Common.pixelToDip(46, this), (int)Common.pixelToDip(46, this));
            params.weight = 1;
            // 隣り合うタブの間に1pxのマージンを入れる
            if((nitteiCount > 1) && (i < nitteiCount-1)){
                params.rightMargin = 1;
            }
            if((nitteiCount > 1) && (i > 0)){
                params.leftMargin = 1;
            }
            nitteiTabs.addView(iv, params);
        }
        if(db != null){
            db.close();
        }
    }

    /**
     * 時間を横方向の座標に変換する
     * @param time 変換元の時間、形式は"HH:mm"
     * @return 変換後の数値
     */
    private int timeToX(String time){
        //*********************
        // 時間から変換
        //*********************
        Calendar calendar = Common.stringToCalendar(kaisaibi_ + " " + time);
        // Returns the x offset from the 7:00 column: (hour - 7) * DW plus the minutes as a
        // fraction of DW, using integer division. For example, with DW = 346 and "10:30", 3*346 =
        // 1038 and 346*30/60 = 173, giving 1211. Times before 7:00 give negative values.
        return (calendar.get(Calendar.HOUR_OF_DAY) - START_HOUR)*(int)DW +
                (int)DW*calendar.get(Calendar.MINUTE) / 60;
    }

    /**
     * dip to pixel.
     * @param pixel anterior value
     * @return posterior value
     */
    private int scale(int pixel) {
        // Converts dp to pixels, rounding to the nearest whole pixel. For example, 173 dp at
        // density 1.5 gives (int)(259.5+0.5) = 260.
        float scale = this.getResources().getDisplayMetrics().density;
        return (int) (pixel * scale + 0.5f);
    }

    /**
     * view icon
     * @param id icon id
     * @param x horizontal position
     * @param y virtical position
     * @param shiftCharCount 何文字分右にずらすか
     */
    private void setImageIcon(int id, int x, int y, int shiftCharCount) {
        // Icons are square, with a side of scale(font size) - 3. Each shift moves the icon one
        // icon width plus LABEL_PADDING to the right. For example, font 14 at density 2 gives a
        // side of 28-3 = 25, so shiftCharCount = 1 places the bell 28 pixels right of the
        // bookmark.
        ImageView imageView = new ImageView(this);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id);
        imageView.setImageBitmap(bitmap);
        int charSize = scale(MyFontSize.getFontSize(getApplicationContext())) - 3;
        RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(
                charSize, charSize);
        l.topMargin =  y;
        l.leftMargin = x + (charSize+LABEL_PADDING)*shiftCharCount;
        imageView.setLayoutParams(l);
        // The icon is added after its label, so it is drawn on top of the label's leading spaces.
        this.relativeLayout_.addView(imageView);
    }

    /**
     * 時間からdecimalを作成
     * 例）8:00 → 800
     * @param time
     * @return HHmm形式の数値
     */
    private int time2decimal(String time){
        // Splits on ":" and packs hours and minutes, so "13:45" becomes 1345. Text without a colon
        // throws ArrayIndexOutOfBoundsException.
        String[] times = time.split(":");
        return Integer.parseInt(times[0]) * 100 + Integer.parseInt(times[1]);
    }

    /**
     * セッションラベルを設定
     */
    private void setSessionLabel() {
        // 既存のセッションラベルを削除
        this.relativeLayout_.removeViews(1, this.relativeLayout_.getChildCount()-1);
        // Removing children from index 1 keeps backView_ at index 0. Labels are then rebuilt in
        // two passes: single sessions, and combined labels for slots with several sessions.
        MySQLiteOpenHelper helper =
                new MySQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        StringBuffer sql = new StringBuffer();
        List<String> params = new ArrayList<String>();
        // The first query returns sessions that are alone in their slot after filtering. Its
        // columns are name, type color, start, end, room key, session key and co-host name.
        editSqlAndParamsForInfo(sql, params);
        Cursor cursor = db.rawQuery(sql.toString(), params.toArray(new String[]{}));
        while (cursor.moveToNext()){
            String sessionName = Common.toSessionNameWithKyosai(
                    getResources(), cursor.getString(0), cursor.getString(6));
            String keisikiColor = cursor.getString(1);
            String start = cursor.getString(2);
            String end = cursor.getString(3);
            int kaijo = cursor.getInt(4);
            int sId = cursor.getInt(5);

            // A bookmark status of 0 means no icon, 1 selects the partial bookmark icon, and any
            // other value selects the full one. The bell is drawn only if the session is also
            // bookmarked.
            int bookmarkStatus = Bookmark.bookmarkStatus(sId, db);
            boolean isAlerted = Alert.isAlerted(sId, db);
            // setText, setBackgroundDrawable
            TextView txtV = new TextView(this);
            // アイコン分の空白を先頭に入れる
            String name = String.format(
                    "%s%s\n%s-%s",
                    bookmarkStatus == 0 ? "" : isAlerted ? "\u3000\u3000\u3000" : "\u3000 ",
                    Common.toPlainText(sessionName),
                    start,
                    end
            );
            txtV.setText(name);
            txtV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MyFontSize.getFontSize(getApplicationContext())-3);
            txtV.setTextColor(Color.BLACK);
            GradientDrawable gd = getGradientDrawable(keisikiColor);
            txtV.setBackgroundDrawable(gd);
            txtV.setPadding(LABEL_PADDING, LABEL_PADDING, LABEL_PADDING, LABEL_PADDING);
            // 時間に応じてセッションの長さを変更
            // 時間から座標を算出
            int startX = timeToX(start);
            int endX   = timeToX(end);
            RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(
                    endX - startX + 1, (int)this.DH + 1);
            // The row is fk_mst_kaijo - 1, which assumes room keys start at 1 in the same order as
            // the room labels.
            l.topMargin  = (int)(this.DH*(kaijo-1));
            l.leftMargin = startX;
            txtV.setLayoutParams(l);
            // The tag carries the session key. A click opens SessionInfoActivity with the key as a
            // string in "text", the same extra startSecondActivity sends.
            txtV.setTag(new Integer(sId));
            txtV.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    goAway_ = false;
                    int sId = (Integer )v.getTag();
                    v.setBackgroundResource(ResourceConverter.convertId(R.drawable.nittei_label_clicked));
                    Intent in = new Intent(NitteihyoActivity.this, SessionInfoActivity.class);
                    in.putExtra("text", Integer.toString(sId));
                    startActivity(in);
                }
            });
            this.relativeLayout_.addView(txtV);
            if (bookmarkStatus > 0) {
                // Icons sit inside the label padding at its top-left corner, on the row's y.
                int y = (int)(this.DH*(kaijo-1) + LABEL_PADDING);
                int x = startX + LABEL_PADDING;
                setImageIcon(bookmarkStatus==1?
                                ResourceConverter.convertId(R.drawable.help_bookmark_part):
                                ResourceConverter.convertId(R.drawable.help_bookmark),
                        x,
                        y,
                        0
                );
                if (isAlerted) {
                    setImageIcon(ResourceConverter.convertId(R.drawable.bell), x, y,1);
                }
            }
        }
        cursor.close();
        //---------------------------------------
        // 複数セッションをまとめたラベルを作成
        //---------------------------------------
        sql = new StringBuffer();
        // The second query returns one row per slot (day, start, end, room, plus society when one
        // is chosen) that has more than one session after filtering.
        params = new ArrayList<String>();
        editSqlAndParamsForList(sql, params);
        cursor = db.rawQuery(sql.toString(), params.toArray(new String[]{}));
        // One listener serves every combined label. It passes the slot tag as "sessionId", the
        // current society, and a comma-joined id list only for each filter category that has a
        // selection.
        OnClickListener posterSessionListener = new OnClickListener() {
            public void onClick(View v) {
                goAway_ = false;
                int sId = (Integer )v.getTag();
                v.setBackgroundResource(ResourceConverter.convertId(R.drawable.nittei_label_clicked));
                Intent in = new Intent(NitteihyoActivity.this, PosterSessionListActivity.class);
                in.putExtra("sessionId", sId);
                in.putExtra("gakkai", gakkai_);
                if(isSelectedItems(filterData_.getSelectedKeisikis())){
                    in.putExtra("keisiki", getSelctedKeisikiIds());
                }
                if(isSelectedItems(filterData_.getSelectedBunyas())){
                    in.putExtra("bunya", getSelctedBunyaIds());
                }
                if(isSelectedItems(filterData_.getSelectedOthers())){
                    in.putExtra("other", getSelctedOtherIds());
                }
                startActivity(in);
            }
        };
        while (cursor.moveToNext()) {
            // セッション名を取得
            Cursor cursor2 = db.rawQuery("SELECT nitteihyo_session_name FROM trn_nitteihyo_session_name WHERE fk_trn_session = ?", new String[]{cursor.getString(4)});
            String sessionName = "";
            if(cursor2.moveToFirst()){
                sessionName = Common.toPlainText(cursor2.getString(0));
            }
            cursor2.close();
            String keisikiColor = cursor.getString(2);
            String start = cursor.getString(0);
            String end = cursor.getString(1);
            int kaijo = cursor.getInt(3);
            // setText, setBackgroundDrawable
            TextView txtV = new TextView(this);
            // Combined labels show the slot name and time with no bookmark icons.
            txtV.setText(String.format(
                    "%s\n%s-%s",
                    Common.toPlainText(sessionName),
                    start,
                    end
            ));
            txtV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MyFontSize.getFontSize(getApplicationContext())-3);
            txtV.setTextColor(Color.BLACK);
            GradientDrawable gd = getGradientDrawable(keisikiColor);
            txtV.setBackgroundDrawable(gd);
            txtV.setPadding(LABEL_PADDING, LABEL_PADDING, LABEL_PADDING, LABEL_PADDING);
            // 時間に応じてセッションの長さを変更
            // 時間から座標を算出
            int startX = timeToX(start);
            int endX   = timeToX(end);
            RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(
                    endX - startX + 1, (int)this.DH + 1);
            l.topMargin  = (int)(this.DH*(kaijo-1));
            l.leftMargin = startX;
            txtV.setLayoutParams(l);
            // Encodes the slot rather than a session: day*1000000 + HHmm*100 + room. For example,
            // day 2 at 13:30 in room 5 gives 2000000 + 133000 + 5 = 2133005. The parts stay
            // separate only while the room key is below 100.
            txtV.setTag(new Integer(nitteiId_*1000000+time2decimal(start)*100+kaijo));
            txtV.setOnClickListener(posterSessionListener);
            this.relativeLayout_.addView(txtV);
        }
        cursor.close();
        db.close();
    }

    private GradientDrawable getGradientDrawable(String keisikiColor){
        GradientDrawable gd = new GradientDrawable();
        // keisikiColor must be six hex digits, RRGGBB. The "C0" prefix adds an alpha of 192/255
        // (about 75% opaque) before Color.parseColor. The border is 1 pixel of opaque black.
        gd.setColor(Color.parseColor("#C0" + keisikiColor));
        gd.setStroke(1, Color.parseColor("#FF000000"));
        return gd;
    }

    /**
     * Builds the query for sessions that stand alone in their slot. A session passes when it is on
     * day nitteiId_, matches any active type, field and attribute filter, and matches the chosen
     * society when gakkai_ is not 0. It is then dropped if its slot counts more than one session.
     * Parameters are added in ? order: the day first, then the society only when one is chosen.
     */
    private void editSqlAndParamsForInfo(StringBuffer sql, List<String> params){
        params.add(Integer.toString(nitteiId_));
        String bunyaWhere = "";
        sql.append("SELECT DISTINCT session_name, keisiki_color, start_time, end_time, fk_mst_kaijo, pk_trn_session, kyosaisha_name FROM trn_session INNER JOIN mst_keisiki ON fk_mst_keisiki=pk_mst_keisiki INNER JOIN ");
        // The join with distinct (session, field) pairs can repeat a session that has several
        // fields. DISTINCT on the selected columns, which exclude the field, folds those repeats
        // back into one row.
        sql.append("(SELECT DISTINCT fk_trn_session, fk_mst_bunya FROM trn_endai) AS endai ON trn_session.pk_trn_session = endai.fk_trn_session ");
        if(isSelectedItems(filterData_.getSelectedOthers())){
            // その他フィルタが選択されている場合にのみ条件を追加
            sql.append(String.format(
                    " INNER JOIN trn_session_attribute ON trn_session.pk_trn_session = trn_session_attribute.fk_trn_session AND trn_session_attribute.fk_mst_session_attribute_name IN (%s) ", getSelctedOtherIds()));
        }
        // The attribute join, when present, is placed before WHERE because it is a join. Its IN
        // list restricts the attribute rows directly.
        sql.append(" WHERE fk_mst_nittei=? ");
        // 形式が選択されている場合
        if(isSelectedItems(filterData_.getSelectedKeisikis())){
            sql.append(String.format(" AND fk_mst_keisiki IN (%s) ", getSelctedKeisikiIds()));
        }
        // 分野が選択されている場合
        if(isSelectedItems(filterData_.getSelectedBunyas())){
            sql.append(String.format(" AND fk_mst_bunya IN (%s) ", getSelctedBunyaIds()));
            bunyaWhere = String.format(" WHERE fk_mst_bunya IN (%s) ", getSelctedBunyaIds());
        }
        // The slot-count subquery groups sessions by day, start, end and room. It applies only the
        // field filter through bunyaWhere; type and attribute filters do not change the counts.
        String wSql2 = " FROM trn_session INNER JOIN (SELECT DISTINCT fk_trn_session FROM trn_endai " + bunyaWhere + ") AS endai ON trn_session.pk_trn_session = endai.fk_trn_session GROUP BY fk_mst_nittei, start_time, end_time, fk_mst_kaijo ";
        // 学会が選択されていない場合
        if(gakkai_ == 0) {
            // With all societies, every session in a slot whose count is above 1 is excluded.
            // Those slots are drawn as combined labels instead.
            sql.append(" AND pk_trn_session NOT IN (SELECT pk_trn_session FROM trn_session INNER JOIN (SELECT COUNT(pk_trn_session) AS c1, fk_mst_nittei, start_time, end_time, fk_mst_kaijo");
            sql.append(wSql2);
            sql.append(") AS g1 ON trn_session.fk_mst_nittei = g1.fk_mst_nittei AND trn_session.start_time = g1.start_time AND trn_session.end_time = g1.end_time AND trn_session.fk_mst_kaijo = g1.fk_mst_kaijo");
        }else{
            // 学会が選択されている場合
            sql.append(" AND fk_mst_gakkai = ?");
            // With one society, the grouping and the join also key on fk_mst_gakkai. Only sessions
            // of the same society count toward a slot.
            sql.append(" AND pk_trn_session NOT IN (SELECT pk_trn_session FROM trn_session INNER JOIN (SELECT COUNT(pk_trn_session) AS c1, fk_mst_nittei, start_time, end_time, fk_mst_kaijo");
            sql.append(", fk_mst_gakkai");
            sql.append(wSql2);
            sql.append(", fk_mst_gakkai");
            sql.append(") AS g1 ON trn_session.fk_mst_nittei = g1.fk_mst_nittei AND trn_session.start_time = g1.start_time AND trn_session.end_time = g1.end_time AND trn_session.fk_mst_kaijo = g1.fk_mst_kaijo");
            sql.append(" AND trn_session.fk_mst_gakkai = g1.fk_mst_gakkai");
            // The society parameter is added after the day, matching the order of the two ?
            // markers in the SQL.
            params.add(Integer.toString(gakkai_));
        }
        // 同じ枠に2つ以上のセッションがあるものは除外する
        sql.append(" WHERE g1.c1 > 1)");
    }


    /**
     * ポスターセッションのリスト表示用SQLを検索
     * @param sql 戻り値となるSQL
     * @param params SQLの?に渡すAndroidのヘルパーの第二引数に指定するパラメータ
     */
    private void editSqlAndParamsForList(StringBuffer sql, List<String> params){
        // Builds the query for combined labels. It groups sessions by slot, keeps the groups whose
        // lowest session key belongs to a multi-session slot, and returns start, end, lowest type
        // color, room and lowest session key per slot.
        StringBuffer keisikiWhereSql = new StringBuffer();
        StringBuffer bunyaWhereSql = new StringBuffer();
        StringBuffer otherJoinSql = new StringBuffer();
        // select Keisiki
        if (isSelectedItems(filterData_.getSelectedKeisikis())) {
            keisikiWhereSql.append(String.format(" AND trn_session.fk_mst_keisiki IN (%s) ", getSelctedKeisikiIds()));
        }
        // select Bunya
        if (isSelectedItems(filterData_.getSelectedBunyas())) {
            bunyaWhereSql.append(String.format(" WHERE fk_mst_bunya IN (%s) ", getSelctedBunyaIds()));
        }
        // 属性はtrn_session_attributeに対して条件が必要なのでjoinだけ設定
        if(isSelectedItems(filterData_.getSelectedOthers())){
            otherJoinSql.append(String.format(
                    " INNER JOIN trn_session_attribute ON trn_session.pk_trn_session = trn_session_attribute.fk_trn_session AND trn_session_attribute.fk_mst_session_attribute_name IN (%s) ", getSelctedOtherIds()));
        }


        // The parameters are the day, and then the society when one is chosen, matching the HAVING
        // clause's ? markers.
        params.add(Integer.toString(nitteiId_));
        sql.append("SELECT start_time, end_time, MIN(keisiki_color) AS keisiki_color, fk_mst_kaijo, MIN(pk_trn_session) AS pk_trn_session");
        sql.append(" FROM trn_session INNER JOIN mst_keisiki ON fk_mst_keisiki=pk_mst_keisiki");
        sql.append(" GROUP BY fk_mst_nittei, start_time, end_time, fk_mst_kaijo");
        // When a society is chosen, it joins every grouping and match below, so each society's
        // sessions in the same room and time form their own slot.
        if(gakkai_ != 0) {
            sql.append(" , fk_mst_gakkai");
        }
        sql.append(" HAVING fk_mst_nittei=?");
        // 学会が選択されている場合
        if(gakkai_ != 0) {
            sql.append(" AND fk_mst_gakkai = ?");
        }
        // サブクエリ開始
        sql.append(" AND pk_trn_session IN (SELECT pk_trn_session FROM trn_session INNER JOIN (");
        sql.append("SELECT COUNT(pk_trn_session) AS c1, fk_mst_nittei, start_time, end_time, fk_mst_kaijo");
        if(gakkai_ != 0) {
            sql.append(", fk_mst_gakkai");
        }
        sql.append(" FROM (SELECT DISTINCT pk_trn_session, fk_mst_nittei, start_time, end_time, fk_mst_kaijo");
        if(gakkai_ != 0) {
            sql.append(", fk_mst_gakkai");
        }
        sql.append(" FROM trn_session");
        // The field filter goes after the endai join as a WHERE inside the DISTINCT subquery. A
        // session with two matching fields is still counted once.
        sql.append(" INNER JOIN (SELECT DISTINCT fk_trn_session, fk_mst_bunya FROM trn_endai) AS endai ON trn_session.pk_trn_session = endai.fk_trn_session ").append(bunyaWhereSql);
        sql.append(") GROUP BY fk_mst_nittei, start_time, end_time, fk_mst_kaijo");
        if(gakkai_ != 0) {
            sql.append(", fk_mst_gakkai");
        }
        sql.append(") AS g1 ON trn_session.fk_mst_nittei = g1.fk_mst_nittei AND trn_session.start_time = g1.start_time AND trn_session.end_time = g1.end_time AND trn_session.fk_mst_kaijo = g1.fk_mst_kaijo");
        if(gakkai_ != 0) {
            sql.append(" AND trn_session.fk_mst_gakkai = g1.fk_mst_gakkai");
        }
        // 形式の条件と属性のjoinはON句に続けて付ける
        sql.append(String.format(" %s %s WHERE g1.c1 > 1)",
                keisikiWhereSql.toString(), otherJoinSql.toString()));
        if(gakkai_ != 0) {
            params.add(Integer.toString(gakkai_));
        }
    }

    /**
     * 表示中の日程のセッションリストを読み込む
     */
    private void loadSessionData() {
        // Refills objects_ in place. The adapter holds this same list, so the caller's
        // notifyDataSetChanged shows the new rows. Only session keys are stored; CustomAdapter
        // loads each row's details when the row is drawn.
        objects_.clear();
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase mDB = helper.getReadableDatabase();
        StringBuffer sql = new StringBuffer();
        List<String> params = new ArrayList<String>();
        editSqlAndParamsForSessionData(sql, params);
        Cursor cursor = mDB.rawQuery(sql.toString(), params.toArray(new String[]{}));
        while (cursor.moveToNext()) {
            CustomData item = new CustomData();
            item.setSessionId(cursor.getInt(0));
            objects_.add(item);
        }
        cursor.close();
        mDB.close();
    }

    /**
     * セッションリスト表示のSQLを修正
     * @param retSql 戻り値となるSQL
     * @param params SQLの?に渡すAndroidのヘルパーの第二引数に指定するパラメータ
     */
    private void editSqlAndParamsForSessionData(StringBuffer retSql, List<String> params){
        // パラメータ
        params.add(Integer.toString(nitteiId_));
        // Unlike the grid queries, the list does not group by slot. It shows every session of the
        // day that passes the filters, including those drawn inside combined grid labels.
        StringBuffer bunyaSql = new StringBuffer();
        StringBuffer bunyaWhereSql = new StringBuffer();

        // フィルタには分野もあるので選択されている場合のみ条件追加
        if(isSelectedItems(filterData_.getSelectedBunyas())){
            // The endai join is added only when fields are selected. Without it a session with
            // several fields could repeat, although DISTINCT on the key would also fold such
            // repeats.
            bunyaSql.append(" INNER JOIN (SELECT DISTINCT fk_trn_session, fk_mst_bunya FROM trn_endai) AS endai ON vw_session.pk_trn_session = endai.fk_trn_session ");
            bunyaWhereSql.append(String.format(" AND fk_mst_bunya IN (%s) ", getSelctedBunyaIds()));
        }
        retSql.append("SELECT DISTINCT pk_trn_session ")
                .append("FROM vw_session ")
                .append(bunyaSql);

        // 属性が選択されている場合のみjoinを追加
        if(isSelectedItems(filterData_.getSelectedOthers())){
            retSql.append(String.format(
                    " INNER JOIN trn_session_attribute ON vw_session.pk_trn_session = trn_session_attribute.fk_trn_session AND trn_session_attribute.fk_mst_session_attribute_name IN (%s) ", getSelctedOtherIds()));
        }

        // パラメータ条件を追加
        retSql.append(" WHERE fk_mst_nittei = ? ");

        // フィルタには形式もあるので選択されている場合のみ条件追加
        if(isSelectedItems(filterData_.getSelectedKeisikis())){
            // Type keys are written into the SQL as text. They come from integer columns read in
            // setupFilter.
            retSql.append(String.format(" AND fk_mst_keisiki IN (%s) ", getSelctedKeisikiIds()));
        }
        // フィルタには分野もあるので選択されている場合のみ条件追加
        retSql.append(bunyaWhereSql);
        // 学会が選択されている場合のみ条件追加
        if(gakkai_ != 0) {
            // The society parameter is added after the day, matching the order of the ? markers.
            retSql.append(" AND fk_mst_gakkai = ?");
            params.add(Integer.toString(gakkai_));
        }
        // Rows are sorted by start time, then room, then session key.
        retSql.append(" ORDER BY start_time, fk_mst_kaijo, pk_trn_session");
    }




    /**
     * Start the second activity.
     * @param item
     */
    protected void startSecondActivity(String item) {
        // Opens the session detail screen with the session key as a string in "text", the same
        // extra the grid labels send.
        Intent intent = new Intent(this, SessionInfoActivity.class);
        intent.putExtra("text", item);
        startActivity(intent);
    }

    /**
     * 学会リストを編集
     */
    private void editGakkaiList(){
        // The first entry is "all" with tag 0. Then comes each society from mst_gakkai, ordered by
        // key and without placeholder names. setDiplayPosition reads these tags into gakkai_.
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase mDB = helper.getReadableDatabase();
        Cursor cursor = null;
        // 先頭は全学会
        gakkaiContent_.addView(getCategoryTextView(0, getString(ResourceConverter.convertId(R.string.ja_zenGakkai))),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        try{
            cursor = mDB.rawQuery("SELECT pk_mst_gakkai, gakkai_name FROM mst_gakkai WHERE gakkai_name NOT IN ('-', '－') ORDER BY pk_mst_gakkai", null);
            while (cursor.moveToNext()){
                gakkaiContent_.addView(getCategoryTextView(cursor.getInt(0), cursor.getString(1)),
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }finally{
            if(cursor != null){
                cursor.close();
            }
            if(mDB != null){
                mDB.close();
            }
        }
    }

    /**
     * 学会名表示用のTextViewを作成
     * @param tag 学会ID
     * @param text 学会名
     * @return 学会名表示用のTextView
     */
    private TextView getCategoryTextView(int tag, String text){
        // Each name is as wide as the display, so one society fills the scroller at a time and the
        // snap logic can pick it by its left edge.
        TextView tw = new TextView(this);
        tw.setTag(tag);
        tw.setText(text);
        tw.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        tw.setTextColor(Color.BLACK);
        tw.setWidth(Common.getDisplayWidth(this));
        tw.setGravity(Gravity.CENTER);
        return tw;
    }

    /**
     * 学会名を15文字ごとに改行した文字列を返す
     * @param text 学会名
     * @return 改行を入れた学会名
     */
    private String getGakkaiSlideText(String text){
        // Inserts a newline before every 16th character since the last line break. For example, a
        // 20-character name with no breaks becomes 15 characters, "\n", and the last 5. An
        // existing "\n" resets the count.
        String strData = Common.toPlainText(text);
        char[] chars = strData.toCharArray();
        StringBuffer strBfr = new StringBuffer();
        int len = 0;
        for(char chr : chars){
            if(chr == '\n'){
                len = 0;
            }else if(len == 15){
                strBfr.append("\n");
                len = 0;
            }
            strBfr.append(chr);
            len++;
        }
        return strBfr.toString();
    }

    /**
     * 会場名を改行して短くする
     * @param name 会場名
     * @return 改行を入れた会場名
     */
    private String shortenPlaceName(String name){
        // Breaks known long room names into two lines with the system line separator. Each rule
        // reads from the unchanged name, so when several prefixes match only the last rule's
        // result is kept. For example, a name starting with "Poster" has every "r B" replaced by
        // "r", a line break and "B".
        String lf = System.getProperty("line.separator");
        String shortname = name;
        if(name.startsWith("ポスター")){
            // replaceAll takes a regular expression, but these patterns contain no special
            // characters and so match literally.
            shortname = name.replaceAll("ー会", "ー" + lf + "会");
        }
        if(name.startsWith("ハンズ")){
            shortname = name.replaceAll("ン会", "ン" + lf + "会");
        }
        if(name.startsWith("Poster")){
            shortname = name.replaceAll("r B", "r" + lf + "B");
        }
        if(name.startsWith("Hands-On B")){
            shortname = name.replaceAll("n B", "n" + lf + "B");
        }
        if(name.startsWith("Hands-On R")){
            shortname = name.replaceAll("n R", "n" + lf + "R");
        }
        if(name.startsWith("PC Preview")){
            shortname = name.replaceAll("w C", "w" + lf + "C");
        }
        return shortname;
    }

    /**
     * Custom Adapter. カスタムアダプター.
     */
    class CustomAdapter extends ArrayAdapter<CustomData> {
        /**
         * Inflater from the context passed to the constructor, used to create list rows.
         */
        private LayoutInflater layoutInflater_;

        private CustomAdapter(Context context, int textViewResourceId,
                             List<CustomData> objects) {
            super(context, textViewResourceId, objects);
            layoutInflater_ = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    
        /**
         * Get view of the list.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row runs its own query for the session's name, room, times, day and co-host.
            // The list only stores keys, so scrolling queries the database once per row drawn.
            CustomData item = getItem(position);

            if (convertView == null) {
                // A recycled row keeps its old views, so every branch below sets the visibility of
                // both bookmark views and of the ongoing marker. This keeps a reused row from
                // showing stale icons.
                convertView = layoutInflater_.inflate(R.layout.nittei_session_list_row, null);
            }

            // 進行中の場合アイコン表示
            final String sql = "SELECT trn_session.session_name, mst_kaijo.kaijo_name, trn_session.start_time, trn_session.end_time," +
                    " mst_nittei.kaisaibi_naibu, trn_session.kyosaisha_name" +
                    " FROM trn_session" +
                    " INNER JOIN mst_keisiki ON trn_session.fk_mst_keisiki = mst_keisiki.pk_mst_keisiki"+
                    " INNER JOIN mst_nittei ON trn_session.fk_mst_nittei = mst_nittei.pk_mst_nittei"+
                    " INNER JOIN mst_kaijo ON trn_session.fk_mst_kaijo = mst_kaijo.pk_mst_kaijo"+
                    " WHERE trn_session.pk_trn_session=?";

            MySQLiteOpenHelper helper =
                    new MySQLiteOpenHelper(getApplicationContext());
            SQLiteDatabase mDB = helper.getReadableDatabase();
            Cursor cursor = mDB.rawQuery(sql, new String[]{Integer.toString(item.getSessionId())});
            // The result of moveToNext is not checked. A key with no matching row makes the
            // getString calls fail.
            cursor.moveToNext();

            LinearLayout nowOnGoing = (LinearLayout)convertView.findViewById(R.id.nowOnGoing);
            final ImageView bookmarkIcon;
            // Common.isNowOn is given the internal day date plus start and end times. A running
            // session shows the ongoing banner and uses the bookmark view inside it instead of the
            // normal one.
            if(Common.isNowOn(cursor.getString(4), cursor.getString(2), cursor.getString(3))){
                nowOnGoing.setVisibility(LinearLayout.VISIBLE);
                ImageView nowOn = (ImageView)convertView.findViewById(R.id.nowOn);
                nowOn.setVisibility(View.VISIBLE);
                nowOn.setImageResource(ResourceConverter.convertId(R.drawable.ongoing_ja));
                // ブックマークは非表示に
                convertView.findViewById(R.id.ImageViewBookmarkIcon).setVisibility(View.GONE);
                bookmarkIcon = (ImageView) convertView.findViewById(R.id.nowOnBookmarkIcon);
            }else{
                nowOnGoing.setVisibility(LinearLayout.GONE);
                ImageView nowOn = (ImageView)convertView.findViewById(R.id.nowOn);
                nowOn.setVisibility(View.GONE);
                bookmarkIcon = (ImageView) convertView.findViewById(R.id.ImageViewBookmarkIcon);
                convertView.findViewById(R.id.nowOnBookmarkIcon).setVisibility(View.GONE);
            }
            // セッション情報表示
            TextView textViewSessionName = (TextView) convertView.findViewById(R.id.TextViewSessionName);
            textViewSessionName.setText(Common.toPlainText(Common.toSessionNameWithKyosai(getResources(), cursor.getString(0), cursor.getString(5))));
            textViewSessionName.setTypeface(Typeface.DEFAULT_BOLD);
            textViewSessionName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MyFontSize.getFontSize(getApplicationContext()));
            TextView textViewKaijo = (TextView) convertView.findViewById(R.id.TextViewKaijo);
            textViewKaijo.setText(cursor.getString(1));
            textViewKaijo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MyFontSize.getFontSize(getApplicationContext()));
            TextView textViewNitiji = (TextView) convertView.findViewById(R.id.TextViewNitiji);
            textViewNitiji.setText(String.format("%s - %s", cursor.getString(2), cursor.getString(3)));
            textViewNitiji.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MyFontSize.getFontSize(getApplicationContext()));
            // The cursor is closed here, but the database stays open for the bookmark lookup
            // below.
            cursor.close();

            Common.adjustBookMarkIconForNitteiList(getApplicationContext(), bookmarkIcon);
            // Status 0 makes the icon INVISIBLE rather than GONE, so the row keeps its width.
            // Status 1 shows the partial bookmark, and any other value shows the full one.
            switch(Bookmark.bookmarkStatus(item.getSessionId(), mDB)) {
                case 0:
                    bookmarkIcon.setVisibility(ImageView.INVISIBLE);
                    break;
                case 1:
                    bookmarkIcon.setImageResource(ResourceConverter.convertId(R.drawable.bookmark_part));
                    bookmarkIcon.setVisibility(ImageView.VISIBLE);
                    break;
                default:
                    bookmarkIcon.setImageResource(ResourceConverter.convertId(R.drawable.bookmark));
                    bookmarkIcon.setVisibility(ImageView.VISIBLE);
                    break;
            }
            mDB.close();

            // Common.adjustIcon is applied to the three label icons each time the row is drawn.
            final ImageView sessionIcon = (ImageView) convertView.findViewById(R.id.ImageViewSessionIcon);
            Common.adjustIcon(getApplicationContext(), sessionIcon);
            final ImageView kaijoIcon = (ImageView) convertView.findViewById(R.id.ImageViewKaijoIcon);
            Common.adjustIcon(getApplicationContext(), kaijoIcon);
            final ImageView nitijiIcon = (ImageView) convertView.findViewById(R.id.ImageViewNitijiIcon);
            Common.adjustIcon(getApplicationContext(), nitijiIcon);

            return convertView;
        }

    }

    /**
     * セッションリスト.
     */
    class CustomData {
        /**
         * Key of the session shown in this list row. It is the only data kept per row.
         */
        private int sessionId_;

        private void setSessionId(int id) {
            sessionId_ = id;
        }

        private int getSessionId() {
            return sessionId_;
        }
    }

    //*************************************************
    // フィルタクラス
    //*************************************************
    /** フィルタ用データを保持するクラス */
    private class FilterData{
        /** 形式セット */
        private List<Keisiki> keisikiList_ = new ArrayList<Keisiki>();
        /** 形式名称セット */
        private List<String>  keisikiNameList_ = new ArrayList<String>();
        /** 分野セット */
        private List<Bunya>   bunyaList_ = new ArrayList<Bunya>();
        /** 分野名称セット */
        private List<String>  bunyaNameList_ = new ArrayList<String>();
        /** セッション属性セット */
        private List<SessionAttributeName> otherList_ = new ArrayList<SessionAttributeName>();
        /** セッション属性名称セット */
        private List<String>  otherNameList_ = new ArrayList<String>();
        /** フィルタ「形式」で選択された設定. */
        private boolean[] selectedKeisikis_ = null;
        /** フィルタ「分野」で選択された設定. */
        private boolean[] selectedBunyas_ = null;
        /** フィルタ「その他」で選択された設定. */
        private boolean[] selectedOthers_ = null;

        /**
         * コンストラクタ.
         */
        public FilterData(){

        }

        /**
         * 形式セットを取得
         * @return 形式セット
         */
        public List<Keisiki> getKeisikiList() {
            // Type records in the same order as keisikiNameList_ and selectedKeisikis_.
            return keisikiList_;
        }
        /**
         * 形式セットをセット
         * @param keisikiList 形式セット
         */
        public void setKeisikiList(List<Keisiki> keisikiList) {
            this.keisikiList_ = keisikiList;
        }
        /**
         * 形式名称セットを取得
         * @return 形式名称セット
         */
        public List<String> getKeisikiNameList() {
            return keisikiNameList_;
        }
        /**
         * 形式名称セットをセット
         * @param keisikiNameList 形式名称セット
         */
        public void setKeisikiNameList(List<String> keisikiNameList) {
            this.keisikiNameList_ = keisikiNameList;
        }
        /**
         * 分野セットを取得
         * @return 分野セット
         */
        public List<Bunya> getBunyaList() {
            return bunyaList_;
        }
        /**
         * 分野セットをセット
         * @param bunyaList 分野セット
         */
        public void setBunyaList(List<Bunya> bunyaList) {
            this.bunyaList_ = bunyaList;
        }
        /**
         * 分野名称セットを取得
         * @return 分野名称セット
         */
        public List<String> getBunyaNameList() {
            return bunyaNameList_;
        }
        /**
         * 分野名称セットをセット
         * @param bunyaNameList 分野名称セット
         */
        public void setBunyaNameList(List<String> bunyaNameList) {
            this.bunyaNameList_ = bunyaNameList;
        }
        /**
         * セッション属性セットを取得
         * @return セッション属性セット
         */
        public List<SessionAttributeName> getOtherList() {
            return otherList_;
        }
        /**
         * セッション属性セットをセット
         * @param otherList セッション属性セット
         */
        public void setOtherList(List<SessionAttributeName> otherList) {
            this.otherList_ = otherList;
        }
        /**
         * セッション属性名称セットを取得
         * @return セッション属性名称セット
         */
        public List<String> getOtherNameList() {
            return otherNameList_;
        }
        /**
         * セッション属性名称セットをセット
         * @param otherNameList セッション属性名称セット
         */
        public void setOtherNameList(List<String> otherNameList) {
            this.otherNameList_ = otherNameList;
        }

        /**
         * フィルタ「形式」で選択された設定を設定.
         * @param selectedKeisikis
         */
        public void setSelectedKeisikis(boolean[] selectedKeisikis) {
            this.selectedKeisikis_ = selectedKeisikis;
        }

        /**
         * フィルタ「形式」で選択された設定を取得.
         * @return selectedKeisikis
         */
        public boolean[] getSelectedKeisikis() {
            // Returns the stored array itself. The clear button and the select listener write into
            // it, and that changes the filter without calling a setter.
            return selectedKeisikis_;
        }

        /**
         * フィルタ「分野」で選択された設定を設定.
         * @param selectedBunyas
         */
        public void setSelectedBunyas(boolean[] selectedBunyas) {
            this.selectedBunyas_ = selectedBunyas;
        }

        /**
         * フィルタ「分野」で選択された設定を取得.
         * @return selectedBunyas_
         */
        public boolean[] getSelectedBunyas() {
            // Returns the live field array. Its length is the number of field choices loaded in
            // setupFilter.
            return selectedBunyas_;
        }

        /**
         * フィルタ「その他」で選択された設定を設定.
         * @param selectedOthers
         */
        public void setSelectedOthers(boolean[] selectedOthers) {
            this.selectedOthers_ = selectedOthers;
        }

        /**
         * フィルタ「その他」で選択された設定を取得.
         * @return selectedOthers_
         */
        public boolean[] getSelectedOthers() {
            // Returns the live attribute array, whose order is the display_order of the attribute
            // master.
            return selectedOthers_;
        }
    }

    /**
     * フィルタ「形式」用クラス
     */
    private class Keisiki{
        /** マスター.形式code */
        private int pkMstKeisiki_ = 0;
        /** 形式名 */
        private String keisikiName_ = "";
        /**
         * コンストラクタ.
         * @param pkMstKeisiki マスター.形式code
         * @param keisikiName 形式名
         */
        public Keisiki(int pkMstKeisiki, String keisikiName){
            // Stores a type key and name read from mst_keisiki in setupFilter.
            pkMstKeisiki_ = pkMstKeisiki;
            keisikiName_ = keisikiName;
        }

        /**
         * マスター.形式codeを取得
         * @return マスター.形式code
         */
        public int getPkMstKeisiki(){
            // The key written into IN lists by getSelctedKeisikiIds.
            return pkMstKeisiki_;
        }

        /**
         * 形式名を取得
         * @return 形式名
         */
        public String getKeisikiName(){
            return keisikiName_;
        }
    }


    /**
     * フィルタ「分野」用クラス
     */
    private class Bunya{
        /** マスター.分野code */
        private int pkMstBunya_ = 0;
        /** 分野名 */
        private String bunyaName_ = "";
        /**
         * コンストラクタ.
         * @param pkMstBunya マスター.分野code
         * @param bunyaName 分野名
         */
        public Bunya(int pkMstBunya, String bunyaName){
            // Stores a field key and name read from mst_bunya.
            pkMstBunya_ = pkMstBunya;
            bunyaName_ = bunyaName;
        }

        /**
         * マスター.分野codeを取得
         * @return マスター.分野code
         */
        public int getPkMstBunya(){
            // The key written into IN lists by getSelctedBunyaIds.
            return pkMstBunya_;
        }

        /**
         * 分野名を取得
         * @return 分野名
         */
        public String getBunyaName(){
            return bunyaName_;
        }
    }


    /**
     * フィルタ「その他」（属性）用クラス
     */
    private class SessionAttributeName{
        /** マスター.属性code */
        private int pkMstSessionAttributeName_ = 0;
        /** 属性名 */
        private String attributeName_ = "";
        /**
         * コンストラクタ.
         * @param pkMstSessionAttributeName マスター.属性code
         * @param attributeName 属性名
         */
        public SessionAttributeName(int pkMstSessionAttributeName, String attributeName){
            // Stores an attribute key and name read from mst_session_attribute_name.
            pkMstSessionAttributeName_ = pkMstSessionAttributeName;
            attributeName_ = attributeName;
        }

        /**
         * マスター.属性codeを取得
         * @return マスター.属性code
         */
        public int getPkMstSessionAttributeName(){
            // The key written into IN lists by getSelctedOtherIds.
            return pkMstSessionAttributeName_;
        }

        /**
         * 属性名を取得
         * @return 属性名
         */
        public String getAttributeName(){
            return attributeName_;
        }
    }


    /**
     * フィルタ種別リストのアダプタ
     */
    private class FilterCategoryAdapter extends ArrayAdapter<String>{
        /** リスト用データ */
        private String[] items;
        private LayoutInflater inflater;
        /**
         * コンストラクタ.
         * @param context コンテキスト
         * @param resID リソースID
         * @param items リスト用データ
         */
        public FilterCategoryAdapter(Context context, int resID, String[] items) {
            // The label array is kept so that getView can set row text by position.
            super(context, resID, items);
            this.items = items;
            inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        }

        /**
         * リストの行を取得
         * @param position 行番号
         * @param convertView
         * @param parent 親
         * @return 行のView
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row positions 0, 1 and 2 stand for type, field and attribute. Each row shows the
            // "on" icon when its category has any selection and the grey icon otherwise. The
            // clear-all button calls notifyDataSetChanged so that these icons are redrawn.
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.nitteihyo_filter_category, null);
            }
            TextView text = (TextView)v.findViewById(R.id.textCategory);
            text.setText(items[position]);
            ImageView image = (ImageView)v.findViewById(R.id.imageCategory);
            int imageId;
            switch(position){
                case 0:
                    imageId = isSelectedItems(filterData_.getSelectedKeisikis()) ?
                            ResourceConverter.convertId(R.drawable.filter_on) : ResourceConverter.convertId(R.drawable.filter_off_grey);
                    break;
                case 1:
                    imageId = isSelectedItems(filterData_.getSelectedBunyas()) ?
                            ResourceConverter.convertId(R.drawable.filter_on) : ResourceConverter.convertId(R.drawable.filter_off_grey);
                    break;
                default:
                    imageId = isSelectedItems(filterData_.getSelectedOthers()) ?
                            ResourceConverter.convertId(R.drawable.filter_on) : ResourceConverter.convertId(R.drawable.filter_off_grey);
                    break;
            }
            image.setImageResource(imageId);
            return v;
        }
    }

    //*************************************************
    // 学会名表示用タイマー
    //*************************************************
    /**
     * スクロール位置から表示する学会を決めて、その位置へスクロールする.
     */
    private void setDiplayPosition() {
        // Set the flag of repeating.
        // Start timer.
        isRepeat_ = true;
        // Setting isRepeat_ first stops onScrollChanged from scheduling more snaps while this one
        // animates. The current scroll X is saved before the loop.
        xx_ = gakkaiScroll_.getScrollX();

        int toX = 0;
        int i;
        int tag = 0;
        View previousV = gakkaiContent_.getChildAt(0);
        int previousX = 0;
        // Children whose window x is negative have scrolled past the left edge; the last of them
        // is remembered as previousV. The first child at or right of x = 0 is compared with it,
        // and the one nearer the edge wins. For example, on a 480-wide screen scrolled to 300,
        // child 0 is at -300 and child 1 at 180, so child 1 is chosen.
        for(i = 0; i < gakkaiContent_.getChildCount(); i++){
            View v = gakkaiContent_.getChildAt(i);
            int[] workPos = new int[2];
            v.getLocationInWindow(workPos);
            if(workPos[0] < 0){
                previousV = gakkaiContent_.getChildAt(i);
                previousX = workPos[0];
                continue;
            }
            // 左端に近い方の学会を選ぶ
            int abs = Math.abs(workPos[0]);
            int previousAbs = Math.abs(previousX);
            if(abs < previousAbs){
                toX = v.getLeft();
                tag = (Integer)v.getTag();
            }else{
                toX = previousV.getLeft();
                tag = (Integer)previousV.getTag();
            }
            break;
        }
        // If every child lies left of the edge, toX and tag stay 0 and the bar snaps back to
        // "all". The society is stored now, but the grid is rebuilt only when the animation
        // reaches toX.
        gakkai_ = tag;
        moveScrollFirst(xx_, toX);
    }
    /**
     * Move scroll.
     * @param from From
     * @param to To
     */
    private void moveScrollFirst(int from, int to) {
        // Set the flag of repeating.
        // Start timer.
        isRepeat_ = true;
        // Animation state: currentX_ is stepped toward toX_ by moveScroll, which the handler calls
        // every REPEAT_INTERVAL ms while isRepeat_ stays true.
        currentX_ = gakkaiScroll_.getScrollX();
        toX_ = to;

        Message message = new Message();
        message.what = MESSAGE_WHAT;

        handler.sendMessageDelayed(message, REPEAT_INTERVAL);
    }
    private void moveScroll(){

        // On arrival the loop flag is cleared and the grid and list are rebuilt for the new
        // gakkai_. A touch that clears isRepeat_ earlier stops the animation without a rebuild.
        if (currentX_ == toX_) {
            isRepeat_ = false;
            refreshOverview();
        } else {
            int difference = 1; // The difference of scroll.

            // Step sizes are 20 when the distance is above 100, 10 above 50, 5 above 10, and 1
            // otherwise. A step is never larger than the remaining distance, so currentX_ lands
            // exactly on toX_. For example, a distance of 130 shrinks through 110, 90, then 80,
            // 70, 60, 50, then 45 … 10, then 9 … 0.
            int d = Math.abs(currentX_ - toX_);

            if (d > 100) {
                difference = 20;
            } else if (d > 50) {
                difference = 10;
            } else if (d > 10) {
                difference = 5;
            }

            if (currentX_ < toX_) {
                currentX_ += difference;
            } else {
                currentX_ -= difference;
            }

            gakkaiScroll_.scrollTo(currentX_, 0);
        }
    }

    /**
     * 一覧再表示
     */
    private void refreshOverview(){
        // Rebuilds everything that depends on day, society or filter. displayTitleBar runs before
        // editNow because it reloads kaisaibiCal_ for nitteiId_. The three background views are
        // invalidated last, so they draw the new nowTime_.
        setSessionLabel();
        loadSessionData();
        customAdapater_.notifyDataSetChanged();
        showListOrNoSession();
        displayTitleBar();
        editNow();
        scrollToNowTime();
        backView_.invalidate();
        backTopView_.invalidate();
        backSideView_.invalidate();
    }

    private void scrollToNowTime(){
        // Scrolls only when the time line is shown and the screen is not coming back from a detail
        // view. The scroll is posted so that the scroller's width is known after layout. It
        // centres the line: nowTime_ = 1211 on a 720-wide scroller gives a scroll X of 851.
        if(nowTime_ > 0 && goAway_){
        final View scroller = findViewById(R.id.scene_scroller);
        scroller.post(
            new Runnable() {
            public void run() {
                // 現在時刻が画面中央に来るようにスクロール
                findViewById(R.id.scene_scroller).scrollTo(nowTime_-findViewById(R.id.scene_scroller).getWidth()/2, findViewById(R.id.scene_scroller).getScrollY());
            }
        });
        }
    }

    /**
     * Drives the snap animation. Each message runs one moveScroll step and posts the next while
     * isRepeat_ is true. After arrival one more message is posted; it finds the flag false and
     * ends the loop.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (isRepeat_) {
                moveScroll();
                handler.sendMessageDelayed(this.obtainMessage(), REPEAT_INTERVAL);
            }
        }
    };
    /**
     * The three background views are kept so that the now-line can be redrawn by invalidating them
     * after editNow.
     */
    private BackView backView_ = null;
    private BackTopView backTopView_ = null;
    private BackSideView backSideView_ = null;
    ///////////////////////////////////////////////////
    /** 一覧背景 */
    class BackView extends ImageView{
        public BackView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Paints the grid on white. There is a darker line at every hour boundary (15 lines
            // for 7–21), a lighter line halfway through each of the 14 hours, and a horizontal
            // line at each of the rooms+1 row boundaries. The time line is drawn last, on top. For
            // example, with DW = 346 the half-hour lines fall at 173, 519 and so on.
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint();
            // ペンの幅を設定
            paint.setStrokeWidth(1);
            // 線スタイル（ストロークを設定）
            paint.setStyle(Style.STROKE);
            float ys = 0;
            float ye = DH * kaijoName_.size();
            float diff = DW / 2;
            float xs;
            float xe;
            for(int i = 0; i <= 14; i++) {

                xs = DW * i;
                xe = xs;
                // 線色の設定
                paint.setColor(0xffaaaaaa);
                canvas.drawLine(xs, ys, xe, ye, paint);
                if (i < 14) {
                    paint.setColor(0xffe6e6e6);
                    canvas.drawLine(xs + diff, ys, xe + diff, ye, paint);
                }
            }
            paint.setColor(0xffaaaaaa);
            xs = 0;
            xe = DW * 14;
            for(int i = 0; i <= kaijoName_.size(); i++)
            {
                ys = DH * i;
                ye = ys;
                canvas.drawLine(xs, ys, xe, ye, paint);
            }
            ys      = 0;
            ye      = DH * kaijoName_.size();
            xs      = DW * 2 + DW/20;
            xe      = xs;
            drawNow(canvas, xs, xe, ys, ye);
        }
    }

    ///////////////////////////////////////////////////
    /** 一覧最上部背景 */
    class BackTopView extends ImageView{
        public BackTopView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The header background draws only the current-time line, from the top down to a
            // height of 90 converted with Common.pixelToDip.
            float ys      = 0;
            float ye      = Common.pixelToDip(90, this.getContext());
            float xs      = DW * 2 + DW/20;
            float xe      = xs;
            drawNow(canvas, xs, xe, ys, ye);
        }
    }
    ///////////////////////////////////////////////////
    /** 一覧左側背景 */
    class BackSideView extends ImageView{
        public BackSideView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Draws a separator one hour column (DW) wide at each room row boundary. There are
            // rooms+1 lines, lining up with the DH-high room labels.
            Paint paint = new Paint();
            // ペンの幅を設定
            paint.setStrokeWidth(1);
            // 線スタイル（ストロークを設定）
            paint.setStyle(Style.STROKE);
            // 線色の設定
            paint.setColor(0xffaaaaaa);
            float xs      = 0;
            float xe      = DW;
            for(int i = 0; i <= kaijoName_.size(); i++)
            {
                float ys = DH * i;
                canvas.drawLine(xs, ys, xe, ys, paint);
            }

        }
    }
}

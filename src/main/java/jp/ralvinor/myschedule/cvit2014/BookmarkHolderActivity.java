/*
 * Shows the user's saved bookmarks as up to six collapsible groups (session, person, shozoku,
 * bunya, tenji, shisetu), read from a local SQLite database. On resume, searchBookmark counts rows
 * for the open groups. A worker thread then loads every group into ListItem lists and posts to
 * bookmarkHandler, which rebuilds the bookmarkContent layout in a fixed group order and tags each
 * header with its position. Expanding a group runs that group's Runnable and Handler pair, which
 * fills the list with BookmarkAdapter rows. Rows open a detail screen or remove the bookmark
 * through the shared mDB_ and search again. Font buttons change a stored size and reapply it in
 * timed batches.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

/**
 * One Activity drives search, rendering and font updates. Every group shares one layout shape,
 * with the header at child 0 and the list at child 1. The per-group methods below repeat one
 * pattern, each with its own list, index field and close flag.
 */
public class BookmarkHolderActivity extends Activity {
    /**
     * Group type codes, in display order. searchBookmark uses code minus one as an index into its
     * counts array, and bookmarkHandler picks the last non-empty code for whichBookmark_, so the
     * values must stay 1 to 6 in this order.
     */
    private static final int IS_SESSION    = 1;
    private static final int IS_PERSON     = 2;
    private static final int IS_SHOZOKU    = 3;
    private static final int IS_BUNYA      = 4;
    private static final int IS_TENJI      = 5;
    private static final int IS_SHISETU    = 6;
    /**
     * Serves two roles. It is the delay in milliseconds passed to postDelayed in modifyFont. It is
     * also the per-run batch limit in fontThread, where a run stops once count exceeds it, that is
     * after 11 rows.
     */
    private static final int MODIFY_FONT_INTERVAL = 10;

    /**
     * Shown while a single group with more than 100 list entries is rendered, and dismissed by
     * that group's Handler under the same size test. Being static, the reference is shared by
     * every instance of this Activity.
     */
    private static ProgressDialog progressDialog_;
    /**
     * Shown by searchBookmark when the open groups' counts add up to more than 100.
     * closeUpdateDialog dismisses it only when the group named by whichBookmark_ is handled.
     */
    private static ProgressDialog updateDialog_;

    /**
     * Per-group rows in display order, separators included. They are null until the first search.
     * The get methods replace them wholesale on the worker thread, and the handlers and adapters
     * then read them on the main thread.
     */
    private List<ListItem> sessions_;
    private List<ListItem> persons_;
    private List<ListItem> shozokus_;
    private List<ListItem> bunyas_;
    private List<ListItem> tenjis_;
    private List<ListItem> shisetus_;
    /**
     * Parallel arrays: the name at position i belongs to the category id at position i.
     * getCategoryName relies on the two having matching lengths.
     */
    private int[]    categoryIds_;
    private String[] categoryNames_;
    /**
     * Child index of each group inside bookmarkContent. It is copied from the header tag whenever
     * that group's content is displayed, and the getCurrent methods look the group up by it.
     */
    private int      sessionIdx_;
    private int      personIdx_;
    private int      shozokuIdx_;
    private int      bunyaIdx_;
    private int      tenjiIdx_;
    private int      shisetuIdx_;
    /**
     * Counts item rows only, without the date separators held in sessions_, so the session header
     * shows the real number of sessions.
     */
    private int      sessoinCount_  = 0;
    /**
     * Counts item rows in shisetus_ without the category separators; the shisetu header shows this
     * number.
     */
    private int      shisetuCount_  = 0;
    /**
     * True means the group is collapsed. All flags start true, so the first search runs no count
     * queries and every group is built collapsed. Header clicks flip a flag, and searchBookmark
     * sets it back to true when an open group's count drops to zero.
     */
    private boolean  isCloseSession_  = true;
    private boolean  isClosePerson_   = true;
    private boolean  isCloseShozoku_  = true;
    private boolean  isCloseBunya_    = true;
    private boolean  isCloseTenji_    = true;
    private boolean  isCloseShisetu_  = true;
    /**
     * Code of the last non-empty group in display order, set by bookmarkHandler. It makes the
     * update dialog close only once that final group has been rendered or found collapsed.
     */
    private int      whichBookmark_   = 0;
    private ImageView smallBtn_;
    private ImageView largeBtn_;
    private SQLiteDatabase mDB_ = null;
    /**
     * Resume cursor for fontThread: the group index within bookmarkContent and the row index
     * within that group's list. A batch that stops early leaves them pointing at the next row, and
     * both return to 0 after a full pass.
     */
    private int contentPosition_  = 0;
    private int bookmarkPosition_ = 0;

    /**
     * Pending font sizes. The head is the size fontThread is applying. Each setFontSize call
     * appends one entry, and the head is removed only when a full pass over the rows has finished.
     */
    private Queue<Integer> fonts_ = new LinkedList<Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmark_holder_view);
        // Sets the shared language mode first, because every convertId lookup below, and in later
        // callbacks, depends on it.
        ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());

        TextView headerTitle = (TextView)findViewById(R.id.headerTitle);
        headerTitle.setText(getString(ResourceConverter.convertId(R.string.ja_bookmark)));

        // Both arrays go through convertId, so the category ids and names come from the
        // language-specific resource set.
        categoryIds_ = getResources().getIntArray(ResourceConverter.convertId(R.array.ja_categoryIds));
        categoryNames_ = getResources().getStringArray(ResourceConverter.convertId(R.array.ja_categoryNames));

        // mDB_ stays open for the adapter's removal handlers until onDestroy. Other methods open
        // and close their own database for each query.
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
        mDB_ = helper.getWritableDatabase();

        //フォントサイズボタン
        smallBtn_ = (ImageView)findViewById(R.id.small);
        // The two font buttons get their enabled state, images and listeners later, in
        // setFontSize.
        largeBtn_ = (ImageView)findViewById(R.id.large);
    }

    @Override
    public void onDestroy() {
        // After this, the adapter's removal handlers can no longer use mDB_.
        mDB_.close();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // May return without reloading when an open group already shows rows and no update was
        // flagged; see searchBookmark.
        searchBookmark();

        //変更フラグクリア
        contentPosition_ = 0;
        // Restarting at the first group and row makes the next font pass begin at the top. The
        // following call with 0 keeps the stored size, refreshes both buttons and queues that
        // size.
        bookmarkPosition_ = 0;

        //ボタン活性化
        setFontSize(0);
    }

    /**
     * フォントサイズを設定します
     *
     * @param point
     */
    private void setFontSize(int point) {
        // Reads the stored size, adds point, writes the sum back, then sets up the two buttons for
        // the new value. The row with pk_sys_settei 3 is expected to exist, since the cursor is
        // read without checking the result of moveToFirst.
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase mDB = helper.getReadableDatabase();

        String sql = "SELECT font_size"
                   + " FROM sys_settei"
                   + " WHERE pk_sys_settei = 3";
        Cursor cursor = mDB.rawQuery(sql, new String[] {});
        cursor.moveToFirst();
        Integer fontSize = cursor.getInt(0);
        cursor.close();

        // Example: a stored 14 with point -2 gives 12. The small button is then disabled, because
        // 12 is not above 12, and the large button is enabled, because 12 is below 16.
        Integer newFontSize = fontSize + point;

        ContentValues values = new ContentValues();
        values.put("font_size", newFontSize);
        mDB.update("sys_settei", values, "pk_sys_settei=3", null);

        //Font変更
        if (newFontSize > 12) {
            // Listeners are registered again on every call and replace the earlier ones. The
            // button is only live while the new size is above 12.
            smallBtn_.setEnabled(true);
            smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin));

            //押下時画像変更リスナ
            smallBtn_.setOnTouchListener(new View.OnTouchListener() {
                // Shows the pressed image on touch down and the normal image for any other action.
                // Returning false leaves the event to the click listener.
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_tap));
                            break;
                        default:
                            smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin));
                            break;
                    }
                    return false;
                }
            });

            //押下時動作リスナー設定
            smallBtn_.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    // Re-reads the size saved through MyFontSize, which setFontSize updates at its
                    // end, so each click works from the latest value and steps it by 2.
                    if (MyFontSize.getFontSize(getApplicationContext()) > 12) {
                        smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_tap));
                        setFontSize(-2);
                    } else {
                        smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_gray));
                    }
                }
            });
        } else {
            // At 12 or below the button is disabled and drawn gray. The listeners set earlier stay
            // attached, but a disabled view does not deliver touches or clicks to them.
            smallBtn_.setEnabled(false);
            smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_gray));
        }

        // Mirrors the small button: enabled below 16, stepping up by 2 on click, and gray at 16 or
        // above.
        if (newFontSize < 16) {
            largeBtn_.setEnabled(true);
            largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax));

            //押下時画像変更リスナ
            largeBtn_.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_tap));
                            break;
                        default:
                            largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax));
                            break;
                    }
                    return false;
                }
            });

            //押下時動作リスナー設定
            largeBtn_.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    // Same check against the saved size, with the upper bound 16.
                    if (MyFontSize.getFontSize(getApplicationContext()) < 16) {
                        largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_tap));
                        setFontSize(2);
                    } else {
                        largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_gray));
                    }
                }
            });
        } else {
            largeBtn_.setEnabled(false);
            largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_gray));
        }

        // The database is closed before MyFontSize and the queue are updated; the sys_settei row
        // already holds the new size at this point.
        mDB.close();

        // The size is kept in two places, the sys_settei row and MyFontSize. Header titles,
        // adapter rows and the button click checks all read it back from MyFontSize.
        MyFontSize.saveFontSize(getApplicationContext(), newFontSize);

        // Only the call that moves the queue from empty to one entry starts a pass. While a pass
        // runs, it polls the head and starts the next pass itself, so sizes are applied in the
        // order they were requested.
        fonts_.offer(MyFontSize.getFontSize(getApplicationContext()));
        if (fonts_.size() == 1) {
            //文字サイズ変更
            modifyFont();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Inside a TabActivity, back hides the tab bar and switches to tab 0 instead of finishing.
        // Other keys go on to the default handling.
        if (getParent()!=null) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // The parent is cast to TabActivity to reach its TabHost.
                TabHost tabHost = ((TabActivity) getParent()).getTabHost();
                tabHost.getTabWidget().setVisibility(View.GONE);
                tabHost.setCurrentTab(0);
            }
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                finish();
            }
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * フォントサイズ変更Thread
     */
    private Runnable fontThread = new Runnable() {
        // Runs on the main thread, posted by modifyFont, and applies the size at the head of
        // fonts_ to each group's header title and to the text of every rendered row. It resumes
        // from contentPosition_ and bookmarkPosition_ and hands the thread back after each batch.
        // Collapsed groups have empty lists, so only their titles change.
        public void run() {
            int contentCount = 0;
            int count = 0;

            contentCount = ((LinearLayout)findViewById(R.id.bookmarkContent)).getChildCount();
            // Writing i back keeps the cursor correct for the early return further down.
            for (int i = contentPosition_; i < contentCount; i++) {
                contentPosition_ = i;

                LinearLayout bookmarkGroup = (LinearLayout)((LinearLayout)findViewById(R.id.bookmarkContent)).getChildAt(i);
                // The header is child 0 of the group, and its child 1 holds the title; child 0 is
                // the arrow image.
                TextView bookmarkTitle = (TextView)((LinearLayout)bookmarkGroup.getChildAt(0)).getChildAt(1);
                bookmarkTitle.setTextSize(fonts_.peek());

                LinearLayout bookmarkList = (LinearLayout)bookmarkGroup.getChildAt(1);
                // Starts at the saved row only in the first group of a resumed run, because
                // bookmarkPosition_ is reset to 0 once a group's last row is done.
                for (int j = bookmarkPosition_; j < bookmarkList.getChildCount(); j++) {
                    bookmarkPosition_ = j;

                    LinearLayout data = (LinearLayout)bookmarkList.getChildAt(j);

                    // Separator rows have a TextView as their first child. Item rows have a
                    // TableLayout whose first TableRow holds a LinearLayout, with the content
                    // inside its child 1 and the title and kaijo views at children 2 and 3. These
                    // paths must match the row and separator layouts.
                    if (TextView.class.getName().equals(data.getChildAt(0).getClass().getName())) {
                        ((TextView)data.getChildAt(0)).setTextSize(fonts_.peek());
                    } else {

                        LinearLayout rowData = (LinearLayout)((TableRow)((TableLayout)data.getChildAt(0)).getChildAt(0)).getChildAt(0);
                        TextView content = (TextView)((LinearLayout)rowData.getChildAt(1)).getChildAt(1);
                        content.setTextSize(fonts_.peek());
                        TextView title = (TextView)rowData.getChildAt(2);
                        title.setTextSize(fonts_.peek());
                        TextView kaijo = (TextView)rowData.getChildAt(3);
                        kaijo.setTextSize(fonts_.peek());
                    }

                    // Advances the cursor past this row. On a group's last row it moves to the
                    // next group at row 0, so a batch that stops right here resumes at the correct
                    // place.
                    if (bookmarkPosition_ == bookmarkList.getChildCount() - 1) {
                        bookmarkPosition_ = 0;
                        contentPosition_++;
                    } else {
                        bookmarkPosition_++;
                    }

                    //一定件数ごとに処理間隔を開ける
                    count++;
                    // Example: with 25 rows in one open group, the first run sets 11 rows and
                    // returns with the cursor at row 11. The second run sets rows 11 to 21, and
                    // the third finishes the last 3 rows and moves on.
                    if (count > MODIFY_FONT_INTERVAL) {
                        modifyFont();
                        return;
                    }

                }
            }

            //変更フラグリセット
            contentPosition_ = 0;
            // A full pass ends here: the cursor is reset and the applied size is taken off the
            // queue. If more sizes were queued meanwhile, another pass starts for the next one.
            bookmarkPosition_ = 0;
            fonts_.poll();
            if(fonts_.size() > 0) {
                //文字サイズ変更
                modifyFont();
            }

        }
    };

    /**
     * ブックマーク検索Thread
     */
    private Runnable bookmarkThread = new Runnable() {
        // Runs on a plain worker thread started by searchBookmark. It replaces all six lists with
        // fresh query results, and each get method opens and closes its own database.
        public void run() {
            getSessions();
            getPersons();
            getShozokus();
            getBunyas();
            getTenjis();
            getShisetus();

            // Pauses one second only if a progress dialog is showing at that moment; it does not
            // wait for the dialog to close. The view rebuild then goes through bookmarkHandler,
            // which was created with the Activity on the main thread.
            waitForProgressDialog();

            //ブックマーク出力処理
            bookmarkHandler.sendMessage(new Message());
        }
    };

    /**
     * ブックマーク出力Handler
     */
    private Handler bookmarkHandler = new Handler() {
        public void handleMessage(Message msg) {
            LinearLayout bookmarkContent = (LinearLayout)findViewById(R.id.bookmarkContent);
            // Discards every group view. Groups are rebuilt from the freshly loaded lists, so the
            // index fields are reassigned as each group is displayed.
            bookmarkContent.removeAllViews();

            //ブックマークある場合、表示切替
            int count = sessions_.size() + persons_.size() + shozokus_.size() + bunyas_.size() + tenjis_.size() + shisetus_.size();
            // Separators are counted in the sizes, so count is zero only when every list is empty.
            // In that case the scroll area is hidden and the no-data text is shown.
            if (count == 0) {
                ((ScrollView)findViewById(R.id.bookmarkScroll)).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.noData)).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.noData)).setText(getString(ResourceConverter.convertId(R.string.ja_noBookmarks)));
            } else {
                ((ScrollView)findViewById(R.id.bookmarkScroll)).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.noData)).setVisibility(View.GONE);

                // Each later non-empty group overwrites the value, so the last non-empty one wins.
                // Example: if only sessions and bunya rows are present, the result is IS_BUNYA.
                whichBookmark_ = (sessions_.size() > 0) ? IS_SESSION : 0;
                whichBookmark_ = (persons_.size() > 0) ? IS_PERSON : whichBookmark_;
                whichBookmark_ = (shozokus_.size() > 0) ? IS_SHOZOKU : whichBookmark_;
                whichBookmark_ = (bunyas_.size() > 0) ? IS_BUNYA : whichBookmark_;
                whichBookmark_ = (tenjis_.size() > 0) ? IS_TENJI : whichBookmark_;
                whichBookmark_ = (shisetus_.size() > 0) ? IS_SHISETU : whichBookmark_;

                //各ブックマークの出力処理
                editSessions();
                // Groups must be built in this order, since each get...TagValue counts the
                // non-empty groups ahead of its own to predict its child index. Each edit call
                // also displays its group, which starts a render thread when the group is open.
                editPersons();
                editShozokus();
                editBunyas();
                editTenjis();
                editShisetus();

                // Groups still flagged closed get their lists emptied, so they appear collapsed
                // after the rebuild.
                if (sessions_.size() > 0 && isCloseSession_) {
                    removeCurrentSessionList();
                }
                if (persons_.size() > 0 && isClosePerson_) {
                    removeCurrentPersonList();
                }
                if (shozokus_.size() > 0 && isCloseShozoku_) {
                    removeCurrentShozokuList();
                }
                if (bunyas_.size() > 0 && isCloseBunya_) {
                    removeCurrentBunyaList();
                }
                if (tenjis_.size() > 0 && isCloseTenji_) {
                    removeCurrentTenjiList();
                }
                if (shisetus_.size() > 0 && isCloseShisetu_) {
                    removeCurrentShisetuList();
                }
            }
        }
    };

    /**
     * 日程出力Thread
     */
    private Runnable sessionsThread = new Runnable() {
        // Same pattern for every group: the worker thread only waits, then the group's Handler
        // fills the list on the main thread.
        public void run() {
            waitForProgressDialog();
            sessionsThreadHandler.sendMessage(new Message());
        }
    };

    /**
     * 日程出力Handler
     */
    private Handler sessionsThreadHandler = new Handler() {
        // Fills the session list, then dismisses the progress dialog under the same more-than-100
        // test that displaySessionContent used to show it. Finally it closes the update dialog if
        // sessions are the last non-empty group.
        public void handleMessage(Message msg) {
            editSessionContent();
            if (sessions_.size() > 100) {
                progressDialog_.dismiss();
            }
            closeUpdateDialog(IS_SESSION);
        }
    };

    /**
     * 人物出力Thread
     */
    private Runnable personsThread = new Runnable() {
        // Worker half of the person pair; it exists only to get off the main thread before
        // posting.
        public void run() {
            waitForProgressDialog();
            personsThreadHandler.sendMessage(new Message());
        }
    };

    /**
     * 人物出力Handler
     */
    private Handler personsThreadHandler = new Handler() {
        // Person version of the session handler. The 100 threshold compares persons_.size(), the
        // same value displayPersonContent tested.
        public void handleMessage(Message msg) {
            editPersonContent();
            if (persons_.size() > 100) {
                progressDialog_.dismiss();
            }
            closeUpdateDialog(IS_PERSON);
        }
    };

    /**
     * 所属出力Thread
     */
    private Runnable shozokusThread = new Runnable() {
        public void run() {
            waitForProgressDialog();
            shozokusThreadHandler.sendMessage(new Message());
        }
    };

    /**
     * 所属出力Handler
     */
    private Handler shozokusThreadHandler = new Handler() {
        // Shozoku version of the handler, with the same dismissal test on shozokus_.size().
        public void handleMessage(Message msg) {
            editShozokuContent();
            if (shozokus_.size() > 100) {
                progressDialog_.dismiss();
            }
            closeUpdateDialog(IS_SHOZOKU);
        }
    };

    /**
     * 分野出力Thread
     */
    private Runnable bunyasThread = new Runnable() {
        public void run() {
            waitForProgressDialog();
            bunyasThreadHandler.sendMessage(new Message());
        }
    };

    /**
     * 分野出力Handler
     */
    private Handler bunyasThreadHandler = new Handler() {
        // Bunya version of the handler, with the same dismissal test on bunyas_.size().
        public void handleMessage(Message msg) {
            editBunyaContent();
            if (bunyas_.size() > 100) {
                progressDialog_.dismiss();
            }
            closeUpdateDialog(IS_BUNYA);
        }
    };

    /**
     * 展示出力Thread
     */
    private Runnable tenjisThread = new Runnable() {
        public void run() {
            waitForProgressDialog();
            tenjisThreadHandler.sendMessage(new Message());
        }
    };

    /**
     * 展示出力Handler
     */
    private Handler tenjisThreadHandler = new Handler() {
        // Tenji version of the handler, with the same dismissal test on tenjis_.size().
        public void handleMessage(Message msg) {
            editTenjiContent();
            if (tenjis_.size() > 100) {
                progressDialog_.dismiss();
            }
            closeUpdateDialog(IS_TENJI);
        }
    };

    /**
     * 施設出力Thread
     */
    private Runnable shisetusThread = new Runnable() {
        public void run() {
            waitForProgressDialog();
            shisetusThreadHandler.sendMessage(new Message());
        }
    };

    /**
     * 施設出力Handler
     */
    private Handler shisetusThreadHandler = new Handler() {
        // Shisetu version of the handler. Shisetu is last in display order, so when its list is
        // non-empty this call is the one that closes the update dialog.
        public void handleMessage(Message msg) {
            editShisetuContent();
            if (shisetus_.size() > 100) {
                progressDialog_.dismiss();
            }
            closeUpdateDialog(IS_SHISETU);
        }
    };

    /**
     * <p>フォントサイズを変えます
     */
    private void modifyFont() {
        // A new Handler bound to the calling thread's looper. Calls come from setFontSize and from
        // fontThread on the main thread, so fontThread runs there after a 10 ms delay, which lets
        // other events run between batches.
        Handler handler = new Handler();
        handler.postDelayed(fontThread, MODIFY_FONT_INTERVAL);
    }

    /**
     * ブックマークを検索します
     */
    private void searchBookmark() {
        /** 一覧サイズを設定 */
        int alreadySize = 0;
        // Totals the rows of groups that are both loaded and open. Null lists (before the first
        // search) and collapsed groups add nothing.
        Object[] items = new Object[]{ sessions_, persons_, shozokus_, bunyas_, tenjis_, shisetus_ };
        boolean[] isItems = { isCloseSession_, isClosePerson_, isCloseShozoku_, isCloseBunya_, isCloseTenji_, isCloseShisetu_ };
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && !isItems[i]) {
                alreadySize += ((List<ListItem>)items[i]).size();
            }
        }
        /** 表示中の場合かつ更新なし場合は終了 */
        SharedPreferences pref = getSharedPreferences("isRefresh", MODE_PRIVATE);
        // Skips the reload when an open group already shows rows and the isUpdate flag in the
        // isRefresh preferences is absent or false. With every group collapsed the total is 0, so
        // the lists are always reloaded.
        if (alreadySize > 0 && !pref.getBoolean("isUpdate", false)) {
            return;
        } else {
            // The flag is consumed here, so one update triggers one reload; commit writes it
            // synchronously.
            pref.edit().remove("isUpdate").commit();
        }

        /** 再検索 */
        int[] counts = new int[] {
                getSessionCount(), getPersonCount(), getShozokuCount(),
                getBunyaCount(), getTenjiCount(), getShisetuCount()
        };
        // The count methods return 0 for collapsed groups, so only an open group whose rows have
        // all gone is switched to closed. A collapsed group stays collapsed.
        isCloseSession_ = (counts[IS_SESSION - 1] == 0) ? true : false;
        isClosePerson_  = (counts[IS_PERSON  - 1] == 0) ? true : false;
        isCloseShozoku_ = (counts[IS_SHOZOKU - 1] == 0) ? true : false;
        isCloseBunya_   = (counts[IS_BUNYA   - 1] == 0) ? true : false;
        isCloseTenji_   = (counts[IS_TENJI   - 1] == 0) ? true : false;
        isCloseShisetu_ = (counts[IS_SHISETU - 1] == 0) ? true : false;

        /** 100より小さい場合は即処理 */
        int size = 0;
        for (int count : counts) size += count;
        // Example: an open session count of 80 and an open person count of 30 sum to 110, so the
        // update dialog is shown before the worker starts. With 100 or fewer, the worker runs
        // without a dialog.
        if (size > 100) {
            showUpdateDialog();
        }
        /** 検索スレッド起動 */
        new Thread(bookmarkThread).start();
    }

    /**
     * 更新ダイアログ表示
     */
    private void showUpdateDialog() {
        // A non-cancelable spinner kept in the static field, so that closeUpdateDialog can dismiss
        // it later from a Handler.
        updateDialog_ = new ProgressDialog(this);
        updateDialog_.setTitle(getString(ResourceConverter.convertId(R.string.ja_preparing)));
        updateDialog_.setMessage(getString(ResourceConverter.convertId(R.string.ja_pleaseWait)));
        updateDialog_.setCancelable(false);
        updateDialog_.setIndeterminate(false);
        updateDialog_.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        updateDialog_.show();
    }

    /**
     * 更新ダイアログ消す
     */
    private void closeUpdateDialog(int whichBookmark) {
        // Called by every group's render or close path, but only the call for whichBookmark_
        // dismisses. A null dialog, meaning none was ever shown, is ignored.
        if (whichBookmark_ == whichBookmark) {
            if (updateDialog_ != null) {
                updateDialog_.dismiss();
            }
        }
    }

    /**
     * 作成中ダイアログ表示
     */
    private void showProgressDialog() {
        // Skipped while the update dialog is visible, so at most one of the two spinners is
        // created at a time.
        if (updateDialog_ == null || !updateDialog_.isShowing()) {
            progressDialog_ = new ProgressDialog(this);
            progressDialog_.setTitle(getString(ResourceConverter.convertId(R.string.ja_preparing)));
            progressDialog_.setMessage(getString(ResourceConverter.convertId(R.string.ja_pleaseWait)));
            progressDialog_.setCancelable(false);
            progressDialog_.setIndeterminate(false);
            progressDialog_.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog_.show();
        }
    }

    /**
     * 作成中ダイアログ終了待ち
     */
    private void waitForProgressDialog() {
        // Sleeps the calling worker thread, never the main thread. Callers post to their Handler
        // afterwards either way.
        if (progressDialog_ != null && progressDialog_.isShowing()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * ブックマーク数を取得
     */
    private int getCount(String sql) {
        // Returns column 0 of the first row of sql, which callers make a COUNT(*) query. The
        // cursor and database are closed in finally even if the query throws.
        int count = 0;
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase mDB = null;
        Cursor cursor = null;
        try {
            mDB = helper.getReadableDatabase();
            cursor = mDB.rawQuery(sql, null);
            cursor.moveToNext();
            count = cursor.getInt(0);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (mDB != null) {
                mDB.close();
            }
        }

        return count;
    }
    /**
     * セッションのブックマーク数を取得
     */
    private int getSessionCount() {
        // Counts sessions with at least one bookmarked trn_endai row, using the same FROM and
        // WHERE as getSessions, so it matches the item rows there with separators excluded.
        // Returns 0 without querying when the group is collapsed.
        return (isCloseSession_) ? 0 : getCount("SELECT COUNT(*) FROM vw_session AS vw, mst_nittei AS mn, mst_kaijo AS mk, (SELECT DISTINCT trn_endai.fk_trn_session AS fk_trn_session FROM trn_bookmark INNER JOIN trn_endai ON trn_bookmark.fk_trn_endai = trn_endai.pk_trn_endai ORDER BY trn_endai.fk_trn_session) AS bookmark WHERE vw.pk_trn_session = bookmark.fk_trn_session AND vw.fk_mst_nittei = mn.pk_mst_nittei AND vw.fk_mst_kaijo = mk.pk_mst_kaijo");
    }
    /**
     * 人物のブックマーク数を取得
     */
    private int getPersonCount() {
        // Counts every row of the person bookmark table; returns 0 without a query when the group
        // is collapsed.
        return (isClosePerson_) ? 0 : getCount("SELECT COUNT(*) from trn_bookmark_sikai_chosha");
    }
    /**
     * 所属のブックマーク数を取得
     */
    private int getShozokuCount() {
        // Counts every row of the shozoku bookmark table; returns 0 without a query when the group
        // is collapsed.
        return (isCloseShozoku_) ? 0 : getCount("SELECT COUNT(*) from trn_bookmark_shozoku");
    }
    /**
     * 分野のブックマーク数を取得
     */
    private int getBunyaCount() {
        // trn_bookmark_other holds three kinds, keyed by type: 3 here for bunya, 1 for tenji and 2
        // for shisetu, matching the codes passed to BookmarkOther.updateBookmark.
        return (isCloseBunya_) ? 0 : getCount("SELECT COUNT(*) FROM mst_bunya INNER JOIN trn_bookmark_other ON trn_bookmark_other.type = 3 AND mst_bunya.pk_mst_bunya = trn_bookmark_other.id");
    }
    /**
     * 展示出展社のブックマーク数を取得
     */
    private int getTenjiCount() {
        return (isCloseTenji_) ? 0 : getCount("SELECT COUNT(*) FROM trn_exhibitor INNER JOIN trn_bookmark_other ON trn_bookmark_other.type = 1 AND trn_exhibitor.pk_trn_exhibitor = trn_bookmark_other.id");
    }
    /**
     * 施設のブックマーク数を取得
     */
    private int getShisetuCount() {
        return (isCloseShisetu_) ? 0 : getCount("SELECT COUNT(*) FROM trn_sisetu INNER JOIN trn_bookmark_other ON trn_bookmark_other.type = 2 AND trn_sisetu.pk_trn_sisetu = trn_bookmark_other.id");
    }

    /**
     * セッションのブックマークを取得
     */
    private void getSessions() {
        // Builds sessions_ as date separators, each followed by that date's sessions, and counts
        // the sessions in sessoinCount_. The database stays open while rows are built because
        // Bookmark.isSessionBookmarked is given the same handle.
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase mDB = null;
        Cursor cursor = null;
        // Starting from an empty string puts a separator before the first row.
        String date = "";

        sessions_ = new ArrayList<ListItem>();
        sessoinCount_ = 0;

        try {
            mDB = helper.getReadableDatabase();
            cursor = mDB.rawQuery("SELECT vw.pk_trn_session, vw.session_name, mn.kaisaibi, vw.start_time, vw.end_time, mk.kaijo_name, mn.kaisaibi_naibu, vw.kyosaisha_name FROM vw_session AS vw, mst_nittei AS mn, mst_kaijo AS mk, (SELECT DISTINCT trn_endai.fk_trn_session AS fk_trn_session FROM trn_bookmark INNER JOIN trn_endai ON trn_bookmark.fk_trn_endai = trn_endai.pk_trn_endai ORDER BY trn_endai.fk_trn_session) AS bookmark WHERE vw.pk_trn_session = bookmark.fk_trn_session AND vw.fk_mst_nittei = mn.pk_mst_nittei AND vw.fk_mst_kaijo = mk.pk_mst_kaijo ORDER BY vw.fk_mst_nittei, vw.start_time, vw.fk_mst_kaijo", null);
            while (cursor.moveToNext()) {
                // Rows are ordered by nittei, start time and kaijo, so each change of kaisaibi
                // starts a new date block.
                if (!date.equals(cursor.getString(2))) {
                    sessions_.add(new ListItem(false, cursor.getString(2), null, null, null, false, false));
                    date = cursor.getString(2);
                }

                String sessionName = cursor.getString(1);
                // A non-empty kyosaisha_name is merged into the display name through
                // Common.toSessionNameWithKyosai; a null or empty one leaves the name as it is.
                if (cursor.getString(7) != null && !"".equals(cursor.getString(7))) {
                    sessionName = Common.toSessionNameWithKyosai(getResources(), sessionName, cursor.getString(7));
                }
                // Each time loses at most one leading zero, because the pattern is anchored. For
                // example, "09:30" and "10:45" give "9:30 - 10:45".
                String time = cursor.getString(3).replaceAll("^0", "") + " - " + cursor.getString(4).replaceAll("^0", "");
                // The key is the session's primary key as text. The partial-bookmark mark is set
                // when Bookmark.isSessionBookmarked returns false, and the now-on mark comes from
                // Common.isNowOn, given the internal date and both times.
                sessions_.add(new ListItem(true, sessionName, cursor.getString(0),
                        time, cursor.getString(5),
                        !Bookmark.isSessionBookmarked(cursor.getInt(0), mDB),
                        Common.isNowOn(cursor.getString(6), cursor.getString(3), cursor.getString(4))));
                sessoinCount_++;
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

    /**
     * 人物のブックマークを取得
     */
    private void getPersons() {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase mDB = null;
        Cursor cursor = null;

        // Rows are first collected into a two-level map. The outer key is the converted kana of
        // each name and the inner keys are display names; both levels are sorted afterwards to fix
        // the final order.
        persons_ = new ArrayList<ListItem>();

        /** 並べ替えと重複排除のため一旦値を格納 */
        HashMap<String, HashMap<String, List<ListItem>>> listItemsMap = new HashMap<String, HashMap<String, List<ListItem>>>();

        try {
            mDB = helper.getReadableDatabase();
            cursor = mDB.rawQuery("SELECT name FROM trn_bookmark_sikai_chosha ORDER BY name", null);

            while (cursor.moveToNext()) {
                // The reading comes from Common.getKanaFromName and is then grouped by
                // Common.convertKana, so names that convert to the same value share one outer
                // entry.
                String kana = Common.getKanaFromName(cursor.getString(0));
                String convertKana = Common.convertKana(kana);
                HashMap<String, List<ListItem>> innerMap = listItemsMap.get(convertKana);

                /** この段は存在しない場合 */
                if (innerMap == null) {
                    // The first name for this outer key creates a new inner map holding a one-item
                    // list under the display name.
                    innerMap = new HashMap<String, List<ListItem>>();
                    List<ListItem> list = new ArrayList<ListItem>();
                    list.add(new ListItem(true, Common.toDisplayName(cursor.getString(0)), cursor.getString(0), "", "", false, false));
                    innerMap.put(Common.toDisplayName(cursor.getString(0)), list);
                    listItemsMap.put(convertKana, innerMap);
                    continue;
                }

                /** この五十音は存在しないの場合 */
                List<ListItem> list = innerMap.get(kana);
                if (list == null) {
                    list = new ArrayList<ListItem>();
                    list.add(new ListItem(true, Common.toDisplayName(cursor.getString(0)), cursor.getString(0), "", "", false, false));
                    /** 追加する */
                    innerMap.put(Common.toDisplayName(cursor.getString(0)), list);
                    listItemsMap.put(convertKana, innerMap);
                    continue;
                }

                /** この場合はリストに追加 */
                list.add(new ListItem(true, Common.toDisplayName(cursor.getString(0)), cursor.getString(0), "", "", false, false));
                innerMap.put(Common.toDisplayName(cursor.getString(0)), list);
                listItemsMap.put(convertKana, innerMap);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (mDB != null) {
                mDB.close();
            }
        }

        // Outer keys and then inner keys are sorted in String natural order, and the lists are
        // flattened into persons_ in that order.
        Object[] key = listItemsMap.keySet().toArray();
        Arrays.sort(key);

        List<String> added = new ArrayList<String>();
        for (int i = 0; i < key.length; i++) {
            HashMap<String, List<ListItem>> tempMap = listItemsMap.get(key[i]);
            Object[] innerKeys = tempMap.keySet().toArray();
            Arrays.sort(innerKeys);
            for (int j = 0; j < innerKeys.length; j++) {
                /** データを格納 */
                for (ListItem item : tempMap.get(innerKeys[j])) {
                    // Keeps only the first item for each title. added is a List, so each check is
                    // a linear scan. Because getTitle maps null or empty titles to one
                    // placeholder, such rows also collapse into a single item.
                    if (!added.contains(item.getTitle())) {
                        persons_.add(item);
                        added.add(item.getTitle());
                    }
                }
            }
        }
    }

    /**
     * 所属のブックマークを取得
     */
    private void getShozokus() {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase mDB = null;
        Cursor cursor = null;

        shozokus_ = new ArrayList<ListItem>();

        try {
            mDB = helper.getReadableDatabase();
            // A bookmarked name is returned only if it still appears in trn_sikai_shozoku or
            // trn_chosha_shozoku. UNION removes duplicates, so each match is listed once. The name
            // serves as both title and key.
            cursor = mDB.rawQuery("SELECT trn_bookmark_shozoku.shozoku_name FROM trn_bookmark_shozoku INNER JOIN (SELECT shozoku_name FROM trn_sikai_shozoku UNION SELECT shozoku_name FROM trn_chosha_shozoku) shozoku ON trn_bookmark_shozoku.shozoku_name = shozoku.shozoku_name ORDER BY trn_bookmark_shozoku.shozoku_name", null);
            while (cursor.moveToNext()) {
                shozokus_.add(new ListItem(true, cursor.getString(0), cursor.getString(0), "", "", false, false));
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

    /**
     * 分野のブックマークを取得
     */
    private void getBunyas() {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase mDB = null;
        Cursor cursor = null;

        bunyas_ = new ArrayList<ListItem>();

        try {
            mDB = helper.getReadableDatabase();
            // The key is the bunya id as text, which the adapter later parses with
            // Integer.parseInt. Rows follow pk order.
            cursor = mDB.rawQuery("SELECT trn_bookmark_other.id, mst_bunya.bunya_name FROM trn_bookmark_other INNER JOIN mst_bunya ON trn_bookmark_other.id = mst_bunya.pk_mst_bunya AND trn_bookmark_other.type = 3 ORDER BY mst_bunya.pk_mst_bunya", null);
            while (cursor.moveToNext()) {
                bunyas_.add(new ListItem(true, cursor.getString(1), cursor.getString(0), "", "", false, false));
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

    /**
     * 展示のブックマークを取得
     */
    private void getTenjis() {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase mDB = null;
        Cursor cursor = null;

        // Like getPersons, rows are regrouped into a two-level map and then flattened in sorted
        // order.
        tenjis_ = new ArrayList<ListItem>();
        /** 並べ替えと重複排除のため、ここで一旦値を格納 */
        HashMap<String, HashMap<String, List<ListItem>>> itemsMap = new HashMap<String, HashMap<String, List<ListItem>>>();

        try {
            mDB = helper.getReadableDatabase();
            // Exhibitors come back ordered by uppercase furigana, and are regrouped below before
            // being flattened.
            cursor = mDB.rawQuery("SELECT trn_exhibitor.pk_trn_exhibitor, trn_exhibitor.company, trn_exhibitor.furigana, trn_exhibitor.booth, trn_exhibitor.area FROM trn_exhibitor INNER JOIN trn_bookmark_other ON trn_exhibitor.pk_trn_exhibitor = trn_bookmark_other.id WHERE trn_bookmark_other.type = 1 ORDER BY UPPER(trn_exhibitor.furigana)", null);

            while (cursor.moveToNext()) {
                // Example: the furigana "abc" becomes "ABC". convertKana of that value is the
                // outer key and the uppercase reading itself is the inner key, so rows with the
                // same reading share one list.
                String kana = cursor.getString(2).toUpperCase();
                String convertKana = Common.convertKana(kana);
                HashMap<String, List<ListItem>> innerMap = itemsMap.get(convertKana);

                /** この段が存在しない場合 */
                if (innerMap == null) {
                    innerMap = new HashMap<String, List<ListItem>>();
                    List<ListItem> list = new ArrayList<ListItem>();
                    // The kaijo slot carries area and booth joined by a space; the tenji row shows
                    // this text in the kaijo view.
                    list.add(new ListItem(true, cursor.getString(1), cursor.getString(0), "",
                            cursor.getString(4) + " " + cursor.getString(3), false, false));
                    innerMap.put(kana, list);
                    itemsMap.put(convertKana, innerMap);
                    continue;
                }

                /** この五十音が存在しない場合 */
                List<ListItem> list = innerMap.get(kana);
                if (list == null) {
                    list = new ArrayList<ListItem>();
                    list.add(new ListItem(true, cursor.getString(1), cursor.getString(0), "",
                            cursor.getString(4) + " " + cursor.getString(3), false, false));
                    innerMap.put(kana, list);
                    itemsMap.put(convertKana, innerMap);
                    continue;
                }

                /** この場合はリストに追加 */
                list.add(new ListItem(true, cursor.getString(1), cursor.getString(0), "", cursor.getString(4) + " " + cursor.getString(3), false, false));
                innerMap.put(kana, list);
                itemsMap.put(convertKana, innerMap);

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (mDB != null) {
                mDB.close();
            }
        }

        // Same flattening as getPersons: sorted outer keys, sorted inner keys, then one item per
        // company name.
        Object[] key = itemsMap.keySet().toArray();
        Arrays.sort(key);

        List<String> added = new ArrayList<String>();
        for (int i = 0; i < key.length; i++) {
            HashMap<String, List<ListItem>> tempMap = itemsMap.get(key[i]);
            Object[] innerKeys = tempMap.keySet().toArray();
            Arrays.sort(innerKeys);
            for (int j = 0; j < innerKeys.length; j++) {
                /** データ格納 */
                for (ListItem item : tempMap.get(innerKeys[j])) {
                    if (!added.contains(item.getTitle())) {
                        tenjis_.add(item);
                        added.add(item.getTitle());
                    }
                }
            }
        }
    }

    /**
     * 施設のブックマークを取得
     */
    private void getShisetus() {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase mDB = null;
        Cursor cursor = null;
        // Starting at -1 puts a category separator before the first row, as long as no category_l
        // is -1.
        int category = -1;

        shisetus_ = new ArrayList<ListItem>();
        shisetuCount_ = 0;

        try {
            mDB = helper.getReadableDatabase();
            cursor = mDB.rawQuery("SELECT trn_sisetu.pk_trn_sisetu, category_l, sisetu_name FROM trn_sisetu INNER JOIN trn_bookmark_other ON trn_sisetu.pk_trn_sisetu = trn_bookmark_other.id WHERE trn_bookmark_other.type = 2 ORDER BY category_l, trn_sisetu.sisetu_name", null);
            while (cursor.moveToNext()) {
                // Rows are ordered by category_l and then sisetu_name, so each change of category
                // emits one separator, labelled through getCategoryName.
                if (category != cursor.getInt(1)) {
                    shisetus_.add(new ListItem(false, getCategoryName(cursor.getInt(1)), null, null, null, false, false));
                    category = cursor.getInt(1);
                }
                shisetus_.add(new ListItem(true, cursor.getString(2), cursor.getString(0), "", "", false, false));
                shisetuCount_++;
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

    /**
     * カテゴリ名称を取得
     *
     * @param category
     * @return
     */
    private String getCategoryName(int category) {
        // Linear search over categoryIds_. An id that is not found keeps idx at 0, so the first
        // name is returned.
        int idx = 0;
        for (int i = 0; i < categoryIds_.length; i++) {
            if(category == categoryIds_[i]) {
                idx = i;
                break;
            }
        }

        return categoryNames_[idx];
    }

    /**
     * 日程ブックマークの編集
     */
    private void editSessions() {
        if (sessions_.size()>0) {
            LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each group is one inflated bookmark_holder_group. Its header must be child 0 and its
            // list child 1 of the bookmarkGroup view, because the getCurrent methods and
            // fontThread read them by those positions.
            View view = inflater.inflate(R.layout.bookmark_holder_group, null);

            LinearLayout header = (LinearLayout)view.findViewById(R.id.bookmarkHeader);
            // Sessions are always added first, so their index in bookmarkContent is 0.
            header.setTag(0);

            ImageView arrow = (ImageView)view.findViewById(R.id.bookmarkArrow);
            arrow.setImageBitmap(getArrowBitmap1());
            TextView title = (TextView)view.findViewById(R.id.bookmarkTitle);
            // The count shown excludes date separators.
            title.setText(getString(ResourceConverter.convertId(R.string.ja_bookmarkTitleSession)) + "（" + sessoinCount_ + "）");
            title.setTextSize(MyFontSize.getFontSize(getApplicationContext()));

            // A click resets this arrow and the stored group's arrow. It then collapses when the
            // clicked group is the stored one and its list has rows, and expands otherwise.
            header.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ImageView arrow = (ImageView)((LinearLayout)v).getChildAt(0);
                    arrow.setImageBitmap(getArrowBitmap1());
                    clearSessionArrows();

                    if(sessionIdx_ == (Integer)v.getTag() &&
                            getCurrentSessionList().getChildCount() > 0) {
                        isCloseSession_ = true;
                        removeCurrentSessionList();
                    } else {
                        isCloseSession_ = false;
                        displaySessionContent(v);
                    }
                }
            });

            LinearLayout group = (LinearLayout)view.findViewById(R.id.bookmarkGroup);

            ((LinearLayout)findViewById(R.id.bookmarkContent)).addView(group);

            // The initial display uses the current close flag. A collapsed group only updates its
            // arrow and may close the update dialog; an open group starts rendering.
            displaySessionContent(header);
        }
    }

    /**
     * 日程コンテントの表示
     *
     * @param header
     */
    private void displaySessionContent(View header) {
        // arrow02 marks an expanded group and arrow01 a collapsed one.
        if (isCloseSession_) {
            ((ImageView)((LinearLayout)header).getChildAt(0)).setImageBitmap(getArrowBitmap1());
        } else {
            ((ImageView)((LinearLayout)header).getChildAt(0)).setImageBitmap(getArrowBitmap2());
        }
        // Remembers which child of bookmarkContent this group is, for getCurrentSessionList and
        // for the close check in the click listener.
        sessionIdx_ = (Integer)header.getTag();

        if (isCloseSession_) {
            closeUpdateDialog(IS_SESSION);
        } else {
            /** 100より小さい場合は即処理 */
            if (sessions_.size() > 100) {
                // The threshold compares sessions_.size(), which includes date separators, with
                // 100. sessionsThreadHandler uses the same test to dismiss.
                showProgressDialog();
            }
            // The worker only waits; the rows are added on the main thread by
            // sessionsThreadHandler.
            new Thread(sessionsThread).start();
        }
    }

    /**
     * 日程コンテントの編集
     */
    private void editSessionContent() {
        // Builds every row eagerly through the adapter, passing no convertView, and appends each
        // row directly to the group's LinearLayout. Nothing is recycled, so the cost grows with
        // the list size.
        LinearLayout sessionList = getCurrentSessionList();

        BookmarkAdapter bookmarkAdapter = new BookmarkAdapter(getApplicationContext(), sessions_, IS_SESSION);
        for(int i = 0; i < sessions_.size(); i++) {
            View view = bookmarkAdapter.getView(i, null, null);
            sessionList.addView(view);
        }
    }

    /**
     * 現在の日程GROUPを取得
     *
     * @return
     */
    private LinearLayout getCurrentSessionGroup() {
        LinearLayout bookmarkContent = (LinearLayout)findViewById(R.id.bookmarkContent);
        // ViewGroup.getChildAt returns null for an index outside the child range; the remove and
        // clear methods check for that.
        return (LinearLayout)bookmarkContent.getChildAt(sessionIdx_);
    }

    /**
     * 現在の日程HEADERを取得
     *
     * @return
     */
    private LinearLayout getCurrentSessionHeader() {
        return (LinearLayout)getCurrentSessionGroup().getChildAt(0);
    }

    /**
     * 現在の日程LISTを取得
     *
     * @return
     */
    private LinearLayout getCurrentSessionList() {
        return (LinearLayout)getCurrentSessionGroup().getChildAt(1);
    }

    /**
     * 現在の日程LISTを削除
     */
    private void removeCurrentSessionList() {
        // The group check runs first, and && stops before getCurrentSessionList could dereference
        // a null group.
        if (getCurrentSessionGroup() != null && getCurrentSessionList() != null) {
            getCurrentSessionList().removeAllViews();
        }
    }

    /**
     * 日程の矢印をクリア
     */
    private void clearSessionArrows() {
        // Same null guard as the remove method, applied to the header before its arrow is reset.
        if (getCurrentSessionGroup() != null && getCurrentSessionHeader() != null) {
            ((ImageView)getCurrentSessionHeader().getChildAt(0)).setImageBitmap(getArrowBitmap1());
        }
    }

    /**
     * 人物ブックマークの編集
     */
    private void editPersons() {
        if (persons_.size()>0) {
            LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.bookmark_holder_group, null);

            LinearLayout header = (LinearLayout)view.findViewById(R.id.bookmarkHeader);
            // The tag is this group's expected child index: 1 when a session group precedes it,
            // otherwise 0.
            header.setTag(getPersonTagValue());

            ImageView arrow = (ImageView)view.findViewById(R.id.bookmarkArrow);
            arrow.setImageBitmap(getArrowBitmap1());
            TextView title = (TextView)view.findViewById(R.id.bookmarkTitle);
            // persons_ holds only item rows, so its size is the header count.
            title.setText(getString(ResourceConverter.convertId(R.string.ja_bookmarkTitlePerson)) + "（" + persons_.size() + "）");
            title.setTextSize(MyFontSize.getFontSize(getApplicationContext()));

            header.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ImageView arrow = (ImageView)((LinearLayout)v).getChildAt(0);
                    arrow.setImageBitmap(getArrowBitmap1());
                    clearPersonArrows();

                    if(personIdx_ == (Integer)v.getTag() &&
                            getCurrentPersonList().getChildCount() > 0) {
                        isClosePerson_ = true;
                        removeCurrentPersonList();
                    } else {
                        isClosePerson_ = false;
                        displayPersonContent(v);
                    }
                }
            });

            LinearLayout group = (LinearLayout)view.findViewById(R.id.bookmarkGroup);

            ((LinearLayout)findViewById(R.id.bookmarkContent)).addView(group);

            displayPersonContent(header);
        }
    }

    /**
     * 人物ブックマークのコンテントの表示
     *
     * @param header
     */
    private void displayPersonContent(View header) {
        if (isClosePerson_) {
            ((ImageView)((LinearLayout)header).getChildAt(0)).setImageBitmap(getArrowBitmap1());
        } else {
            ((ImageView)((LinearLayout)header).getChildAt(0)).setImageBitmap(getArrowBitmap2());
        }
        personIdx_ = (Integer)header.getTag();

        if (isClosePerson_) {
            closeUpdateDialog(IS_PERSON);
        } else {
            /** 100より小さい場合は即処理 */
            if (persons_.size() > 100) {
                showProgressDialog();
            }
            new Thread(personsThread).start();
        }
    }

    /**
     * 人物ブックマークのコンテントの編集
     */
    private void editPersonContent() {
        LinearLayout personList = getCurrentPersonList();

        BookmarkAdapter bookmarkAdapter = new BookmarkAdapter(getApplicationContext(), persons_, IS_PERSON);
        for(int i = 0; i < persons_.size(); i++) {
            View view = bookmarkAdapter.getView(i, null, null);
            personList.addView(view);
        }
    }

    /**
     * 現在の人物GROUPを取得
     *
     * @return
     */
    private LinearLayout getCurrentPersonGroup() {
        LinearLayout bookmarkContent = (LinearLayout)findViewById(R.id.bookmarkContent);
        return (LinearLayout)bookmarkContent.getChildAt(personIdx_);
    }

    /**
     * 現在の人物HEADERを取得
     *
     * @return
     */
    private LinearLayout getCurrentPersonHeader() {
        return (LinearLayout)getCurrentPersonGroup().getChildAt(0);
    }

    /**
     * 現在の人物LISTを取得
     *
     * @return
     */
    private LinearLayout getCurrentPersonList() {
        return (LinearLayout)getCurrentPersonGroup().getChildAt(1);
    }

    /**
     * 現在の人物LISTを削除
     */
    private void removeCurrentPersonList() {
        if (getCurrentPersonGroup() != null && getCurrentPersonList() != null) {
            getCurrentPersonList().removeAllViews();
        }
    }

    /**
     * 人物の矢印をクリア
     */
    private void clearPersonArrows() {
        if (getCurrentPersonGroup() != null && getCurrentPersonHeader() != null) {
            ((ImageView)getCurrentPersonHeader().getChildAt(0)).setImageBitmap(getArrowBitmap1());
        }
    }

    /**
     * 人物ブックマークのTag番号を取得
     *
     * @return
     */
    private int getPersonTagValue() {
        // Counts the non-empty groups that bookmarkHandler adds before the person group; only
        // sessions come earlier.
        int tag = 0;
        if (sessions_.size() > 0) {
            tag ++;
        }
        return tag;
    }

    /**
     * 所属ブックマークの編集
     */
    private void editShozokus() {
        if (shozokus_.size()>0) {
            LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.bookmark_holder_group, null);

            LinearLayout header = (LinearLayout)view.findViewById(R.id.bookmarkHeader);
            // The tag counts the non-empty session and person groups ahead of this one.
            header.setTag(getShozokuTagValue());

            ImageView arrow = (ImageView)view.findViewById(R.id.bookmarkArrow);
            arrow.setImageBitmap(getArrowBitmap1());
            TextView title = (TextView)view.findViewById(R.id.bookmarkTitle);
            title.setText(getString(ResourceConverter.convertId(R.string.ja_bookmarkTitleShozoku)) + "（" + shozokus_.size() + "）");
            title.setTextSize(MyFontSize.getFontSize(getApplicationContext()));

            header.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ImageView arrow = (ImageView)((LinearLayout)v).getChildAt(0);
                    arrow.setImageBitmap(getArrowBitmap1());
                    clearShozokuArrows();

                    if(shozokuIdx_ == (Integer)v.getTag() &&
                            getCurrentShozokuList().getChildCount() > 0) {
                        isCloseShozoku_ = true;
                        removeCurrentShozokuList();
                    } else {
                        isCloseShozoku_ = false;
                        displayShozokuContent(v);
                    }
                }
            });

            LinearLayout group = (LinearLayout)view.findViewById(R.id.bookmarkGroup);

            ((LinearLayout)findViewById(R.id.bookmarkContent)).addView(group);

            displayShozokuContent(header);
        }
    }

    /**
     * 所属コンテントの表示
     *
     * @param header
     */
    private void displayShozokuContent(View header) {
        if (isCloseShozoku_) {
            ((ImageView)((LinearLayout)header).getChildAt(0)).setImageBitmap(getArrowBitmap1());
        } else {
            ((ImageView)((LinearLayout)header).getChildAt(0)).setImageBitmap(getArrowBitmap2());
        }
        shozokuIdx_ = (Integer)header.getTag();

        if (isCloseShozoku_) {
            closeUpdateDialog(IS_SHOZOKU);
        } else {
            /** 100より小さい場合は即処理 */
            if (shozokus_.size() > 100) {
                showProgressDialog();
            }
            new Thread(shozokusThread).start();
        }
    }

    /**
     * 所属コンテントの編集
     */
    private void editShozokuContent() {
        LinearLayout shozokuList = getCurrentShozokuList();

        BookmarkAdapter bookmarkAdapter = new BookmarkAdapter(getApplicationContext(), shozokus_, IS_SHOZOKU);
        for(int i = 0; i < shozokus_.size(); i++) {
            View view = bookmarkAdapter.getView(i, null, null);
            shozokuList.addView(view);
        }
    }

    /**
     * 現在の所属GROUPを取得
     *
     * @return
     */
    private LinearLayout getCurrentShozokuGroup() {
        LinearLayout bookmarkContent = (LinearLayout)findViewById(R.id.bookmarkContent);
        return (LinearLayout)bookmarkContent.getChildAt(shozokuIdx_);
    }

    /**
     * 現在の所属HEADERを取得
     *
     * @return
     */
    private LinearLayout getCurrentShozokuHeader() {
        return (LinearLayout)getCurrentShozokuGroup().getChildAt(0);
    }

    /**
     * 現在の所属LISTを取得
     *
     * @return
     */
    private LinearLayout getCurrentShozokuList() {
        return (LinearLayout)getCurrentShozokuGroup().getChildAt(1);
    }

    /**
     * 現在の所属LISTを削除
     */
    private void removeCurrentShozokuList() {
        if (getCurrentShozokuGroup() != null && getCurrentShozokuList() != null) {
            getCurrentShozokuList().removeAllViews();
        }
    }

    /**
     * 所属の矢印をクリア
     */
    private void clearShozokuArrows() {
        if (getCurrentShozokuGroup() != null && getCurrentShozokuHeader() != null) {
            ((ImageView)getCurrentShozokuHeader().getChildAt(0)).setImageBitmap(getArrowBitmap1());
        }
    }

    /**
     * 所属ブックマークのTag番号を取得
     *
     * @return
     */
    private int getShozokuTagValue() {
        // Example: with sessions empty and persons non-empty, the result is 1, which is the
        // shozoku group's position in bookmarkContent.
        int tag = 0;
        if (sessions_.size() > 0) {
            tag ++;
        }
        if (persons_.size() > 0) {
            tag ++;
        }
        return tag;
    }

    /**
     * 分野ブックマークの編集
     */
    private void editBunyas() {
        if (bunyas_.size()>0) {
            LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.bookmark_holder_group, null);

            LinearLayout header = (LinearLayout)view.findViewById(R.id.bookmarkHeader);
            // The tag counts the non-empty session, person and shozoku groups ahead of this one.
            header.setTag(getBunyaTagValue());

            ImageView arrow = (ImageView)view.findViewById(R.id.bookmarkArrow);
            arrow.setImageBitmap(getArrowBitmap1());
            TextView title = (TextView)view.findViewById(R.id.bookmarkTitle);
            title.setText(getString(ResourceConverter.convertId(R.string.ja_bookmarkTitleBunya)) + "（" + bunyas_.size() + "）");
            title.setTextSize(MyFontSize.getFontSize(getApplicationContext()));

            header.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ImageView arrow = (ImageView)((LinearLayout)v).getChildAt(0);
                    arrow.setImageBitmap(getArrowBitmap1());
                    clearBunyaArrows();

                    if(bunyaIdx_ == (Integer)v.getTag() &&
                            getCurrentBunyaList().getChildCount() > 0) {
                        isCloseBunya_ = true;
                        removeCurrentBunyaList();
                    } else {
                        isCloseBunya_ = false;
                        displayBunyaContent(v);
                    }
                }
            });

            LinearLayout group = (LinearLayout)view.findViewById(R.id.bookmarkGroup);

            ((LinearLayout)findViewById(R.id.bookmarkContent)).addView(group);

            displayBunyaContent(header);
        }
    }

    /**
     * 分野コンテントの表示
     *
     * @param header
     */
    private void displayBunyaContent(View header) {
        if (isCloseBunya_) {
            ((ImageView)((LinearLayout)header).getChildAt(0)).setImageBitmap(getArrowBitmap1());
        } else {
            ((ImageView)((LinearLayout)header).getChildAt(0)).setImageBitmap(getArrowBitmap2());
        }
        bunyaIdx_ = (Integer)header.getTag();

        if (isCloseBunya_) {
            closeUpdateDialog(IS_BUNYA);
        } else {
            /** 100より小さい場合は即処理 */
            if (bunyas_.size() > 100) {
                showProgressDialog();
            }
            new Thread(bunyasThread).start();
        }
    }

    /**
     * 分野コンテントの編集
     */
    private void editBunyaContent() {
        LinearLayout bunyaList = getCurrentBunyaList();

        BookmarkAdapter bookmarkAdapter = new BookmarkAdapter(getApplicationContext(), bunyas_, IS_BUNYA);
        for(int i = 0; i < bunyas_.size(); i++) {
            View view = bookmarkAdapter.getView(i, null, null);
            bunyaList.addView(view);
        }
    }

    /**
     * 現在の分野GROUPを取得
     *
     * @return
     */
    private LinearLayout getCurrentBunyaGroup() {
        LinearLayout bookmarkContent = (LinearLayout)findViewById(R.id.bookmarkContent);
        return (LinearLayout)bookmarkContent.getChildAt(bunyaIdx_);
    }

    /**
     * 現在の分野HEADERを取得
     *
     * @return
     */
    private LinearLayout getCurrentBunyaHeader() {
        return (LinearLayout)getCurrentBunyaGroup().getChildAt(0);
    }

    /**
     * 現在の分野LISTを取得
     *
     * @return
     */
    private LinearLayout getCurrentBunyaList() {
        return (LinearLayout)getCurrentBunyaGroup().getChildAt(1);
    }

    /**
     * 現在の分野LISTを削除
     */
    private void removeCurrentBunyaList() {
        if (getCurrentBunyaGroup() != null && getCurrentBunyaList() != null) {
            getCurrentBunyaList().removeAllViews();
        }
    }

    /**
     * 分野の矢印をクリア
     */
    private void clearBunyaArrows() {
        if (getCurrentBunyaGroup() != null && getCurrentBunyaHeader() != null) {
            ((ImageView)getCurrentBunyaHeader().getChildAt(0)).setImageBitmap(getArrowBitmap1());
        }
    }

    /**
     * 分野ブックマークのTag番号を取得
     *
     * @return
     */
    private int getBunyaTagValue() {
        // Example: with all three earlier groups non-empty, the result is 3; with only shozoku
        // non-empty, it is 1.
        int tag = 0;
        if (sessions_.size() > 0) {
            tag ++;
        }
        if (persons_.size() > 0) {
            tag ++;
        }
        if (shozokus_.size() > 0) {
            tag ++;
        }
        return tag;
    }

    /**
     * 展示ブックマークの編集
     */
    private void editTenjis() {
        if (tenjis_.size()>0) {
            LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.bookmark_holder_group, null);

            LinearLayout header = (LinearLayout)view.findViewById(R.id.bookmarkHeader);
            // The tag counts the four earlier non-empty groups.
            header.setTag(getTenjiTagValue());

            ImageView arrow = (ImageView)view.findViewById(R.id.bookmarkArrow);
            arrow.setImageBitmap(getArrowBitmap1());
            TextView title = (TextView)view.findViewById(R.id.bookmarkTitle);
            title.setText(getString(ResourceConverter.convertId(R.string.ja_bookmarkTitleTenji)) + "（" + tenjis_.size() + "）");
            title.setTextSize(MyFontSize.getFontSize(getApplicationContext()));

            header.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ImageView arrow = (ImageView)((LinearLayout)v).getChildAt(0);
                    arrow.setImageBitmap(getArrowBitmap1());
                    clearTenjiArrows();

                    if(tenjiIdx_ == (Integer)v.getTag() &&
                            getCurrentTenjiList().getChildCount() > 0) {
                        isCloseTenji_ = true;
                        removeCurrentTenjiList();
                    } else {
                        isCloseTenji_ = false;
                        displayTenjiContent(v);
                    }
                }
            });

            LinearLayout group = (LinearLayout)view.findViewById(R.id.bookmarkGroup);

            ((LinearLayout)findViewById(R.id.bookmarkContent)).addView(group);

            displayTenjiContent(header);
        }
    }

    /**
     * 展示コンテントの表示
     *
     * @param header
     */
    private void displayTenjiContent(View header) {
        if (isCloseTenji_) {
            ((ImageView)((LinearLayout)header).getChildAt(0)).setImageBitmap(getArrowBitmap1());
        } else {
            ((ImageView)((LinearLayout)header).getChildAt(0)).setImageBitmap(getArrowBitmap2());
        }
        tenjiIdx_ = (Integer)header.getTag();

        if (isCloseTenji_) {
            closeUpdateDialog(IS_TENJI);
        } else {
            /** 100より小さい場合は即処理 */
            if (tenjis_.size() > 100) {
                showProgressDialog();
            }
            new Thread(tenjisThread).start();
        }
    }

    /**
     * 展示コンテントの編集
     */
    private void editTenjiContent() {
        LinearLayout tenjiList = getCurrentTenjiList();

        BookmarkAdapter bookmarkAdapter = new BookmarkAdapter(getApplicationContext(), tenjis_, IS_TENJI);
        for(int i = 0; i < tenjis_.size(); i++) {
            View view = bookmarkAdapter.getView(i, null, null);
            tenjiList.addView(view);
        }
    }

    /**
     * 現在の展示GROUPを取得
     *
     * @return
     */
    private LinearLayout getCurrentTenjiGroup() {
        LinearLayout bookmarkContent = (LinearLayout)findViewById(R.id.bookmarkContent);
        return (LinearLayout)bookmarkContent.getChildAt(tenjiIdx_);
    }

    /**
     * 現在の展示HEADERを取得
     *
     * @return
     */
    private LinearLayout getCurrentTenjiHeader() {
        return (LinearLayout)getCurrentTenjiGroup().getChildAt(0);
    }

    /**
     * 現在の展示LISTを取得
     *
     * @return
     */
    private LinearLayout getCurrentTenjiList() {
        return (LinearLayout)getCurrentTenjiGroup().getChildAt(1);
    }

    /**
     * 現在の展示LISTを削除
     */
    private void removeCurrentTenjiList() {
        if (getCurrentTenjiGroup() != null && getCurrentTenjiList() != null) {
            getCurrentTenjiList().removeAllViews();
        }
    }

    /**
     * 展示の矢印をクリア
     */
    private void clearTenjiArrows() {
        if (getCurrentTenjiGroup() != null && getCurrentTenjiHeader() != null) {
            ((ImageView)getCurrentTenjiHeader().getChildAt(0)).setImageBitmap(getArrowBitmap1());
        }
    }

    /**
     * 展示ブックマークのTag番号を取得
     *
     * @return
     */
    private int getTenjiTagValue() {
        // Adds one for each non-empty group among session, person, shozoku and bunya.
        int tag = 0;
        if (sessions_.size() > 0) {
            tag ++;
        }
        if (persons_.size() > 0) {
            tag ++;
        }
        if (shozokus_.size() > 0) {
            tag ++;
        }
        if (bunyas_.size() > 0) {
            tag ++;
        }
        return tag;
    }

    /**
     * 施設ブックマークの編集
     */
    private void editShisetus() {
        if (shisetus_.size()>0) {
            LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.bookmark_holder_group, null);

            LinearLayout header = (LinearLayout)view.findViewById(R.id.bookmarkHeader);
            // The tag counts the five earlier non-empty groups.
            header.setTag(getShisetuTagValue());

            ImageView arrow = (ImageView)view.findViewById(R.id.bookmarkArrow);
            arrow.setImageBitmap(getArrowBitmap1());
            TextView title = (TextView)view.findViewById(R.id.bookmarkTitle);
            // Uses shisetuCount_, so category separators are not counted in the header.
            title.setText(getString(ResourceConverter.convertId(R.string.ja_bookmarkTitleShisetu)) + "（" + shisetuCount_ + "）");
            title.setTextSize(MyFontSize.getFontSize(getApplicationContext()));

            header.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ImageView arrow = (ImageView)((LinearLayout)v).getChildAt(0);
                    arrow.setImageBitmap(getArrowBitmap1());
                    clearShisetuArrows();

                    if(shisetuIdx_ == (Integer)v.getTag() &&
                            getCurrentShisetuList().getChildCount() > 0) {
                        isCloseShisetu_ = true;
                        removeCurrentShisetuList();
                    } else {
                        isCloseShisetu_ = false;
                        displayShisetuContent(v);
                    }
                }
            });

            LinearLayout group = (LinearLayout)view.findViewById(R.id.bookmarkGroup);

            ((LinearLayout)findViewById(R.id.bookmarkContent)).addView(group);

            displayShisetuContent(header);
        }
    }

    /**
     * 施設コンテントの表示
     *
     * @param header
     */
    private void displayShisetuContent(View header) {
        if (isCloseShisetu_) {
            ((ImageView)((LinearLayout)header).getChildAt(0)).setImageBitmap(getArrowBitmap1());
        } else {
            ((ImageView)((LinearLayout)header).getChildAt(0)).setImageBitmap(getArrowBitmap2());
        }
        shisetuIdx_ = (Integer)header.getTag();

        if (isCloseShisetu_) {
            closeUpdateDialog(IS_SHISETU);
        } else {
            /** 100より小さい場合は即処理 */
            if (shisetus_.size() > 100) {
                showProgressDialog();
            }
            new Thread(shisetusThread).start();
        }
    }

    /**
     * 施設コンテントの編集
     */
    private void editShisetuContent() {
        LinearLayout shisetuList = getCurrentShisetuList();

        BookmarkAdapter bookmarkAdapter = new BookmarkAdapter(getApplicationContext(), shisetus_, IS_SHISETU);
        for(int i = 0; i < shisetus_.size(); i++) {
            View view = bookmarkAdapter.getView(i, null, null);
            shisetuList.addView(view);
        }
    }

    /**
     * 現在の施設GROUPを取得
     *
     * @return
     */
    private LinearLayout getCurrentShisetuGroup() {
        LinearLayout bookmarkContent = (LinearLayout)findViewById(R.id.bookmarkContent);
        return (LinearLayout)bookmarkContent.getChildAt(shisetuIdx_);
    }

    /**
     * 現在の施設HEADERを取得
     *
     * @return
     */
    private LinearLayout getCurrentShisetuHeader() {
        return (LinearLayout)getCurrentShisetuGroup().getChildAt(0);
    }

    /**
     * 現在の施設LISTを取得
     *
     * @return
     */
    private LinearLayout getCurrentShisetuList() {
        return (LinearLayout)getCurrentShisetuGroup().getChildAt(1);
    }

    /**
     * 現在の施設LISTを削除
     */
    private void removeCurrentShisetuList() {
        if (getCurrentShisetuGroup() != null && getCurrentShisetuList() != null) {
            getCurrentShisetuList().removeAllViews();
        }
    }

    /**
     * 施設の矢印をクリア
     */
    private void clearShisetuArrows() {
        if (getCurrentShisetuGroup() != null && getCurrentShisetuHeader() != null) {
            ((ImageView)getCurrentShisetuHeader().getChildAt(0)).setImageBitmap(getArrowBitmap1());
        }
    }

    /**
     * 施設ブックマークのTag番号を取得
     *
     * @return
     */
    private int getShisetuTagValue() {
        // Example: if only the session and tenji lists are non-empty, the result is 2, the shisetu
        // group's child position after those two.
        int tag = 0;
        if (sessions_.size() > 0) {
            tag ++;
        }
        if (persons_.size() > 0) {
            tag ++;
        }
        if (shozokus_.size() > 0) {
            tag ++;
        }
        if (bunyas_.size() > 0) {
            tag ++;
        }
        if (tenjis_.size() > 0) {
            tag ++;
        }
        return tag;
    }

    /**
     * ブックマーク用リストビューア
     **/
    private class BookmarkAdapter extends ArrayAdapter<ListItem> {
        /**
         * The list being shown and its group code. type selects the row variant, the target screen
         * and the removal call.
         */
        protected List<ListItem> items;
        protected LayoutInflater inflater;
        protected int            type;

        public BookmarkAdapter(Context context, List<ListItem> items, int type) {
            // The base class receives the group layout id only because its constructor needs one;
            // getView builds every view itself.
            super(context, R.layout.bookmark_holder_group, items);
            this.items    = items;
            this.type     = type;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        final public View getView(final int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh view; convertView and parent are ignored.
            final ListItem item = items.get(position);
            View view;

            /** 区切り行(日付やカテゴリ)の編集 */
            if (!item.isItem()) {
                // Separators (date or category rows) use a plain layout that shows only the group
                // name.
                view = inflater.inflate(R.layout.bookmark_holder_sep, null);

                TextView groupName = (TextView)view.findViewById(R.id.groupName);
                groupName.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
                groupName.setText(item.getTitle());
            } else {
                view = inflater.inflate(R.layout.bookmark_holder_row, null);

                /** TableLayout */
                TableLayout table = (TableLayout)view.findViewById(R.id.table);
                // The whole table is the tap target for opening the item.
                table.setClickable(true);

                table.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        Intent intent = null;
                        // Extras by type: a session passes its key and a from-bookmark flag;
                        // person and shozoku pass the title; bunya, tenji and shisetu pass the key
                        // parsed to int.
                        switch(type) {
                            case IS_SESSION:
                                intent = new Intent(BookmarkHolderActivity.this, SessionInfoActivity.class);
                                intent.putExtra("text", item.getKey());
                                intent.putExtra("isFromBookmark", true);
                                break;
                            case IS_PERSON:
                                intent = new Intent(BookmarkHolderActivity.this, ZachoEnjaActivity.class);
                                intent.putExtra("name", item.getTitle());
                                break;
                            case IS_SHOZOKU:
                                intent = new Intent(BookmarkHolderActivity.this, ShozokuActivity.class);
                                intent.putExtra("name", item.getTitle());
                                break;
                            case IS_BUNYA:
                                intent = new Intent(BookmarkHolderActivity.this, BunyaListActivity.class);
                                intent.putExtra("pkMstBunya", Integer.parseInt(item.getKey()));
                                break;
                            case IS_TENJI:
                                intent = new Intent(BookmarkHolderActivity.this, TenjiActivity.class);
                                intent.putExtra("id", Integer.parseInt(item.getKey()));
                                intent.putExtra("showLink", 1);
                                break;
                            case IS_SHISETU:
                                intent = new Intent(BookmarkHolderActivity.this, ShisetuBookmarkActivity.class);
                                intent.putExtra("id", Integer.parseInt(item.getKey()));
                                break;
                        }

                        startActivity(intent);
                    }
                });

                /** コンテント */
                TextView content = (TextView)view.findViewById(R.id.content);
                // The content view defaults to the time string; every type other than session
                // overwrites it with the title below.
                content.setText(Common.toPlainText(item.getTime()));
                content.setTextSize(MyFontSize.getFontSize(getApplicationContext()));

                /** タイトル */
                TextView title = (TextView)view.findViewById(R.id.title);
                title.setText(Common.toPlainText(item.getTitle()));
                title.setTextSize(MyFontSize.getFontSize(getApplicationContext()));

                /** 会場名 */
                TextView kaijo = (TextView)view.findViewById(R.id.kaijo);
                kaijo.setText(item.getKaijo());
                kaijo.setTextSize(MyFontSize.getFontSize(getApplicationContext()));

                ImageView icon = (ImageView)view.findViewById(R.id.icon);
                switch(type) {
                    case IS_SESSION:
                        title.setTypeface(Typeface.DEFAULT_BOLD);
                        icon.setImageResource(ResourceConverter.convertId(R.drawable.session));

                        kaijo.setText(item.getKaijo());

                        // The now-on image is shown only for sessions whose flag was set from
                        // Common.isNowOn.
                        if (item.isNowOn()) {
                            ((ImageView)view.findViewById(R.id.nowOn)).setVisibility(View.VISIBLE);
                            ((ImageView)view.findViewById(R.id.nowOn)).setImageResource(ResourceConverter.convertId(R.drawable.ongoing_ja));
                        } else {
                            ((ImageView)view.findViewById(R.id.nowOn)).setVisibility(View.GONE);
                        }

                        break;
                    case IS_PERSON:
                        icon.setImageResource(ResourceConverter.convertId(R.drawable.person));

                        content.setText(Common.toPlainText(item.getTitle()));
                        content.setTextSize(MyFontSize.getFontSize(getApplicationContext()));

                        title.setVisibility(View.GONE);
                        kaijo.setVisibility(View.GONE);
                        break;
                    case IS_SHOZOKU:
                        icon.setImageResource(ResourceConverter.convertId(R.drawable.syozoku));

                        content.setText(Common.toPlainText(item.getTitle()));
                        content.setTextSize(MyFontSize.getFontSize(getApplicationContext()));

                        title.setVisibility(View.GONE);
                        kaijo.setVisibility(View.GONE);
                        break;
                    case IS_BUNYA:
                        icon.setImageResource(ResourceConverter.convertId(R.drawable.bunya));

                        content.setText(Common.toPlainText(item.getTitle()));
                        content.setTextSize(MyFontSize.getFontSize(getApplicationContext()));

                        title.setVisibility(View.GONE);
                        kaijo.setVisibility(View.GONE);
                        break;
                    case IS_TENJI:
                        // Tenji rows use bold content limited to two lines with an end ellipsis,
                        // and keep kaijo visible to show area and booth.
                        content.setTypeface(Typeface.DEFAULT_BOLD);
                        icon.setImageResource(ResourceConverter.convertId(R.drawable.ic_exhibition));

                        content.setText(Common.toPlainText(item.getTitle()));
                        content.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
                        content.setMinLines(1);
                        content.setMaxLines(2);
                        content.setEllipsize(TextUtils.TruncateAt.END);

                        title.setVisibility(View.GONE);
                        break;
                    case IS_SHISETU:
                        icon.setImageResource(ResourceConverter.convertId(R.drawable.ic_walkingnavi));

                        content.setText(Common.toPlainText(item.getTitle()));
                        content.setTextSize(MyFontSize.getFontSize(getApplicationContext()));

                        title.setVisibility(View.GONE);
                        kaijo.setVisibility(View.GONE);
                        break;
                }

                /** ブックマーク */
                ImageView bookmark = (ImageView)view.findViewById(R.id.bookmark);
                // The partial icon is used for sessions that Bookmark.isSessionBookmarked did not
                // report as bookmarked; every other type is built with the flag false.
                if (item.isPartBookmark()) {
                    bookmark.setImageResource(ResourceConverter.convertId(R.drawable.bm_bookmark_part_on));
                } else {
                    bookmark.setImageResource(ResourceConverter.convertId(R.drawable.bm_bookmark_on));
                }

                //押下時画像変更リスナ
                bookmark.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (item.isPartBookmark()) {
                                ((ImageView)v).setImageResource(ResourceConverter.convertId(R.drawable.bm_bookmark_part_on_tap));
                            } else {
                                ((ImageView)v).setImageResource(ResourceConverter.convertId(R.drawable.bm_bookmark_on_tap));
                            }
                            break;
                        default:
                            if (item.isPartBookmark()) {
                                ((ImageView)v).setImageResource(ResourceConverter.convertId(R.drawable.bm_bookmark_part_on));
                            } else {
                                ((ImageView)v).setImageResource(ResourceConverter.convertId(R.drawable.bm_bookmark_on));
                            }
                            break;
                        }
                        // Returning false leaves the click to the click listener below.
                        return false;
                    }
                });

                // Asks for confirmation with a message chosen by type. For tenji, the message
                // depends on whether BookmarkOther.isSchedule finds a schedule for the exhibitor.
                bookmark.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) {
                        String alertMessage = "";
                        boolean tenjiScheduled = false;
                        switch (type) {
                            case IS_SESSION:
                                alertMessage = getString(ResourceConverter.convertId(R.string.ja_bookmarkOffSession));
                                break;
                            case IS_PERSON:
                                alertMessage = getString(ResourceConverter.convertId(R.string.ja_bookmarkOffPerson));
                                break;
                            case IS_SHOZOKU:
                                alertMessage = getString(ResourceConverter.convertId(R.string.ja_bookmarkOffShozoku));
                                break;
                            case IS_BUNYA:
                                alertMessage = getString(ResourceConverter.convertId(R.string.ja_bookmarkOffBunya));
                                break;
                            case IS_TENJI:
                                tenjiScheduled = BookmarkOther.isSchedule(Integer.parseInt(item.getKey()), mDB_);
                                if (tenjiScheduled) {
                                    alertMessage = getString(ResourceConverter.convertId(R.string.ja_confirmDeleteTenjiBookmark));
                                } else {
                                    alertMessage = getString(ResourceConverter.convertId(R.string.ja_bookmarkOffTenji));
                                }
                                break;
                            case IS_SHISETU:
                                alertMessage = getString(ResourceConverter.convertId(R.string.ja_bookmarkOffShisetu));
                                break;
                        }
                        // Copied to a final local so that the dialog's listener can read it.
                        final boolean isTenji = tenjiScheduled;

                        new AlertDialog.Builder(BookmarkHolderActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle(getString(ResourceConverter.convertId(R.string.ja_bookmarkOffTitle)))
                            .setMessage(alertMessage)
                            .setPositiveButton(getString(ResourceConverter.convertId(R.string.ja_bookmarkOffOkButton)),
                                new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Removes the bookmark through mDB_, marks a refresh with
                                        // Common.setRefreshForBookmark, and then searches again.
                                        switch(type) {
                                        case IS_SESSION:
                                            Bookmark.resetAllBookmarks(Integer.parseInt(item.getKey()), mDB_, BookmarkHolderActivity.this);
                                            Common.setRefreshForBookmark(BookmarkHolderActivity.this);
                                            break;
                                        case IS_PERSON:
                                            BookmarkPerson.resetBookmark(item.getTitle(), mDB_);
                                            Common.setRefreshForBookmark(BookmarkHolderActivity.this);
                                            break;
                                        case IS_SHOZOKU:
                                            BookmarkShozoku.resetBookmark(item.getTitle(), mDB_);
                                            Common.setRefreshForBookmark(BookmarkHolderActivity.this);
                                            break;
                                        case IS_BUNYA:
                                            BookmarkOther.updateBookmark(3, Integer.parseInt(item.getKey()), mDB_);
                                            Common.setRefreshForBookmark(BookmarkHolderActivity.this);
                                            break;
                                        case IS_TENJI:
                                            BookmarkOther.updateBookmark(1, Integer.parseInt(item.getKey()), mDB_);
                                            if (isTenji) {
                                                // A scheduled tenji also has its calendar event
                                                // deleted, using the id read by
                                                // BookmarkOther.getEventId, and its
                                                // trn_personal_schedule rows removed by exhibitor
                                                // key.
                                                new StdCalendar(BookmarkHolderActivity.this).delete(BookmarkOther.getEventId(Integer.parseInt(item.getKey()), mDB_));
                                                mDB_.delete("trn_personal_schedule", "fk_trn_exhibitor=?", new String[]{item.getKey()});
                                            }
                                            Common.setRefreshForBookmark(BookmarkHolderActivity.this);
                                            break;
                                        case IS_SHISETU:
                                            BookmarkOther.updateBookmark(2, Integer.parseInt(item.getKey()), mDB_);
                                            Common.setRefreshForBookmark(BookmarkHolderActivity.this);
                                            break;
                                        }

                                        // Re-runs the search. It reloads only if no open group has
                                        // rows or the isUpdate preference is set.
                                        searchBookmark();
                                    }
                            })
                            .setNegativeButton(getString(ResourceConverter.convertId(R.string.ja_cancel)),
                                new DialogInterface.OnClickListener(){
                                    // Cancel only closes the dialog.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                            })
                            .show();
                    }
                });
            }

            return view;
        }
    }

    /**
     * リストアイテム
     */
    private class ListItem {
        /**
         * isItem false marks a separator whose title is the date or category name; key, time and
         * kaijo are null for separators.
         */
        private boolean isItem;
        private String  title;
        private String  key;
        private String  time;
        private String  kaijo;
        private boolean isPartBookmark;
        private boolean isNowOn;

        public ListItem(boolean isItem, String title, String key, String time, String kaijo, boolean isPartBookmark, boolean isNowOn) {
            this.isItem = isItem;
            this.title  = title;
            this.key    = key;
            this.time   = time;
            this.kaijo  = kaijo;
            this.isPartBookmark = isPartBookmark;
            this.isNowOn = isNowOn;
        }

        public boolean isItem() {
            return isItem;
        }

        public String getTitle() {
            // Null or empty titles become one fixed placeholder, which also acts as the dedupe key
            // in getPersons and getTenjis.
            return (title != null && !title.equals("")) ? title : "\uff0d";
        }

        public String getKey() {
            // The primary key or name as text; null for separators.
            return key;
        }

        public String getTime() {
            return time;
        }

        public String getKaijo(){
            return kaijo;
        }

        public boolean isPartBookmark() {
            return isPartBookmark;
        }

        public boolean isNowOn() {
            return isNowOn;
        }
    }

    /**
     * arrow01.png画像を取得します。
     *
     * @return
     */
    private Bitmap getArrowBitmap1() {
        // Decodes the collapsed-arrow image from the app's image directory on every call, so each
        // header gets a new Bitmap. BitmapFactory.decodeFile returns null if the file cannot be
        // decoded.
        return BitmapFactory.decodeFile(new File(MyResources.getImgPath(this), "arrow01.png").getPath());
    }

    /**
     * arrow02.png画像を取得します
     *
     * @return
     */
    private Bitmap getArrowBitmap2() {
        // The expanded-arrow image, loaded the same way on every call.
        return BitmapFactory.decodeFile(new File(MyResources.getImgPath(this), "arrow02.png").getPath());
    }
}

/*
 * Builds the news screen. It reads the news feed address from the settings table, fetches the
 * items through News, and fills two local HTML templates into one page shown in a WebView: the
 * item template is filled once per item, and the page template receives the important and ordinary
 * item blocks. Each item's read state comes from trn_news_read, which is matched on both its id
 * and its update value. Tapping an item that has a detail address runs inline JavaScript that
 * marks the item read on the page and calls the JavaScriptInterface registered as "Android"; that
 * bridge records the read state and opens the detail screen. Reload restarts this activity, and
 * home returns to MainActivity.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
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

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

public class WhatsNewActivity extends Activity {

	private static String toJsStringContent(String s) {
		StringBuilder sb = new StringBuilder();
		for (char ch : s.toCharArray()) {
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
				sb.append(ch);
			} else {
				sb.append(String.format("\\u%04x", (int) ch));
			}
		}
		return sb.toString();
	}

	/**
	 * Bridge object that onCreate registers on the WebView under the name "Android". Its methods
	 * are called from the javascript: href built for each item.
	 */
	class JavaScriptInterface {
		Context context_;

		JavaScriptInterface(Context context) {
			this.context_ = context;
		}

		/**
		 * Inserts the item's read row, or overwrites last_modified if a row with this id already
		 * exists. onCreate counts an item as read only when both the id and last_modified match.
		 * So an item whose update value changes after it was read shows as unread again.
		 */
		public void writeStatus(int id, String lastModified) {

			MySQLiteOpenHelper helper = new MySQLiteOpenHelper(
					getApplicationContext());
			SQLiteDatabase db = helper.getReadableDatabase();

			Cursor c = db.query("trn_news_read",
					new String[] { "pk_trn_news_read" },
					"pk_trn_news_read=?",
					new String[] { Integer.toString(id) }, null, null, null);

			if (c.getCount() > 0) {

				// 更新処理
				ContentValues cv = new ContentValues();
				cv.put("last_modified", lastModified);
				db.update("trn_news_read", cv, "pk_trn_news_read=?",
						new String[] { Integer.toString(id) });

			} else {

				// 書き込み処理
				ContentValues cv = new ContentValues();
				cv.put("pk_trn_news_read", id);
				cv.put("last_modified", lastModified);

				db.insert("trn_news_read", "", cv);
			}

			c.close();
			db.close();
		}

		/**
		 * Opens the detail screen, passing the item's detail address in the "url" extra.
		 */
		public void showDetail(String url) {

			Intent intent = new Intent(WhatsNewActivity.this,
					WhatsNewDetailActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

        // 言語を設定
        ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());

        // Starts empty so that a failed fetch falls through to the no-news layout instead of
        // failing on null.
        List<New> news = new ArrayList<New>(); // 通知リスト

        // Stays null if the fetch fails, which is why the page-template step checks it before
        // calling hasImportant and hasNotImportant.
        News newsObj = null; // Newsクラス

        // 通知を取得
        try {

            SQLiteDatabase mDB;
            mDB = (new MySQLiteOpenHelper(getApplicationContext())).getReadableDatabase();

            // Settings row 3 holds the feed address. If that row is missing, getString throws, and
            // the catch below shows the error dialog.
            Cursor cr = mDB.query("sys_settei", new String[]{"whatsnew_file_url"}, "pk_sys_settei=3", null, null, null, null);
            cr.moveToNext();

            String whatsnewUrl = cr.getString(0);

            cr.close();
            mDB.close();

            newsObj = new News(whatsnewUrl);
            news = newsObj.getList();
        } catch (Exception e) {
            // エラー
            Common.showDialog(this, getString(ResourceConverter.convertId(R.string.ja_canNotGetNews)), e.getMessage());
        }

        // A non-empty list gets the WebView page; otherwise the static no_news layout is shown.
        if (news.size() > 0) {

            // 通知一覧を表示
            setContentView(R.layout.whats_new);

            // ヘッダーテキスト
            ((TextView) findViewById(R.id.TextView01)).setText(getString(ResourceConverter.convertId(R.string.ja_whatsnewTitle)));

            LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayout02);

            // 通知画面のhtmlを読み込む
            BufferedReader brWhats = null;
            StringBuffer sbWhats = null;

            try {
                // Reads the page template one char at a time using the platform default charset.
                // If the file cannot be opened, sbWhats stays null and the page ends up blank.
                brWhats = new BufferedReader(new InputStreamReader(new FileInputStream(new File(MyResources.getHtmlPath(getApplicationContext()), ResourceConverter.convertFile("whats_ja.html")))));
                sbWhats = new StringBuffer();
                int c;
                while ((c = brWhats.read()) != -1) {
                    sbWhats.append((char) c);
                }
            } catch (Exception e) {
                Log.w("MySchedule", e.getMessage());
            } finally {
                if (brWhats != null) {
                    try {
                        brWhats.close();
                    } catch (IOException e) {
                        Log.w("MySchedule", e.getMessage());
                    }
                }
            }

            // 通知一件分のhtmlを読み込む
            BufferedReader br = null;
            StringBuffer sbNews = null;

            try {
                // Reads the per-item template the same way. A null sbNews means no item markup is
                // built.
                br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(MyResources.getHtmlPath(getApplicationContext()), ResourceConverter.convertFile("whats_table_ja.html")))));
                sbNews = new StringBuffer();
                int c;
                while ((c = br.read()) != -1) {
                    sbNews.append((char) c);
                }
            } catch (Exception e) {
                Log.w("MySchedule", e.getMessage());
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        Log.w("MySchedule", e.getMessage());
                    }
                }
            }

            String importantNewsHtml = ""; // 重要通知のhtml
            String newsHtml = ""; // 通常通知のhtml

            if (sbNews != null && news.size() > 0) {

                SQLiteDatabase mDB2;
                Cursor cr2;

                String html;

                for (New content : news) {

                    boolean read = false; // 既読判定

                    // A database is opened and closed for each item, only to run the read-state
                    // lookup.
                    mDB2 = (new MySQLiteOpenHelper(getApplicationContext())).getReadableDatabase();
                    // An item is read only if a row exists with the same id and the same update
                    // string, the pair that writeStatus stores.
                    cr2 = mDB2.query("trn_news_read", new String[]{"pk_trn_news_read"}, "pk_trn_news_read = ? AND last_modified = ?", new String[]{String.valueOf(content.getId()), content.getUpdate()}, null, null, null);

                    if (cr2.getCount() > 0) {
                        read = true;
                    }

                    cr2.close();
                    mDB2.close();

                    html = sbNews.toString();

                    html = html.replace("{ID}", String.valueOf(content.getId()));
                    // The class is "read" or "list". The click script later switches the element
                    // to "read" without reloading the page.
                    html = html.replace("{READ}", read ? "read" : "list");

                    if (!content.getDetailUrl().equals("")) {

                        // The element id is the bare item id and the icon id is "icon_" plus the
                        // id, matching {ID} and {ICONID}. The script then records the read state
                        // and opens the detail screen. The id is an int and is inserted raw, while
                        // the update value and address go through toJsStringContent.
                        html = html
                                .replace(
                                        "href=\"{URL}\"",
                                        "href=\"javascript:document.getElementById('"
                                                + content.getId()
                                                + "').className = 'read';document.getElementById('icon_"
                                                + content.getId()
                                                + "').src = 'whats_kidoku.png';Android.writeStatus("
                                                + content.getId() + ",'"
                                                + toJsStringContent(content.getUpdate())
                                                + "');Android.showDetail('"
                                                + toJsStringContent(content.getDetailUrl()) + "');\"");
                        // Matches the template text exactly. If the template spells this attribute
                        // differently, the pointer-events style stays in place.
                        html = html.replace("style=\"pointer-events:{POINTER};\"", "");
                    } else {
                        // Items without a detail address get an empty href and pointer-events
                        // none, so tapping them does nothing.
                        html = html.replace("{URL}", "");
                        html = html.replace("{POINTER}", "none");
                    }

                    // Text fields are HTML-escaped before they are inserted into the markup.
                    html = html.replace("{PHOTOURL}", TextUtils.htmlEncode(content.getImageUrl()));
                    // The date must have at least 16 characters, or substring throws. Only its
                    // first 16 characters are shown.
                    html = html.replace("{DATE}", TextUtils.htmlEncode(content.getDate().substring(0, 16)));
                    html = html.replace("{USER}", TextUtils.htmlEncode(content.getPublisher()));
                    html = html.replace("{TITLE}", TextUtils.htmlEncode(content.getTitle()));
                    html = html.replace("{MAILICON}", read ? "whats_kidoku.png" : "whats_midoku.png");
                    html = html.replace("{ICONID}", "icon_" + String.valueOf(content.getId()));
                    if (!content.getDetailUrl().equals("")) {
                        html = html.replace("{ARROW}", "visible");
                    } else {
                        html = html.replace("{ARROW}", "hidden");
                    }

                    // Important items collect into their own block, which fills {IMPORTANT}; the
                    // others fill {WHATSTABLE}.
                    if (content.isImportant()) {
                        importantNewsHtml += html;
                    } else {
                        newsHtml += html;
                    }
                }
            }

            // htmlデータ出力
            String site = "";
            // If the page template failed to load, site stays empty and the WebView shows a blank
            // page.
            if (sbWhats != null) {
                site = sbWhats.toString();

                // {IMPORTANTNONE} and {NONE} become "none" when newsObj reports no important or no
                // ordinary items, and become empty otherwise.
                if (newsObj != null && newsObj.hasImportant()) {
                    site = site.replace("{IMPORTANTNONE}", "");
                } else {
                    site = site.replace("{IMPORTANTNONE}", "none");
                }

                if (newsObj != null && newsObj.hasNotImportant()) {
                    site = site.replace("{NONE}", "");
                } else {
                    site = site.replace("{NONE}", "none");
                }

                if ("".equals(importantNewsHtml)) {
                    site = site.replace("{IMPORTANT}", "");
                } else {
                    site = site.replace("{IMPORTANT}", importantNewsHtml);
                }

                // When neither block has any markup, the table slot gets the localized no-news
                // message instead.
                if ("".equals(importantNewsHtml) && "".equals(newsHtml)) {
                    site = site.replace("{IMPORTANT}", "");
                    site = site.replace("{WHATSTABLE}", "<p style='margin:auto;'>" + getString(ResourceConverter.convertId(R.string.ja_noNews)) + "</p>");
                } else {
                    site = site.replace("{WHATSTABLE}", newsHtml);
                }
            }

            // WebView上でhtml貼り付け
            WebView webView = new WebView(this);
            webView.clearCache(true);
            webView.setVerticalScrollbarOverlay(true);
            // JavaScript must be on for the javascript: hrefs and the Android bridge calls to run.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
            // The base URL is the image folder, so relative names in the markup such as
            // whats_kidoku.png load from there.
            webView.loadDataWithBaseURL("file://" + MyResources.getImgPath(this).getPath() + "/", site, "text/html", "UTF-8", "about:blank");
            ll.addView(webView);

        } else {

            // 表示する通知なし
            setContentView(R.layout.no_news);

            ((TextView) findViewById(R.id.whatsnewTitle)).setText(ResourceConverter.convertId(R.string.ja_whatsnewTitle));
            ((TextView) findViewById(R.id.noNews)).setText(ResourceConverter.convertId(R.string.ja_noNews));
        }

        // reload
        final ImageView  reloadBtn = (ImageView) findViewById(R.id.reload);
        // Shows the pressed image on ACTION_DOWN and restores the normal image on any other
        // action. Returning false lets the click listener still fire.
        reloadBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch ( event.getAction() ) {
                    case MotionEvent.ACTION_DOWN:
                        reloadBtn.setImageResource(ResourceConverter.convertId(R.drawable.btn_reload_tap));
                        break;
                    default:
                        reloadBtn.setImageResource(ResourceConverter.convertId(R.drawable.btn_reload));
                        break;
                }
                return false;
            }
        });

        // Finishes and restarts with the same intent, which refetches the news and rebuilds the
        // page.
        reloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                startActivity(getIntent());
            }
        });

        // home
        final ImageView  homeBtn = (ImageView) findViewById(R.id.home);
        // Same press feedback as reload, but it reaches the image through the touched view.
        homeBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch ( event.getAction() ) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageView)v).setImageResource(ResourceConverter.convertId(R.drawable.btn_home_tap));
                        break;
                    default:
                        ((ImageView)v).setImageResource(ResourceConverter.convertId(R.drawable.btn_home));
                        break;
                }
                return false;
            }
        });

        homeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WhatsNewActivity.this, MainActivity.class);
                // CLEAR_TOP brings back an existing MainActivity and removes the activities above
                // it. The "noUpdate" extra is set to true.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("noUpdate", true);
                startActivity(intent);
            }
        });

	}

}

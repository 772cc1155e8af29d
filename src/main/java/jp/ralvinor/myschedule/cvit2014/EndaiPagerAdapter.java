/*
 * Supplies the pages of a ViewPager, one for each trn_endai id in the given list. Each page is a
 * freshly inflated layout that wraps a WebView. The WebView is cached by position and built once
 * by reading an HTML template file and filling its placeholders from SQLite: the entry, its
 * session, the session's chairs and the entry's authors. Links in the page are rewritten to
 * javascript: calls on the JavaScriptInterface registered as "Android", and those calls start
 * other activities. Font size changes are pushed into every cached page by running a script, and
 * removeWebView empties a slot so that the page is rebuilt the next time it is shown.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

public class EndaiPagerAdapter extends PagerAdapter
{
	private Context					context_	= null;
	private LayoutInflater			inflater_	= null;
	/**
	 * Primary keys of trn_endai, one per page, in page order; createWebView passes each one to the
	 * queries as a string.
	 */
	private List<Integer>			idList_		= null;
	/**
	 * Cache of built pages indexed by position; the constructor sizes it from idList, so the two
	 * stay aligned only while the list keeps that size.
	 */
	private MyWebView[]				webViews_	= null;

	public EndaiPagerAdapter(Context context, List<Integer> idList)
	{
		context_ = context;
		inflater_ = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		idList_ = idList;
		webViews_ = new MyWebView[idList.size()];
	}

	/**
	 * Each call inflates a new wrapper layout but reuses the cached WebView, so the page's content
	 * is not reloaded from the database when the pager returns to it.
	 */
	@Override
	public Object instantiateItem(ViewGroup parent, int position)
	{
		LinearLayout pager = (LinearLayout) inflater_.inflate(R.layout.shoroku_page, null);

		// A View can have only one parent, and Android throws if it is added to a second one, so
		// the cached WebView is first detached from the wrapper used last time.
		if (webViews_[position] != null && webViews_[position].getParent() != null)
		{
			((ViewGroup) webViews_[position].getParent()).removeView(webViews_[position]);
		}

		// Builds the WebView only when this slot is still empty.
		createWebView(position);
		((LinearLayout) pager.findViewById(R.id.shorokuPage)).addView(webViews_[position]);

		// The wrapper itself is the key object, which isViewFromObject matches by equals.
		parent.addView(pager);
		return pager;
	}

	/**
	 * Only the wrapper is removed; the WebView stays in webViews_ until removeWebView clears it.
	 */
	@Override
	public void destroyItem(ViewGroup pager, int position, Object view)
	{
		((ViewPager) pager).removeView((View) view);
	}

	@Override
	public int getCount()
	{
		return idList_.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object obj)
	{
		return view.equals(obj);
	}

	/**
	 * Positions outside the array are ignored, and clearing a slot does not detach the view from
	 * its current parent.
	 */
	public void removeWebView(int position)
	{
		if (position >= 0 && position < webViews_.length)
		{
			webViews_[position] = null;
		}
	}

	public void createWebView(int position)
	{
		if (position >= 0 && position < webViews_.length)
		{
			if (webViews_[position] == null)
			{
				webViews_[position] = getShorokuWebView(idList_.get(position).toString());
			}
		}
	}

	/**
	 * Font size is re-applied to every cached page, not only this one, before the scroll
	 * notification is fired and the view is moved to the origin. The position must lie within the
	 * array.
	 */
	public void scrollToTop(int position)
	{
		if (webViews_[position] != null)
		{
			modifyFontSize();
			webViews_[position].applyAfterMoveFix();
			webViews_[position].scrollTo(0, 0);
		}
	}

	/**
	 * For a stored size of 16 the loaded URL is "javascript:document.body.style.fontSize=16 +
	 * 'px'", which sets the body's size to "16px".
	 */
	public void modifyFontSize()
	{
		for (MyWebView webView : webViews_)
		{
			if (webView != null)
			{
				webView.loadUrl(String.format(
					"javascript:document.body.style.fontSize=%s + 'px'",
					Integer.toString(MyFontSize.getFontSize(context_))));
			}
		}
	}

	/**
	 * A subclass is needed because onScrollChanged is protected and applyAfterMoveFix must call it
	 * from the adapter.
	 */
	private class MyWebView extends WebView
	{

		private MyWebView(Context context)
		{
			super(context);
		}

		private void applyAfterMoveFix()
		{
			// スクロール位置は変えずにスクロール変更通知だけを発生させる
			onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
		}
	}

	/**
	 * Builds the page for one entry id by reading the template, running the queries in order
	 * (entry, session, chairs, authors, chart setting) and replacing each placeholder with a value
	 * or with an empty string.
	 */
	private MyWebView getShorokuWebView(String endaiid)
	{
		MyWebView webView = new MyWebView(context_);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);

		webView.setLayoutParams(layoutParams);
		webView.setVerticalScrollbarOverlay(true);
		// JavaScript has to be enabled for both the rewritten javascript: links and the font
		// script; the name "Android" matches the prefix used in every rewritten href.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new JavaScriptInterface(context_), "Android");

		StringBuffer sb = null;
		BufferedReader reader = null;
		try
		{
			// The template is read one character at a time. If opening the file fails, sb stays
			// null, every substitution is skipped and an empty page is loaded.
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(
				MyResources.getHtmlPath(context_),
				ResourceConverter.convertFile("shoroku_ja.html")))));

			sb = new StringBuffer();
			int s;
			while ((s = reader.read()) != -1)
			{
				sb.append((char) s);
			}
		}
		catch (Exception e)
		{
			Log.w("MySchedule", e.getMessage());
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					Log.w("MySchedule", e.getMessage());
				}
			}
		}

		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context_);
		SQLiteDatabase mDB = helper.getReadableDatabase();

		String endaiNumber = null;
		String endaiName = null;
		String shoroku = null;
		String sessionId = null;
		String imgFileName1 = null;
		String imgFileName2 = null;
		String kyodoClear = null;
		String sql = null;
		String bunyaId = null;
		String bunyaName = null;

		sql = "SELECT endai_number, endai_name, shoroku, fk_trn_session, imgfile_name1, imgfile_name2, kyodo_clear, pk_mst_bunya, bunya_name FROM trn_endai LEFT OUTER JOIN mst_bunya ON trn_endai.fk_mst_bunya = mst_bunya.pk_mst_bunya WHERE pk_trn_endai = ?";
		// A LEFT OUTER JOIN is used so that an entry without a matching mst_bunya row still
		// returns a row, with null bunya columns.
		Cursor cursor = mDB.rawQuery(sql, new String[] { endaiid });

		// The result of moveToFirst is not checked, so the id must exist in trn_endai.
		cursor.moveToFirst();

		endaiNumber = cursor.getString(0);
		endaiName = cursor.getString(1);
		shoroku = cursor.getString(2);
		sessionId = cursor.getString(3);
		imgFileName1 = cursor.getString(4);
		imgFileName2 = cursor.getString(5);
		kyodoClear = cursor.getString(6);
		bunyaId = cursor.getString(7);
		bunyaName = cursor.getString(8);
		cursor.close();

		// Two tokens in the stored abstract are rewritten: the class token is removed and the path
		// token is replaced with a fixed base address for the abstract's images.
		if (shoroku != null)
		{
			shoroku = shoroku.replaceAll("\\{elimgclass\\}", "");
			shoroku = shoroku.replaceAll(
				"\\{elimgpass\\}",
				"http://conference-app.example/jsh2012/i/elimg/");
		}

		// Inner joins mean the session must have matching keisiki, nittei and kaijo rows for this
		// cursor to have a first row.
		sql = "SELECT trn_session.session_name, trn_session.start_time, trn_session.end_time, mst_keisiki.keisiki_name, mst_nittei.kaisaibi, mst_kaijo.pk_mst_kaijo, mst_kaijo.kaijo_name, trn_session.kyosaisha_name FROM trn_session INNER JOIN mst_keisiki ON trn_session.fk_mst_keisiki = mst_keisiki.pk_mst_keisiki INNER JOIN mst_nittei ON trn_session.fk_mst_nittei = mst_nittei.pk_mst_nittei INNER JOIN mst_kaijo ON trn_session.fk_mst_kaijo = mst_kaijo.pk_mst_kaijo WHERE pk_trn_session=?";

		cursor = mDB.rawQuery(sql, new String[] { sessionId });
		cursor.moveToFirst();

		String sessionName = cursor.getString(0);
		String startTime = cursor.getString(1);
		String endTime = cursor.getString(2);
		String keisikiName = cursor.getString(3);
		String kaisaibi = cursor.getString(4);
		String kaijoNo = cursor.getString(5);
		String kaijoName = cursor.getString(6);
		String kyosaishaName = cursor.getString(7);

		cursor.close();

		String data = "";

		if (sb != null)
		{
			data = sb.toString();

			String fontSizeValue = Integer.toString(MyFontSize.getFontSize(context_));
			data = data.replace("{FONTSIZE}", fontSizeValue);

			if (keisikiName != null)
			{
				data = data.replace("{KEISHIKI}", keisikiName);
			}
			else
			{
				data = data.replace("{KEISHIKI}", "");
			}

			// The session link in the template becomes a call to showSession that carries this
			// entry's session id.
			data = data.replace(
				"href=\"session://1\"",
				"href=\"javascript:Android.showSession('" + sessionId + "');\"");

			if (sessionName != null)
			{
				data = data.replace("{SESSION}", sessionName);
			}
			else
			{
				data = data.replace("{SESSION}", "");
			}

			// When a kaijo key exists, the whole map link becomes a showSessionByKaijo call;
			// otherwise only the {KAIJONO} token is removed and the rest of the href stays as it
			// is.
			if (kaijoNo != null)
			{
				data = data.replaceAll(
					"href=\"map\\:\\/\\/\\{KAIJONO\\}\"",
					"href=\"javascript:Android.showSessionByKaijo('" + kaijoNo + "');\"");
			}
			else
			{
				data = data.replaceAll("\\{KAIJONO\\}", "");
			}

			if (kaijoName != null)
			{
				data = data.replace("{KAIJO}", kaijoName);
			}
			else
			{
				data = data.replace("{KAIJO}", "");
			}

			if (kaisaibi != null)
			{
				data = data.replace("{STARTDATE}", kaisaibi);
			}
			else
			{
				data = data.replace("{STARTDATE}", "");
			}

			// For example, start "09:00" and end "10:30" give "09:00 - 10:30"; with no end time
			// the result is "09:00 - ".
			if (startTime != null && endTime != null)
			{
				data = data.replace("{STARTTIME}", startTime + " - " + endTime);
			}
			else if (startTime != null)
			{
				data = data.replace("{STARTTIME}", startTime + " - ");
			}
			else
			{
				data = data.replace("{STARTTIME}", "");
			}

			if (kyosaishaName != null)
			{
				data = data.replace("{KYOSAI}", kyosaishaName);
			}
			else
			{
				data = data.replace("{KYOSAI}", "");
			}

			data = data.replace("{KYOTYOCLR}", kyodoClear);

			sql = "SELECT post, sikai_name, shozoku_list FROM trn_sikai WHERE fk_trn_session=? ORDER BY display_order";

			cursor = mDB.rawQuery(sql, new String[] { sessionId });

			int i = 1;
			while (cursor.moveToNext())
			{
				String sikaiNameOrg;
				sikaiNameOrg = cursor.getString(1);
				String sikaiName = Common.toDisplayName(cursor.getString(1));
				String shozokuList = cursor.getString(2);

				// A non-empty post is prefixed with a full-width closing parenthesis, so post P
				// and name N display as "P）N".
				if (sikaiName != null && !sikaiName.equals("") && cursor.getString(0) != null
					&& !cursor.getString(0).equals(""))
				{
					sikaiName = cursor.getString(0) + "）" + sikaiName;
				}

				if (sikaiName != null)
				{
					data = data.replace("{ZATYO" + i + "}", sikaiName);
					// The search link is given the display name of the raw name column, without
					// the post prefix.
					data = data.replace("href=\"zatyo://" + i + "\"", "href=\"javascript:Android.searchSessionByZatyo('"
						+ Common.toDisplayName(sikaiNameOrg) + "');\"");
				}
				else
				{
					data = data.replace("{ZATYO" + i + "}", "");
				}

				if (shozokuList != null && !shozokuList.equals(""))
				{
					// shozoku_list is inserted as text into the IN clause, while the session id is
					// bound as an argument.
					String sql1 = String
						.format(
							"SELECT shozoku_name FROM trn_sikai_shozoku WHERE fk_trn_session=? AND display_order IN (%s) ORDER BY display_order",
							shozokuList);

					Cursor innerCursor = mDB.rawQuery(sql1, new String[] { sessionId });

					String shozokuNames = "";
					String separator = "";

					while (innerCursor.moveToNext())
					{
						// Names are joined with "/", for example "A", then "A/B", then "A/B/C".
						shozokuNames += separator + Common.toPlainText(innerCursor.getString(0));
						separator = "/";
					}

					innerCursor.close();

					data = data.replace("{ZATYOSHOZOKU" + i + "}", shozokuNames);
				}
				else
				{
					data = data.replace("{ZATYOSHOZOKU" + i + "}", "");
				}

				i++;
			}

			cursor.close();

			data = data.replaceAll("\\{ZATYO.*\\}", "");

			if (endaiNumber != null)
			{
				data = data.replace("{ENDAINO}", endaiNumber);
			}
			else
			{
				data = data.replace("{ENDAINO}", "");
			}

			if (endaiName != null)
			{
				data = data.replace("{ENDAI}", endaiName);
			}
			else
			{
				data = data.replace("{ENDAI}", "");
			}

			// The bunya link is rewritten only when the join found a bunya row; otherwise the href
			// is left unchanged.
			if (bunyaId != null)
			{
				data = data.replace("href=\"bunya://1\"", String.format(
					"href=\"javascript:Android.showBunyaList('%s');\"",
					bunyaId));
			}

			if (bunyaName != null)
			{
				data = data.replace("{BUNYA}", bunyaName);
			}
			else
			{
				data = data.replace("{BUNYA}", "");
			}

			sql = "SELECT post, chosha_name, shozoku_list FROM trn_chosha WHERE fk_trn_endai=? ORDER BY display_order";

			// Authors follow the same numbered-slot pattern as the chairs, but they are keyed on
			// the entry id rather than the session id.
			cursor = mDB.rawQuery(sql, new String[] { endaiid });

			i = 1;
			while (cursor.moveToNext())
			{
				String choshaNameOrg;

				choshaNameOrg = cursor.getString(1);
				String choshaName = Common.toDisplayName(cursor.getString(1));

				if (choshaName != null && !choshaName.equals("") && cursor.getString(0) != null
					&& !cursor.getString(0).equals(""))
				{
					choshaName = cursor.getString(0) + "）" + choshaName;
				}

				String shozokuList = cursor.getString(2);

				if (choshaName != null)
				{
					data = data.replace("{CHOSHA" + i + "}", choshaName);
					data = data.replace("href=\"chosha://" + i + "\"", "href=\"javascript:Android.searchEndaiByChosha('"
						+ Common.toDisplayName(choshaNameOrg) + "');\"");
				}
				else
				{
					data = data.replace("{CHOSHA" + i + "}", "");
				}

				if (shozokuList != null)
				{

					String sql1 = "SELECT shozoku_name FROM trn_chosha_shozoku WHERE fk_trn_endai = %s AND display_order IN (%s) ORDER BY display_order";
					sql1 = String.format(sql1, endaiid, shozokuList);

					// The entry id and the list are formatted into sql1 directly, so no arguments
					// are bound.
					Cursor innerCursor = mDB.rawQuery(sql1, null);

					String shozokuNames = "";
					while (innerCursor.moveToNext())
					{
						String shozoku = innerCursor.getString(0);
						// The first name stands alone and each later name is prefixed with "/".
						if ("".equals(shozokuNames))
						{
							shozokuNames = shozoku;
						}
						else
						{
							shozokuNames += "/" + shozoku;
						}
					}

					innerCursor.close();

					data = data.replace("{CHOSHASHOZOKU" + i + "}", shozokuNames);
				}
				else
				{
					data = data.replace("{CHOSHASHOZOKU" + i + "}", "");
				}

				i++;
			}

			cursor.close();

			data = data.replaceAll("\\{CHOSHA.*\\}", "");

			// The token is kept after the inserted image ("<img …/>{SHOROKU}"), so the abstract
			// replacement further down still finds it and the image floats before the abstract
			// text.
			if (imgFileName1 != null && !imgFileName1.equals(""))
			{
				// キャッシュ対策としてタイムスタンプを付ける
				data = data
					.replace("{SHOROKU}", String.format(
						"<img src=\"%s?t=%s\" style=\"float:left; width:100px; margin:3px 10px 5px 0;\"/>{SHOROKU}",
						imgFileName1,
						new SimpleDateFormat("yyyyMMddHHmmsss").format(new Date())).toString());
			}

			if (imgFileName2 != null && !imgFileName2.equals(""))
			{
				// The chart base path is read from the sys_settei row whose key is 3, and the code
				// expects that row to exist.
				cursor = mDB.query("sys_settei", new String[] { "chart_url" }, "pk_sys_settei=3", null, null, null, null);
				cursor.moveToNext();
				String path = cursor.getString(0);

				cursor.close();

				// With a non-empty base path and no connection, a notice is appended after the
				// abstract token and the chart token is blanked. Because the token is already
				// gone, the replacement below changes nothing and only the notice is shown.
				if (!path.equals("") && !Common.isConnected(context_))
				{
					data = data
						.replace("{SHOROKU}", "{SHOROKU}"
							+ "<div style=\"clear:both;margin:0px 10px 0px 10px; text-align:center;height:50px;border:solid 1px #999999;padding-top:20px;\">"
							+ context_.getString(ResourceConverter.convertId(R.string.ja_shorokuNeedInternet))
							+ "</div>");

					data = data.replace("{IMGFILE_NAME2}", "");
				}

				// An empty base path leaves the src as the bare file name, which is resolved
				// against the base URL given to loadDataWithBaseURL.
				if (path.equals(""))
				{
					data = data
						.replace("{IMGFILE_NAME2}", "<div style=\\\"clear:both;margin:0px 10px 0px 10px;\\\">"
							+ "<img src=\\\""
							+ imgFileName2
							+ "\\\" style=\\\"max-width:100%;\\\" onclick=\\\"Android.showChart('"
							+ imgFileName2
							+ "');\\\" /></div>");
				}
				else
				{
					data = data
						.replace("{IMGFILE_NAME2}", "<div style=\\\"clear:both;margin:0px 10px 0px 10px;\\\">"
							+ "<img src=\\\""
							+ path
							+ imgFileName2
							+ "\\\" style=\\\"max-width:100%;\\\" onclick=\\\"Android.showChart('"
							+ imgFileName2
							+ "');\\\" /></div>");
				}
			}
			else
			{
				data = data.replace("{IMGFILE_NAME2}", "");
			}

			// The abstract is substituted last, so the image added earlier comes before it and any
			// offline notice comes after it.
			if (shoroku != null && !shoroku.equals(""))
			{
				data = data.replace("{SHOROKU}", shoroku);
			}
			else
			{
				data = data.replace(
					"{SHOROKU}",
					context_.getString(ResourceConverter.convertId(R.string.ja_shorokuNoAbstract)));
			}

			// The flag is "0" only when the device is offline and Common.hasProtocol accepts the
			// chart file name; in every other case it is "1".
			if (!Common.isConnected(context_) && Common.hasProtocol(imgFileName2))
			{
				data = data.replace("{INTERNET_CONNECT}", "0");
			}
			else
			{
				data = data.replace("{INTERNET_CONNECT}", "1");
			}
		}

		// The database is closed only after every query, inner ones included, has been run and its
		// cursor closed.
		mDB.close();

		// The trailing "/" makes a relative src such as "fig.png" resolve inside the image
		// directory.
		webView.loadDataWithBaseURL("file://" + MyResources.getImgPath(context_).getPath()
			+ "/", data, "text/html", "UTF-8", "about:blank");
		return webView;
	}

	/**
	 * Each method name must match a call written into the hrefs by getShorokuWebView, because the
	 * page invokes these methods by name through "Android".
	 */
	class JavaScriptInterface
	{
		Context	context_;

		JavaScriptInterface(Context context)
		{
			this.context_ = context;
		}

		public void showSessionByKaijo(String kaijoNo)
		{
			Intent intent = new Intent(context_, KaijoKaisaiSessionListActivity.class);
			intent.putExtra("kaijoNo", kaijoNo);
			context_.startActivity(intent);
		}

		/**
		 * The session id arrives here from the rewritten session link and is passed on under the
		 * key "text".
		 */
		public void showSession(String text)
		{
			Intent intent = new Intent(context_, SessionInfoActivity.class);
			intent.putExtra("text", text);
			context_.startActivity(intent);
		}

		public void searchSessionByZatyo(String sikai)
		{
			Intent intent = new Intent(context_, ZachoEnjaActivity.class);
			intent.putExtra("name", sikai);
			context_.startActivity(intent);
		}

		public void searchEndaiByChosha(String chosha)
		{
			Intent intent = new Intent(context_, ZachoEnjaActivity.class);
			intent.putExtra("name", chosha);
			context_.startActivity(intent);
		}

		public void showChart(String imgFileName)
		{
			Intent intent = new Intent(context_, ZuhyoActivity.class);
			intent.putExtra("imgFileName", imgFileName);
			context_.startActivity(intent);
		}

		/**
		 * The id comes from bunyaId as a string and is parsed to an int for the extra, so it must
		 * be numeric.
		 */
		public void showBunyaList(String pkMstBunya)
		{
			Intent intent = new Intent(context_, BunyaListActivity.class);
			intent.putExtra("pkMstBunya", Integer.parseInt(pkMstBunya));
			context_.startActivity(intent);
		}

		/**
		 * The cast requires that the adapter was built with an EndaiActivity as its context.
		 */
		public void back()
		{
			((EndaiActivity) context_).finish();
		}
	}
}

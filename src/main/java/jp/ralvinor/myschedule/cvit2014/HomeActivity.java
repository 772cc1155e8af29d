package jp.ralvinor.myschedule.cvit2014;

import android.app.Activity;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.google.android.gcm.GCMRegistrar;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.abidarma.android.ble.beacon.BeaconLocationManager;
import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;
import jp.ralvinor.myschedule.dto.IconDto;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * ホーム画面
 */
public class HomeActivity extends Activity implements GestureDetector.OnGestureListener {

	/** GCM利用フラグ */
	private static final boolean IS_GCM = true;
	
	/**
	 * トップ画面に表示されるアイコン
	 */
	private static final List<IconDto> TOP_ICON_ID_LIST;
	
	/** Drawable表示用 */
	private static final List<IconDto> TOP_ICON_ID_FOR_DRAW_LIST;
	
	/**
	 * トップ画面に表示されるアイコンのDrawableリスト
	 */
	private static final List<IconDto> TOP_ICON_DRAWABLE_LIST;
	
	/**
	 * トップ画面に表示されるアイコンのDrawableリスト（押下時）
	 */
	private static final List<IconDto> TOP_ICON_TOUCH_DRAWABLE_LIST;

	private GestureDetector gestureDetector_;

	/** 現在表示しているページ（0オリジン） */
	private int page_ = 0;

	/** 全ページ（0オリジン） */
	private int pageCount_ = 0;

	/** スクロールが行われたか判定する */
	private boolean scrollFlg_ = false;

	private int slideLimitFlg_ = 0;
	/**
	 * スライドのリミット判定
	 * 0:リミット以下
	 * 1:左リミット以上
	 * 2:右リミット以上
	 */
	private static final int SCROLL_NONE = 0;
	private static final int SCROLL_RIGHT = 1;
	private static final int SCROLL_LEFT =2;

	private int displayWidth_;

	private int displayHeight_;
	private int[] desableIds_ = null;
	
	BluetoothAdapter BluetoothAdapter_ = null;
	
	
	/** お知らせ件数を表すバッジ */
	private BadgeView badge_;

	/** バナー画像Listを格納する */
	private List<Banner> banners_ = new ArrayList<HomeActivity.Banner>();
	/** バナーの表示タイマー */
	private Timer bannerTimer_;
	/** バナーハンドラー */
	private Handler bannerHandler_ = new Handler();
	/** 最後に表示したバナーの要素Index */
	private static int lastShownBannerPosition_;

	private static Activity activity_;

	static {
		// トップのアイコン情報を生成
		ArrayList<IconDto> idList = new ArrayList<IconDto>();
		idList.add(new IconDto(R.id.changeLang, Boolean.TRUE, Boolean.TRUE));			//ChangeLanguage
		idList.add(new IconDto(R.id.whatsonnow, Boolean.TRUE, Boolean.TRUE));			//What’sOn Now
		idList.add(new IconDto(R.id.programoverview, Boolean.TRUE, Boolean.TRUE));		//ProgrammeOverview
		idList.add(new IconDto(R.id.floormap, Boolean.TRUE, Boolean.TRUE));				//FloorMap
		idList.add(new IconDto(R.id.messages, Boolean.TRUE, Boolean.TRUE));				//Messages
		idList.add(new IconDto(R.id.information, Boolean.TRUE, Boolean.TRUE));          //Information
		idList.add(new IconDto(R.id.search, Boolean.TRUE, Boolean.TRUE));				//Search
		idList.add(new IconDto(R.id.exhibitors, Boolean.TRUE, Boolean.TRUE));				//Exhibitors
		idList.add(new IconDto(R.id.program, Boolean.TRUE, Boolean.TRUE));				//Program
		idList.add(new IconDto(R.id.speakers, Boolean.TRUE, Boolean.TRUE));				//Speakers
		idList.add(new IconDto(R.id.schedule, Boolean.TRUE, Boolean.TRUE));				//Schedule
		idList.add(new IconDto(R.id.bookmark, Boolean.TRUE, Boolean.TRUE));				//Bookmark
		idList.add(new IconDto(R.id.note, Boolean.TRUE, Boolean.TRUE));				    //Note
		idList.add(new IconDto(R.id.aroundme, Boolean.TRUE, Boolean.TRUE));				//Around me
		idList.add(new IconDto(R.id.twitter, Boolean.TRUE, Boolean.TRUE));				//Twitter
		idList.add(new IconDto(R.id.areaGuide, Boolean.TRUE, Boolean.TRUE));			//Area Guide
		idList.add(new IconDto(R.id.sync, Boolean.TRUE, Boolean.TRUE));			//Sync
		idList.add(new IconDto(R.id.help, Boolean.TRUE, Boolean.TRUE));						//Help
		TOP_ICON_ID_LIST = Collections.unmodifiableList(idList);

		// Drawable表示用のアイコン情報を生成
		ArrayList<IconDto> idForDrawlist = new ArrayList<IconDto>();
		idForDrawlist.add(new IconDto(R.id.changeLang, Boolean.TRUE, Boolean.TRUE));		//ChangeLanguage
		idForDrawlist.add(new IconDto(R.id.whatsonnow, Boolean.TRUE, Boolean.TRUE));		//What’sOn Now
		idForDrawlist.add(new IconDto(R.id.programoverview, Boolean.TRUE, Boolean.TRUE));	//ProgrammeOverview
		idForDrawlist.add(new IconDto(R.id.floormap, Boolean.TRUE, Boolean.TRUE));			//FloorMap
		idForDrawlist.add(new IconDto(R.id.messages, Boolean.TRUE, Boolean.TRUE));			//Messages
		idForDrawlist.add(new IconDto(R.id.information, Boolean.TRUE, Boolean.TRUE));       //Information
		idForDrawlist.add(new IconDto(R.id.search, Boolean.TRUE, Boolean.TRUE));			//Search
		idForDrawlist.add(new IconDto(R.id.exhibitors, Boolean.TRUE, Boolean.TRUE));	    //Exhibitors
		idForDrawlist.add(new IconDto(R.id.program, Boolean.TRUE, Boolean.TRUE));			//Program
		idForDrawlist.add(new IconDto(R.id.speakers, Boolean.TRUE, Boolean.TRUE));			//Speakers
		idForDrawlist.add(new IconDto(R.id.schedule, Boolean.TRUE, Boolean.TRUE));			//Schedule
		idForDrawlist.add(new IconDto(R.id.bookmark, Boolean.TRUE, Boolean.TRUE));			//Bookmark
		idForDrawlist.add(new IconDto(R.id.note, Boolean.TRUE, Boolean.TRUE));			    //Note
		idForDrawlist.add(new IconDto(R.id.aroundme, Boolean.TRUE, Boolean.TRUE));			//Around me
		idForDrawlist.add(new IconDto(R.id.twitter, Boolean.TRUE, Boolean.TRUE));			//Twitter
		idForDrawlist.add(new IconDto(R.id.areaGuide, Boolean.TRUE, Boolean.TRUE));			//Area Guide
		idForDrawlist.add(new IconDto(R.id.sync, Boolean.TRUE, Boolean.TRUE));			    //Sync
		idForDrawlist.add(new IconDto(R.id.help, Boolean.TRUE, Boolean.TRUE));			//Help
		TOP_ICON_ID_FOR_DRAW_LIST = Collections.unmodifiableList(idForDrawlist);


		// トップのアイコン画像情報を生成
		ArrayList<IconDto> drawableList = new ArrayList<IconDto>();
		drawableList.add(new IconDto(R.drawable.top_change_language_ja, Boolean.TRUE, Boolean.TRUE));
		drawableList.add(new IconDto(R.drawable.top_icon_whatsonnow_ja, Boolean.TRUE, Boolean.TRUE));
		drawableList.add(new IconDto(R.drawable.top_icon_programoverview_ja, Boolean.TRUE, Boolean.TRUE));
		drawableList.add(new IconDto(R.drawable.top_icon_floormap_ja, Boolean.TRUE, Boolean.TRUE));
		drawableList.add(new IconDto(R.drawable.top_icon_messages_ja, Boolean.TRUE, Boolean.TRUE));
		drawableList.add(new IconDto(R.drawable.top_icon_information_ja, Boolean.TRUE, Boolean.TRUE));
		drawableList.add(new IconDto(R.drawable.top_icon_search_ja, Boolean.TRUE, Boolean.TRUE));
		drawableList.add(new IconDto(R.drawable.top_icon_exhibitors_ja, Boolean.TRUE, Boolean.TRUE));
		drawableList.add(new IconDto(R.drawable.top_icon_program_ja, Boolean.TRUE, Boolean.TRUE));
		drawableList.add(new IconDto(R.drawable.top_icon_speakers_ja, Boolean.TRUE, Boolean.TRUE));
		drawableList.add(new IconDto(R.drawable.top_icon_schedule_ja, Boolean.TRUE, Boolean.TRUE));
		drawableList.add(new IconDto(R.drawable.top_icon_bookmark_ja, Boolean.TRUE, Boolean.TRUE));
		drawableList.add(new IconDto(R.drawable.top_icon_note_ja, Boolean.TRUE, Boolean.TRUE));
		drawableList.add(new IconDto(R.drawable.top_icon_aroundme_ja, Boolean.TRUE, Boolean.TRUE));
		drawableList.add(new IconDto(R.drawable.top_icon_twitter_ja, Boolean.TRUE, Boolean.TRUE));
		drawableList.add(new IconDto(R.drawable.top_icon_areaguide_ja, Boolean.TRUE, Boolean.TRUE));
		drawableList.add(new IconDto(R.drawable.top_icon_sync_ja, Boolean.TRUE, Boolean.TRUE));
		drawableList.add(new IconDto(R.drawable.top_icon_help_ja, Boolean.TRUE, Boolean.TRUE));

		drawableList.add(new IconDto(R.drawable.top_icon_help_ja, Boolean.TRUE, Boolean.TRUE));	// ビーコン用Drawable
		TOP_ICON_DRAWABLE_LIST = Collections.unmodifiableList(drawableList);


		// トップのアイコン画像情報(押下時)を生成
		ArrayList<IconDto> touchDrawableList = new ArrayList<IconDto>();
		touchDrawableList.add(new IconDto(R.drawable.top_change_language_tap_ja, Boolean.TRUE, Boolean.TRUE));
		touchDrawableList.add(new IconDto(R.drawable.top_icon_whatsonnow_tap_ja, Boolean.TRUE, Boolean.TRUE));
		touchDrawableList.add(new IconDto(R.drawable.top_icon_programoverview_tap_ja, Boolean.TRUE, Boolean.TRUE));
		touchDrawableList.add(new IconDto(R.drawable.top_icon_floormap_tap_ja, Boolean.TRUE, Boolean.TRUE));
		touchDrawableList.add(new IconDto(R.drawable.top_icon_messages_tap_ja, Boolean.TRUE, Boolean.TRUE));
		touchDrawableList.add(new IconDto(R.drawable.top_icon_information_tap_ja, Boolean.TRUE, Boolean.TRUE));
		touchDrawableList.add(new IconDto(R.drawable.top_icon_search_tap_ja, Boolean.TRUE, Boolean.TRUE));
		touchDrawableList.add(new IconDto(R.drawable.top_icon_exhibitors_tap_ja, Boolean.TRUE, Boolean.TRUE));
		touchDrawableList.add(new IconDto(R.drawable.top_icon_program_tap_ja, Boolean.TRUE, Boolean.TRUE));
		touchDrawableList.add(new IconDto(R.drawable.top_icon_speakers_tap_ja, Boolean.TRUE, Boolean.TRUE));
		touchDrawableList.add(new IconDto(R.drawable.top_icon_schedule_tap_ja, Boolean.TRUE, Boolean.TRUE));
		touchDrawableList.add(new IconDto(R.drawable.top_icon_bookmark_tap_ja, Boolean.TRUE, Boolean.TRUE));
		touchDrawableList.add(new IconDto(R.drawable.top_icon_note_tap_ja, Boolean.TRUE, Boolean.TRUE));
		touchDrawableList.add(new IconDto(R.drawable.top_icon_aroundme_tap_ja, Boolean.TRUE, Boolean.TRUE));
		touchDrawableList.add(new IconDto(R.drawable.top_icon_twitter_tap_ja, Boolean.TRUE, Boolean.TRUE));
		touchDrawableList.add(new IconDto(R.drawable.top_icon_areaguide_tap_ja, Boolean.TRUE, Boolean.TRUE));
		touchDrawableList.add(new IconDto(R.drawable.top_icon_sync_tap_ja, Boolean.TRUE, Boolean.TRUE));
		touchDrawableList.add(new IconDto(R.drawable.top_icon_help_tap_ja, Boolean.TRUE, Boolean.TRUE));
		touchDrawableList.add(new IconDto(R.drawable.top_icon_help_tap_ja, Boolean.TRUE, Boolean.TRUE));	// ビーコン用Drawable
		TOP_ICON_TOUCH_DRAWABLE_LIST = Collections.unmodifiableList(touchDrawableList);
	}

	/**
	 * 生成イベント
	 *
	 * @param Bundle 保存インスタンス
	 * @exception なし
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		Common.outputMemoryLog(this);

		super.onCreate(savedInstanceState);

		//言語選択の情報をリソースに設定
		ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());


		// 1:日本語 それ以外:英語
		switch (ResourceConverter.LANGUAGE_MODE) {
			case 1:
				setContentView(R.layout.homeview_ja);
				break;
			default:
				setContentView(R.layout.homeview_en);
				break;
		}

		// 表示環境の情報を取得し、画面サイズを調整する。
		setViewSize();

		activity_ = this;

		TabHost tabHost = getTabHost();

		// ホームタブ押下時はタブを非表示にしてホームを表示する
		tabHost.getTabWidget().getChildAt(0).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TabHost tabHost = getTabHost();
				tabHost.getTabWidget().setVisibility(View.GONE);
				tabHost.setCurrentTab(0);
			}
		});

		//タブは利用しないので非表示設定
		tabHost.getTabWidget().setVisibility(View.GONE);

		//ボタンイベントの設定
		int[] topIconIds = getIds(TOP_ICON_ID_LIST);		// 表示するボタンの抽出
		for (int id : topIconIds) {
			Button button = (Button) findViewById(id);
			button.setOnClickListener(getOnClickListener(id));
		}

		badge_ = new BadgeView(this, (ImageView) findViewById(R.id.badge));

		//イベントリスナーを横スクロールバーに設定
		HorizontalScrollView hsvmain = (HorizontalScrollView) findViewById(R.id.hsvmain);
		hsvmain.setOnTouchListener(new View.OnTouchListener() {

			/**
			* タッチイベント
			*
			* @param View v
			* @param MotionEvent event
			* @return boolean 処理結果
			* @exception なし
			*/
			public boolean onTouch(View v, MotionEvent event) {
				boolean result;

				try {
					result = gestureDetector_.onTouchEvent(event);
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (scrollFlg_) {
							switch (slideLimitFlg_) {
							case SCROLL_RIGHT:
								//左リミットに達した場合
								setPage(false);
								break;
							case SCROLL_LEFT:
								//右リミットに達した場合
								setPage(true);
								break;
							default:
								break;
							}
							((HorizontalScrollView)v).scrollTo(page_ * displayWidth_, displayHeight_);
						}
					}
				} catch (Exception e) {
					result = false;
				}

				return result;
			}
		});

	}

	/**
	 * 再開イベント
	 *
	 * @exception なし
	 */
	@Override
	public void onResume() {
		Common.outputMemoryLog(this);

		super.onResume();

		//各種連携処理を行う
		//最新情報を取得し、アイコンにバッジを付与する。
		doCorrespondence();

		//スクロール用イベントリスナーの設定
		gestureDetector_ = new GestureDetector(this, this);

		//言語変更イベントリスナーの設定
		Button buttonLang = (Button) findViewById(R.id.changeLang);
		buttonLang.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Button buttonLanguages = (Button) view;
				buttonLanguages.setVisibility(View.GONE);

				desableIds_ = getIds(TOP_ICON_ID_FOR_DRAW_LIST);

				//言語を切り替える（0:英語 1:日本語）
				ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());
				switch (ResourceConverter.LANGUAGE_MODE) {
				case 1:
					ResourceConverter.convertLanguage(HomeActivity.this, 0);
					break;
				case 0:
					ResourceConverter.convertLanguage(HomeActivity.this, 1);
					break;
				default:
					break;
				}

				//再度このクラスが呼ばれるようMainActivityを再度起動
				finish();
				Intent intent = new Intent(HomeActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		editDrawable();

		//バナーを非表示とする
		((LinearLayout)findViewById(R.id.banner)).setVisibility(View.GONE);

	}

	/**
	 * 中断イベント
	 *
	 * @exception なし
	 */
	@Override
	public void onPause() {
		gestureDetector_ = null;

		((LinearLayout)findViewById(R.id.top)).setBackgroundDrawable(null);
		((ImageView)findViewById(R.id.badge)).setBackgroundDrawable(null);
		((ImageView)findViewById(R.id.page)).setBackgroundDrawable(null);
		for (int id : desableIds_) {
			((Button)findViewById(id)).setBackgroundDrawable(null);
		}
		((Button)findViewById(R.id.changeLang)).setVisibility(View.GONE);

		if(badge_ != null){
			badge_.setVisibility(View.GONE);
		}

		((ImageView) findViewById(R.id.page)).setVisibility(View.GONE);
		removeBanner();

		super.onPause();
	}

	/**
	 * フリングイベント（スクロール処理）
	 *
	 * @param MotionEvent event1
	 * @param MotionEvent event2
	 * @param float velocityX
	 * @param float velocityY
	 * @return boolean true
	 * @exception なし
	 */
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		if (slideLimitFlg_ == SCROLL_NONE) {
			if (velocityX < 0) {
				//左フリックと判断
				setPage(true);
			} else if (velocityX > 0) {
				//右フリックと判断
				setPage(false);
			}
			((HorizontalScrollView)findViewById(R.id.hsvmain)).scrollTo(page_ * displayWidth_, displayHeight_);
		}

		return true;
	}

	/**
	 * スクロールイベント
	 *
	 * @param MotionEvent event1
	 * @param MotionEvent event2
	 * @param float distanceX
	 * @param float distanceY
	 * @return boolean false
	 * @exception なし
	 */
	public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
		scrollFlg_ = true;

		int rangeX = (int)(event1.getRawX() - event2.getRawX());
		if (rangeX < -displayWidth_ * 10) {
			//左方向に一定幅以上スクロールされた場合
			slideLimitFlg_ = SCROLL_RIGHT;
		} else if (rangeX > displayWidth_ * 10) {
			//右方向に一定幅以上スクロールされた場合
			slideLimitFlg_ = SCROLL_LEFT;
		} else {
			slideLimitFlg_ = SCROLL_NONE;
		}

		return false;
	}

	public boolean onDown(MotionEvent event) {
		return false;
	}

	public void onShowPress(MotionEvent event) {

	}

	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	public void onLongPress(MotionEvent event) {

	}

	/**
	 * ボタンに対するイベントを取得する。
	 *
	 * @param id リソースID
	 * @return OnClickListener ボタンイベント
	 * @exception なし
	 */
	private View.OnClickListener getOnClickListener(int id) {

		View.OnClickListener result = null;
		switch (id) {
		case R.id.whatsonnow:
			result = getWhatsNowOnListener();
			break;
		case R.id.programoverview:
			result = getProgramOverViewListener();
			break;
		case R.id.floormap:
			result = getFloorMapListener();
			break;
		case R.id.messages:
			result = getMessagesListener();
			break;
		case R.id.information:
			result = getInformationListener();
			break;
		case R.id.search:
			result = getSearchListener();
			break;
		case R.id.exhibitors:
			result = getExhibitorsListener();
			break;
		case R.id.program:
			result = getProgramListener();
			break;
		case R.id.speakers:
			result = getSpeakersListener();
			break;
		case R.id.schedule:
			result = getScheduleListener();
			break;
		case R.id.bookmark:
			result = getBookmarkListener();
			break;
		case R.id.note:
			result = getNoteListener();
			break;
		case R.id.aroundme:
			if (isExecutableBeacon()) {
				result = getAroundmeListener();
			} else {
				result = getTwitterListener();	//ビーコン処理を使わないので次へ
			}
			break;
		case R.id.twitter:
			if (isExecutableBeacon()) {
				result = getTwitterListener();
			} else {
				result = getAreaGuideListener();	//ビーコン処理を使わないので次へ
			}
			break;
		case R.id.areaGuide:
			if (isExecutableBeacon()) {
				result = getAreaGuideListener();
			} else {
				result = getSyncListener();	//ビーコン処理を使わないので次へ
			}
			break;
		case R.id.sync:
			if (isExecutableBeacon()) {
				result = getSyncListener();
			} else {
				result = getHelpListener();	//ビーコン処理を使わないので次へ
			}
			break;
		case R.id.help:
			result = getHelpListener();
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * What’s on Nowアイコンを押下した際の処理を返す。
	 *
	 * @return OnClickListener イベント処理
	 * @exception なし
	 */
	private View.OnClickListener getWhatsNowOnListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this, KaisaiSessionListActivity.class);
				startActivity(intent);
			}
		};
	}

	/**
	 * Programme Overviewアイコンを押下した際の処理を返す。
	 *
	 * @return OnClickListener イベント処理
	 * @exception なし
	 */
	private View.OnClickListener getProgramOverViewListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				TabHost tabHost = getTabHost();
				tabHost.setCurrentTab(2);
				tabHost.getTabWidget().setVisibility(View.VISIBLE);
			}
		};
	}

	/**
	 * Floor Mapアイコンを押下した際の処理を返す。
	 *
	 * @return OnClickListener イベント処理
	 * @exception なし
	 */
	private View.OnClickListener getFloorMapListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {

				Context context = getApplicationContext();
				File file = new File(MyResources.getImgPath(context), ResourceConverter.convertFile("place_all_ja.png"));
				// 全体図の画像が存在しない場合は、事前準備画像を表示する
				if (file.exists()) {
					Intent intent = new Intent(HomeActivity.this, KaijoListActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(HomeActivity.this, KaijoKaisaiSessionImageActivity.class);
					intent.putExtra("zumenId", 1);
					startActivity(intent);

				}
			}
		};
	}

	/**
	 * Messagesアイコンを押下した際の処理を返す。
	 *
	 * @return OnClickListener イベント処理
	 * @exception なし
	 */
	private View.OnClickListener getMessagesListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this, WhatsNewActivity.class);
				startActivity(intent);
			}
		};
	}
	
	/**
	 * Informationアイコンを押下した際の処理を返す。
	 *
	 * @return OnClickListener イベント処理
	 * @exception なし
	 */
	private View.OnClickListener getInformationListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this, MenuActivity.class);
				startActivity(intent);
			}
		};
	}
	
	/**
	 * Searchアイコンを押下した際の処理を返す。
	 *
	 * @return OnClickListener イベント処理
	 * @exception なし
	 */
	private View.OnClickListener getSearchListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				TabHost tabHost = getTabHost();
				tabHost.setCurrentTab(1);
				getTabHost().getTabWidget().setVisibility(View.VISIBLE);
			}
		};
	}

	/**
	 * Partnersアイコンを押下した際の処理を返す。
	 *
	 * @return OnClickListener イベント処理
	 * @exception なし
	 */
	private View.OnClickListener getPartnersListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this, TenjiListActivity.class);
				startActivity(intent);
			}
		};
	}
	
	/**
	 * Programアイコンを押下した際の処理を返す。
	 *
	 * @return OnClickListener イベント処理
	 * @exception なし
	 */
	private View.OnClickListener getProgramListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				
				Intent intent = new Intent(HomeActivity.this, SearchActivity.class);
				intent.putExtra("isProgram", Boolean.TRUE);
				startActivity(intent);
			}
		};
	}
	
	/**
	 * Speakersアイコンを押下した際の処理を返す。
	 *
	 * @return OnClickListener イベント処理
	 * @exception なし
	 */
	private View.OnClickListener getSpeakersListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				
				Intent intent = new Intent(HomeActivity.this, SearchActivity.class);
				intent.putExtra("isSpeakers", Boolean.TRUE);
				startActivity(intent);
			}
		};
	}

	
	/**
	 * Scheduleアイコンを押下した際の処理を返す。
	 *
	 * @return OnClickListener イベント処理
	 * @exception なし
	 */
	private View.OnClickListener getScheduleListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				TabHost tabHost = getTabHost();
				tabHost.setCurrentTab(3);
				getTabHost().getTabWidget().setVisibility(View.VISIBLE);
			}
		};
	}

	/**
	 * Posters&Videosアイコンを押下した際の処理を返す。
	 *
	 * @return OnClickListener イベント処理
	 * @exception なし
	 */
	private View.OnClickListener getPostervideoListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
			}
		};
	}

	/**
	 * Exhibitorsアイコンを押下した際の処理を返す。
	 *
	 * @return OnClickListener イベント処理
	 * @exception なし
	 */
	private View.OnClickListener getExhibitorsListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this, TenjiListActivity.class);
				startActivity(intent);
			}
		};
	}

	/**
	 * Bookmarkアイコンを押下した際の処理を返す。
	 *
	 * @return OnClickListener イベント処理
	 * @exception なし
	 */
	private View.OnClickListener getBookmarkListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				TabHost tabHost = getTabHost();
				tabHost.setCurrentTab(4);
				getTabHost().getTabWidget().setVisibility(View.VISIBLE);
			}
		};
	}

	/**
	 * Noteアイコンを押下した際の処理を返す。
	 *
	 * @return OnClickListener イベント処理
	 * @exception なし
	 */
	private View.OnClickListener getNoteListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this, MemoListActivity.class);
				startActivity(intent);
			}
		};
	}

	private View.OnClickListener getVenuesListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this, KaijoListActivity.class);
				startActivity(intent);
			}
		};
	}

	private View.OnClickListener getAreaGuideListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this, ShisetuActivity.class);
				startActivity(intent);
			}
		};
	}

	private View.OnClickListener getShuttleBusListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
			}
		};
	}

	private View.OnClickListener getLinkListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
			}
		};
	}

	private View.OnClickListener getFacebookListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
			}
		};
	}
	
	private View.OnClickListener getTwitterListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://feed.example/twitter/"));
				startActivity(intent);
			}
		};
	}
	
	private View.OnClickListener getSyncListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		};
	}
	
	private View.OnClickListener getHelpListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this, WebViewActivity.class);
				intent.putExtra("title", getResources().getString(ResourceConverter.convertId(R.string.ja_myScheduleInfo)));
				intent.putExtra("file", ResourceConverter.convertFile("myschedule_ja.html"));
				startActivity(intent);
			}
		};
	}

	private View.OnClickListener getAroundmeListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this, KaijoTenjiListBeaconActivity.class);
				startActivity(intent);
			}
		};
	}
	
	private boolean isExecutableBeacon() {
		boolean result = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

			PackageManager manager = getPackageManager();
			if (manager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				BluetoothAdapter_ = BluetoothAdapter.getDefaultAdapter();
				if (BluetoothAdapter_ != null) {
					BeaconLocationManager.Config.setLogEnabled(false); // ログを無効にする

					//リージョンでのレンジング及びリージョン監視ができるかチェック
					if(BeaconLocationManager.isRangingAvailable(HomeActivity.this) && BeaconLocationManager.isRegionMonitoringAvailable(HomeActivity.this)) {
						result = true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * 言語モードに応じて、有効なボタンのIdを返す。
	 *
	 * @param iconDtoList アイコンDtoリスト
	 * @return int 有効なIdリスト
	 * @exception なし
	 */
	private int[] getIds(List<IconDto> iconDtoList) {

		List<Integer> idList = new ArrayList<Integer>();
		int[] ids;

		ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());

		for (IconDto dto : iconDtoList) {

			 // 1:日本語
			 if (ResourceConverter.LANGUAGE_MODE == 1) {

				 if (dto.isEnableJa()) {
					 idList.add(dto.getId());
				 }

			} else {
				if (dto.isEnableEn()) {
				 	idList.add(dto.getId());
				}
			}
		}

		ids = new int[idList.size()];
		for (int i = 0; i < idList.size(); i++) {
			ids[i] = idList.get(i);
		}

		return ids;
	}


	/******************************************************************************
	 * private method
	 ******************************************************************************/

	/**
	 * 他アプリなどと連携を行う。
	 * <br />現在はWhat's On Newの未読更新を行う。
	 *
	 * @exception なし
	 */
	private void doCorrespondence() {
		new Thread(correspondenceThread).start();
	}

	//他アプリなどと連携するためにスレッドを開始する。
	private Runnable correspondenceThread = new Runnable() {
		public void run() {
			//GCMの実行(GCMに対応していない端末でも未読数は更新する)
			try {
				setGCM();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}

			MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
			SQLiteDatabase mDB = helper.getReadableDatabase();
			Cursor cursor = null;

			boolean isReadException = false;
			String exMessage = "";
			int notReadCount = 0;

			try {
				cursor = mDB.query("sys_settei", new String[] {"whatsnew_file_url"}, "pk_sys_settei=3", null, null, null, null);
				cursor.moveToNext();
				String fileUrl = cursor.getString(0);
				cursor.close();
				
				News news = new News(fileUrl);
				notReadCount = news.getNotRead(mDB);

			} catch (Exception ex) {
				isReadException = true;
				exMessage = ex.getMessage();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (mDB != null) {
					mDB.close();
				}
			}

			Message msg = new Message();
			Bundle data = new Bundle();
			data.putBoolean("isReadException", isReadException);
			data.putString("exMessage", exMessage);
			data.putInt("notReadCount", notReadCount);
			msg.setData(data);
			correspondenceHandler.sendMessage(msg);
		}
	};

	private Handler correspondenceHandler = new Handler() {
		public void handleMessage(Message msg) {

			boolean isReadException = msg.getData().getBoolean("isReadException");
			if (isReadException) {
				Common.showDialog(activity_, getString(ResourceConverter.convertId(R.string.ja_canNotGetNews)), msg.getData().getString("exMessage"));
			}

			int notReadCount = msg.getData().getInt("notReadCount");

			//未読件数をバッジに表示する。
			if (notReadCount > 0) {
				badge_.setText(String.valueOf(notReadCount));
				badge_.setBackgroundResource(ResourceConverter.convertId(R.drawable.badge_ifaux));

				//ビューの幅を変更する
				if (notReadCount < 10) {
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) Common.pixelToDip(40, HomeActivity.this), (int) Common.pixelToDip(40, HomeActivity.this));
					((ImageView)findViewById(R.id.badge)).setLayoutParams(layoutParams);
				} else {
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) Common.pixelToDip(50, HomeActivity.this), (int) Common.pixelToDip(40, HomeActivity.this));
					((ImageView)findViewById(R.id.badge)).setLayoutParams(layoutParams);
				}

				badge_.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				badge_.setSingleLine(true);
				badge_.show();

				badge_.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(HomeActivity.this, WhatsNewActivity.class);
						startActivity(intent);
					}
				});

			} else {
				badge_.hide();
			}
		}
	};

	/**
	 * ボタンの背景画像（ドロワブル）を変更します。
	 *
	 * @exception なし
	 */
	private void editDrawable(){

		LinearLayout home = (LinearLayout)findViewById(R.id.top);
		home.setBackgroundDrawable(getARGB8888Drawable(ResourceConverter.convertId(R.drawable.topimg_ja)));

		Button messages = (Button)findViewById(R.id.messages);
		messages.setBackgroundResource(ResourceConverter.convertId(R.drawable.top_icon_messages_button_ja));

		desableIds_ = getIds(TOP_ICON_ID_FOR_DRAW_LIST);
		int[] drawables = getIds(TOP_ICON_DRAWABLE_LIST);
		int[] touchDrawables = getIds(TOP_ICON_TOUCH_DRAWABLE_LIST);

		//イメージファイルの中でビーコン環境が合わない場合、非表示の画像ファイルを飛ばす
		//ビーコン対応イメージファイルの数がdrawableList、touchDrawableListの数と同じことが前提のロジック
		int drawpos = 0;
		for(int i = 0; i < desableIds_.length; i++) {
			if (desableIds_[i] == R.id.aroundme && !isExecutableBeacon()) {
				drawpos = drawpos + 1;
			}
			setButtonDrawable(desableIds_[i], ResourceConverter.convertId(drawables[drawpos]), ResourceConverter.convertId(touchDrawables[drawpos]));
			drawpos = drawpos + 1;
		}

		findViewById(R.id.changeLang).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.page)).setVisibility(View.VISIBLE);
		if(!isExecutableBeacon()){
			//iBeaconのない端末の場合はヘルプボタンを非表示
			((Button)findViewById(R.id.help)).setVisibility(View.INVISIBLE);
		}
	}


	/**
	 * アイコン画像の背景画像を登録する。
	 *
	 * @param id リソースID
	 * @param drawableId ドロワブルID
	 * @param touchDrawableId ドロワブルID（押下時）
	 * @exception なし
	 */
	private void setButtonDrawable(int id, final int drawableId, final int touchDrawableId) {

		//お知らせのDrawableは、他アプリと連動して更新するので対象外とする。
		if (id != R.id.messages) {

			final Button button = (Button) findViewById(id);
			final BitmapDrawable bDrawable = getToReduceDrawable(drawableId);
			button.setBackgroundDrawable(bDrawable);

			//キータッチ実装
			button.setHeight(bDrawable.getBitmap().getWidth());
			button.setOnTouchListener(new View.OnTouchListener(){
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()){
						case MotionEvent.ACTION_DOWN :
							((Button)v).setBackgroundDrawable(getToReduceDrawable(touchDrawableId));
							break;
						case MotionEvent.ACTION_UP   :
						case MotionEvent.ACTION_CANCEL :
							((Button)v).setBackgroundDrawable(getToReduceDrawable(drawableId));
							break;
					}
					return false;
				}
			});
		}
	}

	/**
	 * 画像を軽量化して返す（RGB565に変更）。
	 *
	 * @param aResID リソースID
	 * @return BitmapDrawable ドロワブル
	 * @exception なし
	 */
	private BitmapDrawable getToReduceDrawable(int aResID) {
		/** イメージサイズをへ変更する（生成するイメージは、そのままの設定を使う） */
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inScreenDensity = DisplayMetrics.DENSITY_LOW;

		// bitmapファクトリのdecodeResourceを使って、Bitmapの生成を行う。
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), aResID, options);

		return new BitmapDrawable(bitmap);
	}

	/**
	 * 画像をARGB8888に変更する。
	 *
	 * @param aResID リソースID
	 * @return BitmapDrawable ドロワブル
	 * @exception なし
	 */
	private BitmapDrawable getARGB8888Drawable(int aResID) {
		/** イメージサイズをへ変更する（生成するイメージは、そのままの設定を使う） */
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inScreenDensity = DisplayMetrics.DENSITY_LOW;

		// bitmapファクトリのdecodeResourceを使って、Bitmapの生成を行う。
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), aResID, options);

		return new BitmapDrawable(bitmap);
	}

	private TabHost getTabHost() {
		return ((TabActivity)this.getParent()).getTabHost();
	}

	// check: true=次のページへ、false=前のページへ
	private void setPage(boolean check) {
		if (check) {
			if (page_ < pageCount_) {
				page_++;
			}
		} else {
			if (page_ > 0) {
				page_--;
			}
		}

		ImageView pageIcon = (ImageView)findViewById(R.id.page);
		switch (page_) {
		case 0:
			pageIcon.setImageResource(ResourceConverter.convertId(R.drawable.pageicon_01));
			break;
		case 1:
			pageIcon.setImageResource(ResourceConverter.convertId(R.drawable.pageicon_02));
			break;
		default:
			pageIcon.setImageResource(ResourceConverter.convertId(R.drawable.pageicon_01));
			break;
		}
	}

	private void setViewSize() {
		displayWidth_ = Common.getDisplayWidth(this);
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(displayWidth_, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout layout = (LinearLayout)findViewById(R.id.llmain);
		pageCount_ = layout.getChildCount() - 1;
		for (int i = 0; i <= pageCount_; i++) {
			layout.getChildAt(i).setLayoutParams(layoutParam);
			displayHeight_ = layout.getChildAt(i).getHeight();
		}
	}

	private void getBanner() {
		//バナー一覧をクリアする
		banners_.clear();

		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();
		Cursor cursor = null;

		try {
			cursor = mDB.query("trn_banner", new String[] {"pk_trn_banner", "image_file", "url", "duration"}, null, null, null, null, "pk_trn_banner asc");

			while (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				String fileName = cursor.getString(1);
				String url = cursor.getString(2);
				long duration = cursor.getLong(3);
				Banner banner = new Banner(id, fileName, url, duration);
				banners_.add(banner);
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

	private void startBanner() {
		//バナー画像を読込
		//バナーを一旦消す
		removeBanner();

		final Banner banner = banners_.get(lastShownBannerPosition_);

		File imgFile = new File(MyResources.getImgPath(HomeActivity.this), banner.getFileName());
		final String bannerFilePath = imgFile.getPath();

		Bitmap orgBitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inScreenDensity = DisplayMetrics.DENSITY_LOW;

		try {
			orgBitmap = BitmapFactory.decodeFile(bannerFilePath, options);
		} catch(OutOfMemoryError e) {
			System.gc();
			orgBitmap = BitmapFactory.decodeFile(bannerFilePath, options);
		}

		//横幅を画面幅から10ピクセル引いたものとする
		int imageWidth = (int) Common.pixelToDip(Common.getDisplayWidth(this) - 10, this);
		//縮尺を計算
		Bitmap bannerBitmap = null;
		try {
			bannerBitmap = Bitmap.createScaledBitmap(orgBitmap, imageWidth, getAdjustHeight(bannerFilePath, imageWidth), true);
		} catch(OutOfMemoryError e) {
			System.gc();
			bannerBitmap = Bitmap.createScaledBitmap(orgBitmap, imageWidth, getAdjustHeight(bannerFilePath, imageWidth), true);
		}

		orgBitmap.recycle();

		//バナーのアニメーション
		AnimationSet set = new AnimationSet(true);

		ImageView bannerView = new ImageView(this);
		bannerView.setImageBitmap(bannerBitmap);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		bannerView.setLayoutParams(params);
		bannerView.setAdjustViewBounds(true);

		bannerView.startAnimation(set);
		bannerView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (banner.getUrl() != null && !"".equals(banner.getUrl().trim())) {
					//URLの指定がある場合はアクセスする。
					Uri uri = Uri.parse(banner.getUrl());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			}
		});

		((LinearLayout)findViewById(R.id.banner)).addView(bannerView);
		//当該バナーの時間後、次のバナーを呼ぶ
		bannerTimer_ = new Timer(true);
		bannerTimer_.schedule(new TimerTask() {
			public void run() {
				bannerHandler_.post(new Runnable() {
					public void run() {
						if (lastShownBannerPosition_ >= banners_.size()) {
							lastShownBannerPosition_ =  0;
						}
						startBanner();
						lastShownBannerPosition_++;
					}
				});
			}
		}, banner.getDuration() * 1000);	//秒→ミリ秒
	}

	/**
	 * 補正後の高さを取得する（同縮尺で）。
	 *
	 * @param bannerFilePath バナーのファイルパス
	 * @param imageWidth 横幅
	 * @return adjustHeight 調整後の高さ
	 */
	private int getAdjustHeight(final String bannerFilePath, int imageWidth) {
		int adjustHeight = 0;

		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(bannerFilePath, options);

	    float rate = (float)options.outHeight / (float)options.outWidth;

	    adjustHeight = (int)(imageWidth * rate);

	    return adjustHeight;
	}

	/**
	 * バナーの表示を消す。
	 */
	private void removeBanner() {
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.banner);
		if (linearLayout.getChildCount() > 0) {
			((ImageView)linearLayout.getChildAt(0)).setImageBitmap(null);
			linearLayout.removeAllViews();
			System.gc();
		}
	}

	/**
	 * バナーを表示する情報をセットする。
	 */
	private class Banner {
		private int id;
		private String fileName;
		private String url;
		private long duration;

		public Banner(int id, String fileName, String url, long duration) {
			this.id = id;
			this.fileName = fileName;
			this.url = url;
			this.duration = duration;
		}

		public int getId() {
			return id;
		}

		public String getFileName() {
			return fileName;
		}

		public String getUrl() {
			return url;
		}

		public long getDuration() {
			return duration;
		}
	}


	private void setGCM() {
		if(!IS_GCM){
			return;
		}
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		String regId = GCMRegistrar.getRegistrationId(this);
		if (regId == null || "".equals(regId)) {
			GCMRegistrar.register(this, getString(ResourceConverter.convertId(R.string.ja_gcmSenderId)));
			regId = GCMRegistrar.getRegistrationId(this);
		}
		// The registration may still be under way: the id is sent on a later resume.
		if (regId != null && !"".equals(regId)) {
			sendDeviceId(getApplicationContext(), regId);
		}
	}

	public static void sendDeviceId(Context context, String registrationId) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost post = new HttpPost(getGcmServerUrl(context));

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("os", "android"));
		params.add(new BasicNameValuePair("device_id", registrationId));

		// POSTパラメータセット
		try {
			post.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			httpClient.execute(post);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String getGcmServerUrl(Context context) {
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
		SQLiteDatabase mDB = helper.getReadableDatabase();
		Cursor cursor = null;
		String url = "";

		try {
			cursor = mDB.query("sys_settei", new String[] {"device_registration_url"}, "pk_sys_settei = ?", new String[]{"3"}, null, null, null);
			if (cursor.moveToNext()) {
				return cursor.getString(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (mDB != null) {
				mDB.close();
			}
		}

		return url;
	}

}

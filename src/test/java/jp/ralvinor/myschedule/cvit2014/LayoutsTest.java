/*
 * Checks that every layout inflates and that each view id listed for it exists with the expected
 * type, looked up by reflection over R.layout, R.id and android.R.id. LAYOUTS lists, per layout,
 * the ids and the simple class names to find, and classOf turns each name into a class. ROOT_TYPES
 * separately checks the class of some layouts' root views. All layouts inflate in one
 * FragmentActivity, which is replaced before any layout holding the map fragment. A failing
 * assertion names the layout and the id, so the table entry to change is easy to find.
 */
package jp.ralvinor.myschedule.cvit2014;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every first-commit layout inflates and holds each id its code looks up, as the type it casts to. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {


	/**
	 * Each entry is a layout name followed by space-separated id:Type pairs. For example, "splash
	 * splashImg:ImageView" needs R.id.splashImg in R.layout.splash to be an ImageView. An id
	 * starting with android. is looked up in android.R.id, and each type is a simple class name
	 * that classOf resolves. An entry with the name alone, such as nitteihyo_filter, only has to
	 * inflate. Names must match the generated R fields exactly, since a missing one throws
	 * NoSuchFieldException and fails the test.
	 */
	private static final String[] LAYOUTS = {
		"splash splashImg:ImageView",
		"homeview_ja top:LinearLayout hsvmain:HorizontalScrollView llmain:LinearLayout badge:ImageView page:ImageView banner:LinearLayout"
			+ " changeLang:Button whatsonnow:Button programoverview:Button floormap:Button messages:Button information:Button"
			+ " search:Button exhibitors:Button program:Button speakers:Button schedule:Button bookmark:Button note:Button"
			+ " aroundme:Button twitter:Button areaGuide:Button sync:Button help:Button",
		"homeview_en top:LinearLayout hsvmain:HorizontalScrollView llmain:LinearLayout badge:ImageView messages:Button help:Button",
		"session_list_view android.list:ListView android.empty:TextView",
		"list_item_icon_text text:TextView icon:ImageView",
		"whats_new TextView01:TextView LinearLayout02:LinearLayout reload:ImageView home:ImageView",
		"no_news whatsnewTitle:TextView noNews:TextView reload:ImageView home:ImageView",
		"setting RegisterCalendar:ToggleButton updateData:Button SetLoginId:Button SyncBookmark:Button SelectCalendar:Spinner"
			+ " textUpdateData:TextView textExportBookmarkToCalendar:TextView textExportBookmarkToCalendarComment:TextView"
			+ " textSelectCalendar:TextView textExportBookmarkToCalendarComment2:TextView textSyncWebSetting:TextView textSyncWebComment:TextView",
		"session_list_row TextViewKeisiki:TextView TextViewSessionName:TextView TextViewKaijo:TextView TextViewNitiji:TextView"
			+ " TextViewSikai:TextView TextViewShozoku:TextView shozoku:LinearLayout ImageViewBookmarkIcon:ImageView"
			+ " ImageViewSessionIcon:ImageView ImageViewKaijoIcon:ImageView ImageViewNitijiIcon:ImageView ImageViewSikaiIcon:ImageView"
			+ " ImageViewShozokuIcon:ImageView",
		"kaisai_session_list_view android.list:ListView android.empty:TextView",
		"kaisai_session_list_row dateLayout:LinearLayout date:TextView sessionLayout:LinearLayout sessionIcon:ImageView time:TextView"
			+ " session:TextView bookmark:ImageView",
		"session_info TextView01:TextView LinearLayout02:LinearLayout map:ImageView small:ImageView large:ImageView home:ImageView"
			+ " evaluate:ImageView memo:ImageView bookmark:ImageView",
		"nitteihyo horizontalScrollView:HorizontalScrollView scrollView:ScrollView relativeLayoutBody:RelativeLayout"
			+ " relativeLayoutTop:RelativeLayout relativeLayoutSide:RelativeLayout gakkaiScroll:CustomScrollView gakkaiContent:LinearLayout"
			+ " filter:ImageView relativeLayout01:RelativeLayout sessionlist:ListView noSesseionList:TextView switchBtn:ImageView"
			+ " TextView01:TextView nitteis:LinearLayout scene_scroller:View",
		"nitteihyo_filter_category_layout filerCategoryDialog:ViewGroup filterCategoryTitle:TextView filterCategoryList:LinearLayout"
			+ " filterClear:TextView filterSelect:Button",
		"nitteihyo_filter_layout filerDialog:ViewGroup filterTitle:TextView filterClear:TextView filterSelect:Button filterList:LinearLayout",
		"nitteihyo_filter_category textCategory:TextView imageCategory:ImageView",
		"nitteihyo_filter",
		"nittei_session_list_row nowOnGoing:LinearLayout nowOn:ImageView nowOnBookmarkIcon:ImageView ImageViewBookmarkIcon:ImageView"
			+ " TextViewSessionName:TextView TextViewKaijo:TextView TextViewNitiji:TextView ImageViewSessionIcon:ImageView"
			+ " ImageViewKaijoIcon:ImageView ImageViewNitijiIcon:ImageView",
		"bookmark_holder_view headerTitle:TextView small:ImageView large:ImageView bookmarkScroll:ScrollView bookmarkContent:LinearLayout"
			+ " noData:TextView",
		"bookmark_holder_group bookmarkGroup:LinearLayout bookmarkHeader:LinearLayout bookmarkArrow:ImageView bookmarkTitle:TextView",
		"bookmark_holder_sep groupName:TextView",
		"bookmark_holder_row table:TableLayout content:TextView title:TextView kaijo:TextView icon:ImageView nowOn:ImageView bookmark:ImageView",
		"shoroku TextView01:TextView map:ImageView small:ImageView large:ImageView home:ImageView evaluate:ImageView memo:ImageView"
			+ " bookmark:ImageView shorokuPager:ViewPager",
		"shoroku_page shorokuPage:LinearLayout",
		"endai_list_view android.list:ListView android.empty:TextView resultCount:TextView",
		"endai_list_row LinearLayoutEndaiListRow:LinearLayout",
		"bunya_list_view TextTitle:TextView small:ImageView large:ImageView bookmark:ImageView bunyaScroll:View bunyaContent:LinearLayout",
		"bunya_list_group bunyaGroup:LinearLayout bunyaHeader:LinearLayout bunyaArrow:ImageView bunyaTitle:TextView",
		"bunya_list_row table:TableLayout name:TextView chosha:TextView shozoku:LinearLayout timeAndKaijo:TextView arrow:ImageView",
		"shozoku_view android.list:ListView textSyozokuTitle:TextView small:ImageView large:ImageView bookmark:ImageView",
		"zacho_enja_view android.list:ListView textZatyoAndEnjaTitle:TextView home:ImageView small:ImageView large:ImageView bookmark:ImageView"
			+ " memo:ImageView",
		"zacho_enja_list_row nameLayout:LinearLayout nameIcon:ImageView name:TextView postLayout:LinearLayout post:TextView"
			+ " dateLayout:LinearLayout date:TextView table:TableLayout icon:ImageView nowOn:ImageView title:TextView"
			+ " timeAndKaijo:TextView arrow:ImageView",
		"need_internet TextView01:TextView",
		"kaijo_listview textKaijoList:TextView selectKaijo:ImageView kaijo_map:LinearLayout list_view:ListView",
		"spinner_dropdown_item",
		"kaijo_session_image_view textFloorList:TextView moveButtons:LinearLayout selectKaijo:ImageView prepage:ImageView"
			+ " nextpage:ImageView headerTitle:FrameLayout LinearLayout02:LinearLayout",
		"error_message TextView01:TextView",
		"no_map TextView01:TextView",
		"kaijo_session_list_view android.list:ListView home:ImageView map:ImageView nowOnBtn:Button pastBtn:Button TextTitle:TextView",
		"kaijo_session_list_row groupLayout:LinearLayout group:TextView dateLayout:LinearLayout date:TextView sessionLayout:LinearLayout"
			+ " sessionIcon:ImageView time:TextView session:TextView bookmark:ImageView nowOnGoing:LinearLayout nowOn:ImageView"
			+ " nowOnBookmarkIcon:ImageView message:TextView",
		"tenji_hall textTenjiHall:TextView home:ImageView goList:ImageView LinearLayout02:LinearLayout",
		"tenji TextView01:TextView prepage:ImageView nextpage:ImageView bookmark:ImageView memo:ImageView small:ImageView large:ImageView"
			+ " home:ImageView LinearLayout02:LinearLayout",
		"tenji_list_view android.list:ListView title:TextView keyword:EditText cancel:Button selector:LinearLayout exhibitorBtn:Button"
			+ " boothBtn:Button kigyoBtn:Button categoryBtn:Button home:ImageView mapBtn:ImageView bookmarkBtn:ImageView noData:TextView",
		"tenji_list_row sepalator:LinearLayout sepalatorString:TextView table:TableLayout logo:ImageView name:TextView booth:TextView"
			+ " bookmark:ImageView arrow:ImageView",
		"tenji_category android.list:ListView android.empty:TextView TextView01:TextView bookmarkBtn:ImageView",
		"tenji_category_row",
		"shisetu_list_view noData:TextView list:ListView goTop:ImageView title:TextView bookmarkBtn:ImageView goMap:ImageView"
			+ " shosaiCategory:Button footer:LinearLayout",
		"shisetu_bookmark_view shisetuDetail:View bookmark:ImageView detail:ImageView map:ImageView title:TextView textAddress:TextView"
			+ " textTel:TextView textTelInfo:TextView image:ImageView textDistance:TextView",
		"shuhen_map_view shisetuDetail:View title:TextView goTop:ImageView goList:ImageView genzaichi:Button kaijo:Button"
			+ " bookmark:ImageView detail:ImageView map:ImageView textAddress:TextView textTel:TextView textTelInfo:TextView"
			+ " textDistance:TextView image:ImageView",
	};

	/**
	 * Pairs of a layout name and the fully qualified class the inflated root itself must be an
	 * instance of. These are checked on the root view rather than on a child found by id.
	 */
	private static final String[] ROOT_TYPES = {
		"nitteihyo_filter android.widget.CheckedTextView", "spinner_dropdown_item android.widget.TextView",
		"tenji_category_row android.widget.LinearLayout", "bookmark_holder_group android.widget.LinearLayout",
		"bunya_list_group android.widget.LinearLayout"};

	@Test
	public void everyLayoutHoldsTheViewsItsCodeCasts() throws Exception {
		// One activity serves every layout until a spec naming the map fragment forces a new one.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		for (String spec : LAYOUTS) {
			String[] parts = spec.split(" ");
			// Only shisetu_bookmark_view and shuhen_map_view list shisetuDetail, so each of those
			// two gets an activity of its own.
			if (spec.contains("shisetuDetail")) {
				// a map fragment's id is taken once per activity
				activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
			}
			// getInt(null) reads the static field of the generated R.layout class, giving the
			// resource id.
			int layout = R.layout.class.getField(parts[0]).getInt(null);
			// A null parent gives each layout a free-standing root, so no view group's layout
			// rules take part in the check.
			View root = activity.getLayoutInflater().inflate(layout, null);
			for (int i = 1; i < parts.length; i++) {
				String[] idType = parts[i].split(":");
				// "android." is eight characters long, so substring(8) turns android.list into
				// list and reads android.R.id.list; other ids come from the app's R.id.
				int id = idType[0].startsWith("android.") ? android.R.id.class.getField(idType[0].substring(8)).getInt(null)
						: R.id.class.getField(idType[0]).getInt(null);
				View view = root.findViewById(id);
				// findViewById searches the whole inflated tree, so the id may sit at any depth,
				// including on the root.
				assertNotNull(parts[0] + " " + idType[0], view);
				// isInstance accepts subclasses, so a pair fixes only the least type needed; an id
				// typed View passes for any view.
				assertTrue(parts[0] + " " + parts[i], classOf(idType[1]).isInstance(view));
			}
		}
		for (String spec : ROOT_TYPES) {
			String[] parts = spec.split(" ");
			// Uses whichever activity the first loop ended with, since these roots are only
			// checked for their class.
			View root = activity.getLayoutInflater().inflate(R.layout.class.getField(parts[0]).getInt(null), null);
			// Class.forName takes the full name here, unlike the simple names in the pairs above.
			assertTrue(spec, Class.forName(parts[1]).isInstance(root));
		}
	}

	private static Class<?> classOf(String name) throws ClassNotFoundException {
		// Prefixes are tried in order and the first class found wins. View misses android.widget
		// and resolves to android.view.View, ViewPager resolves to the support library's class,
		// and a name in none of the first three packages falls back to the app's own package.
		for (String prefix : new String[]{"android.widget.", "android.view.", "android.support.v4.view.", "jp.ralvinor.myschedule.cvit2014."}) {
			try {
				return Class.forName(prefix + name);
			} catch (ClassNotFoundException e) {
				// next package
			}
		}
		// Reached only when no prefix yields a class, so a misspelt type name fails the test here
		// instead of passing.
		throw new ClassNotFoundException(name);
	}
}

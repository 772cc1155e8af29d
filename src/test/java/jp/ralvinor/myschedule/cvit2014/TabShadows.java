/*
 * Shadows that let tab screens run under Robolectric. The shadows with empty bodies add no
 * methods. Manager replaces LocalActivityManager: it keeps one ActivityController per tab ID and
 * tracks which tab is current and whether it is resumed. startActivity creates a tab's activity on
 * first use and returns its window, and switching tabs pauses the old tab before resuming the new
 * one. Only pause and resume reach the tab activities.
 */
package jp.ralvinor.myschedule.cvit2014;

import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The device's part of tabs, which Robolectric does not play: the tab classes run as they are,
 * and the LocalActivityManager builds each tab's activity with the TabActivity as its parent.
 */
public class TabShadows {

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}

	@Implements(LocalActivityManager.class)
	public static class Manager {
		/**
		 * Set by the constructor shadow and handed to every tab activity as its parent.
		 */
		private Activity parent_;
		private final Map<String, ActivityController<? extends Activity>> activities_ = new HashMap<String, ActivityController<? extends Activity>>();
		/**
		 * currentId_ stays null until the first startActivity. resumed_ records whether that tab
		 * is resumed, so pause and resume are never sent twice in a row.
		 */
		private String currentId_;
		private boolean resumed_;

		@Implementation
		protected void __constructor__(Activity parent, boolean singleMode) {
			parent_ = parent;
		}

		@Implementation
		@SuppressWarnings("unchecked")
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			// Starting the tab that is already current leaves it running; any other ID pauses the
			// current tab first.
			if (currentId_ != null && !currentId_.equals(id)) {
				dispatchPause(false);
			}
			ActivityController<? extends Activity> controller = activities_.get(id);
			// On first use the class is taken from the intent's component, so an intent without
			// one throws here. Later starts of a known ID reuse this controller and ignore their
			// intent.
			if (controller == null) {
				controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
				shadowOf(controller.get()).setParent(parent_);
				activities_.put(id, controller);
				// not made visible in a window of its own: the tab host shows its decor view
				controller.create().start().postCreate(null).resume();
			} else if (!resumed_) {
				// A known tab that is paused is resumed; one that is already resumed is left
				// alone.
				controller.resume();
			}
			currentId_ = id;
			resumed_ = true;
			return controller.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			// Null until a tab has been started.
			return currentId_ == null ? null : activities_.get(currentId_).get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return activities_.containsKey(id) ? activities_.get(id).get() : null;
		}

		@Implementation
		protected String getCurrentId() {
			return currentId_;
		}

		@Implementation
		protected void dispatchResume() {
			if (currentId_ != null && !resumed_) {
				activities_.get(currentId_).resume();
				resumed_ = true;
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			// When finishing is true the tab is still only paused, never finished.
			if (currentId_ != null && resumed_) {
				activities_.get(currentId_).pause();
				resumed_ = false;
			}
		}

		/**
		 * Create, stop, destroy and state saving are not passed on: tab activities never see
		 * onStop or onDestroy, and null means there is no saved state.
		 */
		@Implementation
		protected void dispatchCreate(android.os.Bundle state) {
		}

		@Implementation
		protected void dispatchStop() {
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
		}

		@Implementation
		protected android.os.Bundle saveInstanceState() {
			return null;
		}
	}
}

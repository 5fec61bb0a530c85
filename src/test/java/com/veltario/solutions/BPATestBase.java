package com.veltario.solutions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.view.View;
import android.widget.TextView;

import com.veltario.solutions.com.SoapHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltario.solutions.ihm.HomeActivity;
import com.veltario.solutions.ihm.ListItems;
import com.veltario.solutions.ihm.Login;
import com.veltario.solutions.ihm.R;
import com.veltario.solutions.ihm.SharepointSite;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.com.SyncManager;
import com.veltario.solutions.utils.BPAManager;
import com.veltario.solutions.utils.BPAPrefsManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandIns;

/**
 * Runs the app under Robolectric against the stand-in servers of stubs/servers, started on free
 * localhost ports; the app's service addresses are pointed at them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BPATestBase {

	protected static StandIns servers;

	/** The app's singletons outlive a test in Robolectric's class loader: each test starts clean. */
	private static final String[] SINGLETONS = { "utils.BPAPrefsManager", "utils.BPAManager",
			"utils.InternetAvailability", "com.SyncManager", "dao.ListsProviderManager",
			"dao.FieldsProviderManager", "dao.SiteProviderManager", "dao.ChoicesProviderManager",
			"dao.ListItemsProviderManager" };

	@BeforeClass
	public static void startServers() throws Exception {
		servers = StandIns.startAll();
	}

	@AfterClass
	public static void stopServers() {
		servers.stop();
	}

	@Before
	public void resetApp() throws Exception {
		if (getStatic(SyncManager.class) != null)
			((SyncManager) getStatic(SyncManager.class)).stopSyncTimer();
		for (String name : SINGLETONS) {
			for (Field f : Class.forName("com.veltario.solutions." + name).getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
						&& f.getType().getName().startsWith("com.veltario")) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		BPAManager.isFirstRun = true;
		SoapHelper.shouldStop = false;
		SoapHelper.ignoreBack = false;
		BPAPrefsManager prefs = BPAPrefsManager.getInstance(RuntimeEnvironment.getApplication());
		prefs.setAuthUrl(servers.getAuthUrl());
		prefs.setConfigServiceUrl(servers.getConfigUrl());
	}

	private static Object getStatic(Class<?> c) throws Exception {
		for (Field f : c.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
				f.setAccessible(true);
				return f.get(null);
			}
		}
		return null;
	}

	protected static BPAPrefsManager prefs() {
		return BPAPrefsManager.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Lets the main looper and the app's background tasks run until the condition holds. */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		if (intent == null)
			intent = new Intent();
		intent.setClass(RuntimeEnvironment.getApplication(), cls);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits for the activity to start another one, checks its class and starts it. */
	protected static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent next = nextStarted(from);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return start(cls, next);
	}

	protected static Intent nextStarted(Activity from) {
		final Intent[] next = new Intent[1];
		waitUntil("an activity started by " + from.getClass().getSimpleName(),
				() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The message of the dialog that is showing now. */
	protected static String dialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", d);
		TextView message = (TextView) d.findViewById(android.R.id.message);
		return message.getText().toString();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Signs in as the stand-in's user john (remembered) and waits for Home to show its sites. */
	protected static HomeActivity signIn() {
		Login login = start(Login.class, null);
		((EditText) login.findViewById(R.id.usernameEt)).setText("john@demo.local");
		((EditText) login.findViewById(R.id.passwordEt)).setText("demo123");
		((CheckBox) login.findViewById(R.id.rememberCheck)).setChecked(true);
		click(login, R.id.connect_btn);
		HomeActivity home = follow(login, HomeActivity.class);
		waitUntil("the sites", () -> home.findViewById(R.id.loader_container).getVisibility() == View.GONE);
		return home;
	}

	/** A pull down on a pull-to-refresh list, as a finger does it. */
	protected static void pull(View list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 40, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 300, 0));
	}

	/** Taps a child row of the screen's expandable list (android.R.id.list). */
	protected static void clickChild(Activity a, int group, int child) {
		ExpandableListView l = (ExpandableListView) a.findViewById(android.R.id.list);
		l.expandGroup(group);
		l.performItemClick(null, l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	/** The titles of a group's children in the screen's expandable list. */
	protected static List<String> children(Activity a, int group) {
		List<String> titles = new ArrayList<>();
		ExpandableListAdapter adapter = ((ExpandableListView) a.findViewById(android.R.id.list)).getExpandableListAdapter();
		for (int i = 0; adapter != null && group < adapter.getGroupCount() && i < adapter.getChildrenCount(group); i++)
			titles.add(((IBPAItem) adapter.getChild(group, i)).getTitle());
		return titles;
	}

	/** From Home, opens the site at that index of the sites group and waits for its lists. */
	protected static SharepointSite openSite(HomeActivity home, int index) {
		clickChild(home, 1, index);
		SharepointSite site = follow(home, SharepointSite.class);
		waitUntil("the lists", () -> site.findViewById(R.id.loader_container).getVisibility() == View.GONE);
		return site;
	}

	/** The item rows of a list screen (the first row is the list's header). */
	protected static ListView itemRows(ListItems items) {
		return ((PullToRefreshListView) items.findViewById(R.id.listAccounts)).getRefreshableView();
	}

	/** Drags a row of a drag-sort list onto another: press, hold past the long-press timeout, move, release. */
	protected static void drag(ListView l, int from, int to) {
		View a = l.getChildAt(from - l.getFirstVisiblePosition()), b = l.getChildAt(to - l.getFirstVisiblePosition());
		float x = a.getWidth() / 2f, ya = (a.getTop() + a.getBottom()) / 2f, yb = (b.getTop() + b.getBottom()) / 2f;
		long t = SystemClock.uptimeMillis();
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, ya, 0));
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		t = SystemClock.uptimeMillis();
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, yb, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, yb, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull(v);
		v.performClick();
	}
}

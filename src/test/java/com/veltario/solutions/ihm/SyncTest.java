package com.veltario.solutions.ihm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.veltario.solutions.BPATestBase;
import com.veltario.solutions.com.SyncManager;
import com.veltario.solutions.dao.ListItemsProviderManager;
import com.veltario.solutions.dao.ListsProviderManager;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.ListObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

public class SyncTest extends BPATestBase {

	static final String PROJECTS = "{A1000000-0000-4000-8000-000000000002}";

	/** Long-presses the site's list row, taps Synchronization in its menu and waits for the settings. */
	static SettingsSynchroActivity openSyncSettings(SharepointSite site, int list) {
		SiteTest.longPressChild(site, 0, list, R.id.item2);
		SettingsSynchroActivity s = follow(site, SettingsSynchroActivity.class);
		waitUntil("the sync settings", () -> s.findViewById(R.id.loader_container).getVisibility() == View.GONE);
		return s;
	}

	/** Turns sync on for the list in the background mode, with its default view, 3 items a page, any network. */
	static void turnSyncOn(SharepointSite site, int list) {
		SettingsSynchroActivity s = openSyncSettings(site, list);
		s.findViewById(R.id.sychronisation).performClick();
		s.findViewById(R.id.syncMode).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		((EditText) s.findViewById(R.id.nbr_items)).setText("3");
		((ToggleButton) s.findViewById(R.id.wifi_only)).setChecked(false);
		click(s, R.id.addAccount);
		assertTrue(s.isFinishing());
		new Instrumentation().callActivityOnResume(site); // back on the site screen
		waitUntil("the site's lists", () -> children(site, 0).size() == 6);
	}

	/** Runs once, on a thread of its own, what the sync timer runs at each period; waits for the runs it started
	 *  and tells whether the timer was scheduled again. */
	static boolean runSync() throws Exception {
		SyncManager sm = runTimer();
		waitUntil("the sync", () -> !sm.isSyncRunning());
		boolean again = syncTask(sm) != null;
		sm.stopSyncTimer();
		// the open screen reloads its lists when the sync finishes
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitUntil("the screen's reload", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		return again;
	}

	/** Runs once, on a thread of its own, what the sync timer runs at each period: it starts the syncs. */
	static SyncManager runTimer() throws Exception {
		SyncManager sm = SyncManager.getInstance(RuntimeEnvironment.getApplication());
		sm.stopSyncTimer();
		sm.startSyncTimer();
		TimerTask task = syncTask(sm);
		sm.stopSyncTimer();
		Thread timer = new Thread(task);
		timer.start();
		timer.join();
		return sm;
	}

	/** The sync timer's scheduled task, null when the timer is stopped. */
	static TimerTask syncTask(SyncManager sm) throws Exception {
		Field f = SyncManager.class.getDeclaredField("syncTask");
		f.setAccessible(true);
		return (TimerTask) f.get(sm);
	}

	/** A connectivity broadcast: Wi-Fi connected or not, and whether any network (Wi-Fi or mobile) is. */
	static void connectivity(boolean connected, boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		NetworkInfo w = network(ConnectivityManager.TYPE_WIFI, wifi);
		NetworkInfo m = network(ConnectivityManager.TYPE_MOBILE, connected && !wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, w);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, m);
		shadowOf(cm).setActiveNetworkInfo(!connected ? null : wifi ? w : m);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitUntil("the connectivity report", () -> true);
	}

	static NetworkInfo network(int type, boolean up) {
		return ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	static List<String> storedTitles(String listId) {
		ListItemsProviderManager pm = new ListItemsProviderManager(RuntimeEnvironment.getApplication());
		pm.setTableName(listId);
		List<String> titles = new ArrayList<>();
		for (IBPAItem item : pm.getItemsByList(listId, 0))
			titles.add(item.getTitle());
		return titles;
	}

	static ListObject stored(String listId) {
		ListObject list = new ListObject();
		list.setID(listId);
		return new ListsProviderManager(RuntimeEnvironment.getApplication()).getListSynchroInfo(list);
	}

	@Test
	public void turnSyncOnForAListAndRunIt() throws Exception {
		SharepointSite site = openSite(signIn(), 0);
		SettingsSynchroActivity s = openSyncSettings(site, 1);
		assertFalse(((ToggleButton) s.findViewById(R.id.sychronisation)).isChecked());
		assertEquals(View.GONE, s.findViewById(R.id.wifiOnly).getVisibility());
		s.findViewById(R.id.sychronisation).performClick();
		assertEquals(View.VISIBLE, s.findViewById(R.id.wifiOnly).getVisibility());
		s.findViewById(R.id.syncMode).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals("All Items", text(s, R.id.viewTxt));
		// views: All Items off, Open Projects on
		s.findViewById(R.id.view).performClick();
		waitUntil("the views", () -> s.findViewById(android.R.id.list) != null
				&& ((ListView) s.findViewById(android.R.id.list)).getCount() == 2);
		ListView views = (ListView) s.findViewById(android.R.id.list);
		views.performItemClick(null, 0, 0);
		views.performItemClick(null, 1, 0);
		s.onBackPressed();
		waitUntil("the settings again", () -> s.findViewById(android.R.id.list) == null);
		assertEquals("Open Projects", text(s, R.id.viewTxt));
		((EditText) s.findViewById(R.id.nbr_items)).setText("3");
		((ToggleButton) s.findViewById(R.id.wifi_only)).setChecked(true);
		((ToggleButton) s.findViewById(R.id.offline_change)).setChecked(true);
		click(s, R.id.addAccount);
		assertTrue(s.isFinishing());

		// shown again
		SettingsSynchroActivity again = openSyncSettings(site, 1);
		assertTrue(((ToggleButton) again.findViewById(R.id.sychronisation)).isChecked());
		assertEquals("Background", text(again, R.id.syncModeTxt));
		assertEquals("Open Projects", text(again, R.id.viewTxt));
		assertEquals("3", text(again, R.id.nbr_items));
		assertTrue(((ToggleButton) again.findViewById(R.id.wifi_only)).isChecked());
		assertTrue(((ToggleButton) again.findViewById(R.id.offline_change)).isChecked());
		assertEquals(Set.of("Open Projects"), prefs().getSynchroViewsPref(PROJECTS));

		// saved with the item count emptied: the stored count stays
		((EditText) again.findViewById(R.id.nbr_items)).setText("");
		click(again, R.id.addAccount);
		assertTrue(again.isFinishing());
		assertEquals(3, stored(PROJECTS).getNbSyncItems());
		new Instrumentation().callActivityOnResume(site); // back on the site screen

		// Wi-Fi only and no Wi-Fi: no run
		connectivity(true, false);
		runSync();
		assertEquals(List.of(), storedTitles(PROJECTS));
		assertTrue(stored(PROJECTS).getLastSyncDate().isEmpty());
		waitUntil("the list marked for sync", () -> syncMark(site, 1) == R.drawable.sync_gray);

		// with Wi-Fi: the view's 4 items come in two pages of 3, and the site screen shows the sync done
		connectivity(true, true);
		runSync();
		assertEquals(Set.of("Website Redesign", "Data Migration", "Customer Portal", "Analytics Dashboard"),
				Set.copyOf(storedTitles(PROJECTS)));
		assertFalse(stored(PROJECTS).getLastSyncDate().isEmpty());
		waitUntil("the list marked synced", () -> syncMark(site, 1) == R.drawable.sync_green);
		assertEquals(View.GONE, site.findViewById(R.id.loader_container).getVisibility());
	}

	/** The sync mark of the list's row on the site screen, 0 when there is none. */
	static int syncMark(SharepointSite site, int list) {
		ExpandableListView l = (ExpandableListView) site.findViewById(android.R.id.list);
		ImageView mark = (ImageView) l.getExpandableListAdapter().getChildView(0, list, false, null, l).findViewById(R.id.img_sync);
		return mark.getVisibility() == View.VISIBLE ? shadowOf(mark.getDrawable()).getCreatedFromResId() : 0;
	}

	static final List<String> PROJECT_TITLES = List.of("Website Redesign", "Mobile App", "Data Migration", "Intranet Search",
			"Customer Portal", "Security Audit", "Analytics Dashboard", "Legacy Shutdown");

	static List<String> sorted(List<String> titles) {
		return titles.stream().sorted().toList();
	}

	@Test
	public void offlineTheListsAndTheSyncedItemsShowFromTheDatabase() throws Exception {
		HomeActivity home = signIn();
		SharepointSite site = openSite(home, 0);
		turnSyncOn(site, 1);
		prefs().setSynchroViewsPref(PROJECTS, Set.of("All Items", "Open Projects"));
		runSync();
		click(site, R.id.lamps);
		assertFalse(prefs().isOnline());
		ListObject projects = stored(PROJECTS);
		projects.setNumUpdated(2); // two items changed offline
		new ListsProviderManager(RuntimeEnvironment.getApplication()).setListOfflineChangesInfo(projects);
		int port = servers.sharePoint.getPort();
		servers.sharePoint.stop();
		try {
			SharepointSite offline = openSite(home, 0);
			waitUntil("the stored lists", () -> children(offline, 0).equals(List.of("Contacts", "Projects",
					"Project Tasks", "Activities", "Shared Documents", "Tickets")));
			// the pending count of Projects' row stays off other rows drawn again in its view
			ExpandableListView l = (ExpandableListView) offline.findViewById(android.R.id.list);
			ExpandableListAdapter a = l.getExpandableListAdapter();
			assertEquals("2", ((TextView) a.getChildView(0, 1, false, null, l).findViewById(R.id.countOffline)).getText().toString());
			for (int[] other : new int[][] { { 0, 0 }, { 1, 0 } }) { // Contacts, with no changes; the sub-site
				View row = a.getChildView(other[0], other[1], false, a.getChildView(0, 1, false, null, l), l);
				assertEquals(View.GONE, row.findViewById(R.id.countOffline).getVisibility());
			}
			clickChild(offline, 0, 1);
			ListItems items = follow(offline, ListItems.class);
			waitUntil("the items", () -> items.findViewById(R.id.loader_container).getVisibility() == View.GONE);
			assertEquals(sorted(PROJECT_TITLES), sorted(ListItemsTest.column(items, "Title")));
			// the other stored view, from its first page, and back
			ListItemsTest.chooseView(items, "Open Projects");
			assertEquals(List.of("Analytics Dashboard", "Customer Portal", "Data Migration", "Website Redesign"),
					sorted(ListItemsTest.column(items, "Title")));
			ListItemsTest.chooseView(items, "All Items");
			assertEquals(sorted(PROJECT_TITLES), sorted(ListItemsTest.column(items, "Title")));
		} finally {
			servers.sharePoint.start(port);
		}
	}

	@Test
	public void clearingTheListCacheRemovesItsStoredItems() throws Exception {
		SharepointSite site = openSite(signIn(), 0);
		turnSyncOn(site, 1);
		runSync();
		assertEquals(PROJECT_TITLES, storedTitles(PROJECTS));
		SettingsSynchroActivity s = openSyncSettings(site, 1);
		click(s, R.id.resetCache);
		assertEquals(s.getString(R.string.cache_request), dialogMessage());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("the answer", () -> !dialog.isShowing());
		assertEquals(List.of(), storedTitles(PROJECTS));
	}

	@Test
	public void theSyncTimerStartsAgainAfterARunOverMoreListsThanItTakes() throws Exception {
		SharepointSite site = openSite(signIn(), 0);
		turnSyncOn(site, 1);
		assertTrue(runSync());
		// 128 more lists synced within the hour
		ListsProviderManager pm = new ListsProviderManager(RuntimeEnvironment.getApplication());
		ListObject synced = pm.getListById(PROJECTS);
		for (int i = 0; i < 128; i++) {
			synced.setID(PROJECTS + i);
			pm.insertOrUpdateList(synced);
			pm.setListSynchroInfo(synced);
		}
		assertTrue(runSync());
	}

	@Test
	public void aPullOnTheSiteAsASyncEndsLeavesTheListNotSyncing() throws Exception {
		SharepointSite site = openSite(signIn(), 0);
		turnSyncOn(site, 1);
		// the timer's run, up to the end of the sync's work; its end on the main thread is still to come
		SyncManager sm = runTimer();
		ListsProviderManager pm = new ListsProviderManager(RuntimeEnvironment.getApplication());
		waitOffLooper("the sync", () -> pm.getListById(PROJECTS).isSyncInProgress());
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitOffLooper("the sync's work", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		// the user's pull on the site's lists stops the sync
		pull(site.findViewById(R.id.site_content_list));
		waitOffLooper("the stop", sm::isStopSync);
		waitUntil("the lists", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
				&& site.findViewById(R.id.loader_container).getVisibility() == View.GONE);
		assertFalse(pm.getListById(PROJECTS).isSyncInProgress());
		pull(site.findViewById(R.id.site_content_list));
		waitUntil("the lists again", () -> site.findViewById(R.id.loader_container).getVisibility() == View.GONE);
		assertEquals(R.drawable.sync_gray, syncMark(site, 1));
		sm.stopSyncTimer();
	}

	/** Waits for the app's background work without running what it posts to the main thread. */
	static void waitOffLooper(String what, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Thread.sleep(20))
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
	}

	@Test
	public void aConnectivityChangeReachesTheOpenScreen() {
		SharepointSite site = openSite(signIn(), 0);
		assertEquals(R.drawable.lamp_on, shadowOf(((ImageView) site.findViewById(R.id.lamps)).getDrawable()).getCreatedFromResId());
		connectivity(false, false);
		assertFalse(prefs().isOnline());
		assertEquals(R.drawable.lamp_off, shadowOf(((ImageView) site.findViewById(R.id.lamps)).getDrawable()).getCreatedFromResId());
		assertEquals(site.getString(R.string.no_internet), dialogMessage());
	}
}

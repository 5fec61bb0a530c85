/*
 * Robolectric tests that sign in to HomeActivity and then check four things: the Favourites and
 * sites groups, logout, the switch between online and offline mode, and the pull-to-refresh
 * reload. A last test covers the request settings and clearing the cache. Each test checks
 * preferences, SoapHelper or the SiteProviderManager database after acting on the screen.
 */
package com.veltario.solutions.ihm;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ExpandableListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.veltario.solutions.BPATestBase;
import com.veltario.solutions.com.SoapHelper;
import com.veltario.solutions.dao.SiteProviderManager;
import com.veltario.solutions.entities.IBPAItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class HomeTest extends BPATestBase {

	/**
	 * The adapter sits behind the pull-to-refresh wrapper, so it is read from its refreshable
	 * view. Group 0 is Favorites and group 1 the sites.
	 */
	static ExpandableListAdapter groups(HomeActivity home) {
		return ((PullToRefreshExpandableListView) home.findViewById(R.id.sites_list)).getRefreshableView()
				.getExpandableListAdapter();
	}

	static void refresh(HomeActivity home) {
		pull(home.findViewById(R.id.sites_list));
		// Asserting VISIBLE right after the pull proves a reload began. Without it, a reload that
		// never started would pass the wait below at once.
		assertEquals(View.VISIBLE, home.findViewById(R.id.hiding_view).getVisibility());
		waitUntil("the reload", () -> home.findViewById(R.id.hiding_view).getVisibility() == View.GONE);
	}

	@Test
	public void homeShowsTheFavouritesAndSitesGroups() {
		HomeActivity home = signIn();
		assertEquals("Favorites", ((IBPAItem) groups(home).getGroup(0)).getTitle());
		assertEquals(List.of("Favorite Sites", "Favorite Lists", "Favorite Items"), children(home, 0));
		assertEquals(List.of("Demo Site", "Secure Site"), children(home, 1));
	}

	@Test
	public void logoutGoesBackToLogin() {
		HomeActivity home = signIn();
		click(home, R.id.back);
		follow(home, Login.class);
		assertTrue(prefs().shouldLogin(System.currentTimeMillis()));
	}

	@Test
	public void offlineAndOnlineSwitchAndLampChangeTheMode() {
		HomeActivity home = signIn();
		click(home, R.id.offline);
		assertFalse(prefs().isOnline());

		// no connection known yet: online mode is refused with a message
		click(home, R.id.lamps);
		assertFalse(prefs().isOnline());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// The connectivity broadcast gives the activity a connection state, so the next tap on the
		// lamps is no longer refused.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitUntil("the connectivity report", () -> true);
		click(home, R.id.lamps);
		assertTrue(prefs().isOnline());
		// The lamps toggle the mode each time (online, then offline), while R.id.onligne only sets
		// online.
		click(home, R.id.lamps);
		assertFalse(prefs().isOnline());
		click(home, R.id.onligne);
		assertTrue(prefs().isOnline());
	}

	@Test
	public void pullToRefreshReloadsFromTheServiceOnlineAndFromTheDatabaseOffline() {
		HomeActivity home = signIn();
		SiteProviderManager sitePM = SiteProviderManager.getInstance(home);
		String secure = servers.getSharePointUrl() + "/sites/secure";

		// Online, the refresh reloads from the service, so the deleted site comes back: both
		// titles, and two rows in the database.
		sitePM.deleteSite(secure);
		refresh(home);
		assertEquals(List.of("Demo Site", "Secure Site"), children(home, 1));
		assertEquals(2, sitePM.getAllSharepointSites().size());

		// Offline, the refresh reads the database, so the site deleted here stays gone and only
		// Demo Site is listed.
		click(home, R.id.offline);
		sitePM.deleteSite(secure);
		refresh(home);
		assertEquals(List.of("Demo Site"), children(home, 1));
	}

	@Test
	public void settingsAreKeptAndClearCacheEmptiesListsAndSites() {
		HomeActivity home = signIn();
		click(home, R.id.params);
		waitUntil("the settings", () -> home.findViewById(R.id.add_request) != null);
		// One tap on add_request and two on add_list_items end in a 40000 ms timeout and 50 list
		// items. The screen shows the timeout in seconds, "40".
		click(home, R.id.add_request);
		click(home, R.id.add_list_items);
		click(home, R.id.add_list_items);
		home.onBackPressed();
		waitUntil("settings closed", () -> home.findViewById(R.id.add_request) == null);
		assertEquals(40000, SoapHelper.getRequestTimeout());
		assertEquals("50", SoapHelper.getRequestNumberOfListItems());

		click(home, R.id.params);
		waitUntil("the settings", () -> home.findViewById(R.id.request_timeout) != null);
		assertEquals("40", text(home, R.id.request_timeout));
		assertEquals("50", text(home, R.id.list_items));

		click(home, R.id.clear_cach);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the empty sites group", () -> children(home, 1).isEmpty());
		assertTrue(SiteProviderManager.getInstance(home).getAllSharepointSites().isEmpty());
	}
}

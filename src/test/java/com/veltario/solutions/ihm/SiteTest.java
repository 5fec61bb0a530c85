/*
 * Robolectric tests of the site screen. They check its two groups (the site's lists, then its
 * sub-sites), the search box that suggests lists by name and opens the chosen one in `ListItems`,
 * and favouriting through the long-press menu. The favourites screen shows the result of that
 * favouriting. The helpers call a list's long-click listener directly, wait for the menu entry and
 * tap it, and read row titles through `IBPAItem`.
 */
package com.veltario.solutions.ihm;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.veltario.solutions.BPATestBase;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.ListObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SiteTest extends BPATestBase {

	/** A long press on a row of a list, as AbsListView reports it, then the menu entry with that id. */
	static void longPressAndChoose(Activity a, ListView list, int position, int entry) {
		// The listener is called directly with a null view and the row's adapter id, instead of a
		// touch event.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getItemIdAtPosition(position));
		// The entry must be present and visible before it is clicked; waiting afterwards for it to
		// go keeps the next long press from meeting the old menu.
		waitUntil("the menu", () -> a.findViewById(entry) != null && a.findViewById(entry).getVisibility() == View.VISIBLE);
		click(a, entry);
		waitUntil("the menu closed", () -> a.findViewById(entry) == null);
	}

	static void longPressChild(SharepointSite site, int group, int child, int entry) {
		ExpandableListView l = (ExpandableListView) site.findViewById(android.R.id.list);
		l.expandGroup(group);
		// The group is expanded first, so its children have flat positions; the packed child
		// position is turned into the flat position the listener takes.
		longPressAndChoose(site, l, l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), entry);
	}

	static List<String> rows(ListAdapter adapter) {
		List<String> titles = new ArrayList<>();
		// A null adapter gives an empty list; each item is cast to `IBPAItem`.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			titles.add(((IBPAItem) adapter.getItem(i)).getTitle());
		return titles;
	}

	/** From Home, the favourites entry (0 sites, 1 lists) opened in FavoritesSites, once loaded. */
	static FavoritesSites favourites(HomeActivity home, int entry) {
		clickChild(home, 0, entry);
		FavoritesSites favs = follow(home, FavoritesSites.class);
		waitUntil("the favourites", () -> favs.findViewById(R.id.loader_container).getVisibility() == View.GONE);
		return favs;
	}

	@Test
	public void openASiteAndItsSubSite() {
		SharepointSite site = openSite(signIn(), 0);
		assertEquals(List.of("Contacts", "Projects", "Project Tasks", "Activities", "Shared Documents", "Tickets"),
				children(site, 0));
		assertEquals(List.of("Team Site"), children(site, 1));

		// Child 0 of group 1 is the sub-site; it opens another `SharepointSite`, whose sub-site
		// group is empty.
		clickChild(site, 1, 0);
		SharepointSite team = follow(site, SharepointSite.class);
		waitUntil("the lists", () -> team.findViewById(R.id.loader_container).getVisibility() == View.GONE);
		assertEquals("Team Site", text(team, R.id.title));
		assertEquals(List.of("Announcements"), children(team, 0));
		assertEquals(List.of(), children(team, 1));
	}

	@Test
	public void searchTheListsByName() {
		SharepointSite site = openSite(signIn(), 0);
		AutoCompleteTextView search = (AutoCompleteTextView) site.findViewById(R.id.search);
		search.requestFocus();
		search.setText("PROJ");
		// Suggestions ignore case here: PROJ finds both Project lists, and tasks finds only
		// Project Tasks.
		waitUntil("the suggestions", () -> rows(search.getAdapter()).equals(List.of("Projects", "Project Tasks")));
		search.setText("tasks");
		waitUntil("the suggestions", () -> rows(search.getAdapter()).equals(List.of("Project Tasks")));
		// Choosing a suggestion starts `ListItems` with the list as a serializable extra and
		// empties the box.
		search.getOnItemClickListener().onItemClick(null, search.getAdapter().getView(0, null, null), 0, 0);
		Intent next = nextStarted(site);
		assertEquals(ListItems.class.getName(), next.getComponent().getClassName());
		assertEquals("Project Tasks", ((ListObject) next.getSerializableExtra("list")).getTitle());
		assertEquals("", search.getText().toString());
	}

	@Test
	public void favouriteSiteAndListFromTheLongPressMenu() {
		HomeActivity home = signIn();
		SharepointSite site = openSite(home, 0);
		longPressChild(site, 0, 1, R.id.item1);
		longPressChild(site, 1, 0, R.id.item1);
		// After `item1` on Projects and on Team Site, the favourites toggle narrows both groups to
		// those two.
		click(site, R.id.favories);
		assertEquals(List.of("Projects"), children(site, 0));
		assertEquals(List.of("Team Site"), children(site, 1));

		FavoritesSites sites = favourites(home, 0);
		ListView list = (ListView) sites.findViewById(android.R.id.list);
		assertEquals(List.of("Team Site"), rows(list.getAdapter()));
		FavoritesSites lists = favourites(home, 1);
		assertEquals(List.of("Projects"), rows(((ListView) lists.findViewById(android.R.id.list)).getAdapter()));

		// `item11` takes an entry out of the favourites, here Team Site from the favourites screen
		// and Projects from the site screen, which leaves both filtered groups and the lists
		// favourites empty.
		longPressAndChoose(sites, list, 0, R.id.item11);
		waitUntil("the empty favourites", () -> sites.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		longPressChild(site, 0, 0, R.id.item11);
		assertEquals(List.of(), children(site, 0));
		assertEquals(List.of(), children(site, 1));
		assertEquals(List.of(), rows(((ListView) favourites(home, 1).findViewById(android.R.id.list)).getAdapter()));
	}
}

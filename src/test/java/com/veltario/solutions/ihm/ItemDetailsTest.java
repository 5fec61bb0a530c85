/*
 * Robolectric tests of the item details screen, reached from Home through a site and a list, and
 * of its settings, favourites and lookup field choices. next() checks the intent the current
 * activity started and builds that activity by hand. back() finishes the top screen and resumes
 * the one under it, so each screen opened with next must be closed with back in reverse order.
 * fields, childLists and titles turn adapter rows into strings to compare. setting and
 * chooseChildLists walk through the details' settings screens, returning the settings controller
 * through a one-element array so the caller can back out through it.
 */
package com.veltario.solutions.ihm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltario.solutions.BPATestBase;
import com.veltario.solutions.entities.CheckableField;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.SettingsItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ItemDetailsTest extends BPATestBase {

	/** Waits for the activity to start the next screen and starts it. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
		// The started intent must name cls, or the test fails before any activity is built.
		Intent i = nextStarted(from);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// setup() takes the new activity through create, start and resume, as if the system had
		// launched it.
		return Robolectric.buildActivity(cls, i).setup();
	}

	/** As next, the first screen going to the background. */
	static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> cls) {
		ActivityController<T> c = next(from.get(), cls);
		from.pause();
		return c;
	}

	/** The top screen's back button: it finishes, the one under it comes back. */
	static void back(ActivityController<?> top, ActivityController<?> under, int backId) {
		top.get().findViewById(backId).performClick();
		assertTrue(top.get().isFinishing());
		// Pause the top, resume the one under, then stop and destroy the top: the lifecycle order
		// of a real back navigation.
		top.pause();
		under.resume();
		top.stop().destroy();
	}

	/** Opens the list at that index of the site and waits for its items. */
	static ActivityController<ListItems> openList(SharepointSite site, int list) {
		// Group 0 of the site holds its lists, so the child index is the list index.
		clickChild(site, 0, list);
		ActivityController<ListItems> items = next(site, ListItems.class);
		waitUntil("the items", () -> items.get().findViewById(R.id.loader_container).getVisibility() == View.GONE);
		return items;
	}

	/** Taps the item row (past the list's header) and waits for its details. */
	static ActivityController<ListItemDetails> openItem(ActivityController<ListItems> items, int row) {
		ListView lv = itemRows(items.get());
		// Adapter positions count header views. With one header, row 0 is position 1.
		int pos = row + lv.getHeaderViewsCount();
		lv.performItemClick(null, pos, lv.getItemIdAtPosition(pos));
		return waitDetails(next(items, ListItemDetails.class));
	}

	/** From Home, Demo Site, the list at that index, the item row: its details. */
	static ActivityController<ListItemDetails> openItem(int list, int row) {
		return openItem(openList(openSite(signIn(), 0), list), row);
	}

	/** Taps the value of the Details row of that display name. */
	static void tapField(Activity d, String displayName) {
		ExpandableListView l = details(d);
		ExpandableListAdapter a = l.getExpandableListAdapter();
		// Only group 0, the Details group, is searched. A title matches as the display name
		// followed by " : ". The test fails if no row has that name.
		for (int i = 0; i < a.getChildrenCount(0); i++) {
			View v = a.getChildView(0, i, false, null, l);
			if (((TextView) v.findViewById(R.id.title)).getText().toString().equals(displayName + " : ")) {
				v.findViewById(R.id.value).performClick();
				return;
			}
		}
		fail("no field " + displayName);
	}

	static ActivityController<ListItemDetails> waitDetails(ActivityController<ListItemDetails> d) {
		waitUntil("the details", () -> d.get().findViewById(R.id.loader_container).getVisibility() == View.GONE);
		return d;
	}

	static ExpandableListView details(Activity d) {
		return (ExpandableListView) d.findViewById(R.id.expandableList);
	}

	/** The rows "Display name : value" of the Details group. */
	static List<String> fields(Activity d) {
		ExpandableListView l = details(d);
		ExpandableListAdapter a = l.getExpandableListAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < a.getChildrenCount(0); i++) {
			View v = a.getChildView(0, i, false, null, l);
			// The title already ends in " : ", so "Budget : " and "15000" give "Budget : 15000".
			rows.add(((TextView) v.findViewById(R.id.title)).getText() + "" + ((TextView) v.findViewById(R.id.value)).getText());
		}
		return rows;
	}

	/** The child-list groups: title, then the first line of each item (child 0 is the search bar). */
	static List<List<String>> childLists(Activity d) {
		ExpandableListView l = details(d);
		ExpandableListAdapter a = l.getExpandableListAdapter();
		List<List<String>> groups = new ArrayList<>();
		// g starts at 1 to skip the Details group, and i starts at 1 to skip each group's search
		// bar.
		for (int g = 1; g < a.getGroupCount(); g++) {
			List<String> rows = new ArrayList<>();
			rows.add(((IBPAItem) a.getGroup(g)).getTitle());
			for (int i = 1; i < a.getChildrenCount(g); i++)
				rows.add(((TextView) a.getChildView(g, i, false, null, l).findViewById(R.id.text1)).getText().toString());
			groups.add(rows);
		}
		return groups;
	}

	/** The titles of a list's rows (display names for fields), headers and footers left out. */
	static List<String> titles(ListView lv) {
		List<String> titles = new ArrayList<>();
		// The range leaves out header rows at the start and footer rows at the end of the adapter.
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
			Object row = lv.getAdapter().getItem(i);
			if (row instanceof CheckableField)
				row = ((CheckableField) row).getField();
			// A row that is neither a Field nor wrapped in a CheckableField is cast to IBPAItem.
			// Any other row type throws ClassCastException.
			titles.add(row instanceof Field ? ((Field) row).getDisplayName() : ((IBPAItem) row).getTitle());
		}
		return titles;
	}

	static Fragment fragment(FragmentActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** The details' settings screen; taps its row (0 child lists, 1 hidden fields). */
	static <T extends Activity> ActivityController<T> setting(ActivityController<ListItemDetails> d, int row, Class<T> cls,
			ActivityController<?>[] settings) {
		// settings is an out parameter. settings[0] keeps the settings screen's controller so the
		// caller can back out through it after the returned screen.
		click(d.get(), R.id.params);
		settings[0] = next(d, ListItemDetailsSettings.class);
		((ListItemDetailsSettings) settings[0].get()).getListView().performItemClick(null, row, row);
		return next(settings[0], cls);
	}

	/**
	 * On the child lists screen of the details' settings, drags each list in turn to the top of the
	 * displayed ones; back to the details. Returns the rows the screen showed first.
	 */
	static List<String> chooseChildLists(ActivityController<ListItemDetails> d, String... toTop) {
		ActivityController<?>[] settings = new ActivityController<?>[1];
		ActivityController<ChildListsActivity> child = setting(d, 0, ChildListsActivity.class, settings);
		ListView lv = (ListView) child.get().findViewById(android.R.id.list);
		// Waits until the adapter is set and every one of its rows has a view in the list, before
		// reading or dragging rows.
		waitUntil("the child lists", () -> lv.getAdapter() != null && lv.getChildCount() == lv.getAdapter().getCount());
		List<String> shown = titles(lv);
		for (String title : toTop) {
			// The index is looked up again for each title because earlier drags move rows.
			// Position 1 is just under the first row. Example: from "Displayed child lists",
			// "Available child lists", "Project Tasks", index 2 is dragged to 1.
			drag(lv, titles(lv).indexOf(title), 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
		back(child, settings[0], R.id.back_container);
		// Both screens are closed in reverse order, then the details are waited on again.
		back(settings[0], d, R.id.back_container);
		waitDetails(d);
		return shown;
	}

	/**
	 * The Projects list's name as the form intent carries it. It is also the key of the displayed
	 * child lists preference.
	 */
	static final String PROJECTS = "{A1000000-0000-4000-8000-000000000002}";

	@Test
	public void anItemShowsItsFieldsAndItsChildListsItems() {
		ActivityController<ListItemDetails> d = openItem(1, 0);
		assertEquals("Website Redesign", text(d.get(), R.id.title));
		assertTrue(fields(d.get()).containsAll(List.of("Title : Website Redesign", "Budget : 15000", "Status : Open",
				"Contact : Alice Smith", "Owner : John Doe", "Team : John Doe,Jane Roe", "Approved : Yes")));
		// No child lists show until some are chosen in the settings.
		assertEquals(List.of(), childLists(d.get()));

		assertEquals(List.of("Displayed child lists", "Available child lists", "Project Tasks"), chooseChildLists(d, "Project Tasks"));
		assertEquals(List.of(List.of("Project Tasks", "Wireframes", "Graphic charter")), childLists(d.get()));
	}

	@Test
	public void childItemParentItemsAndFullText() {
		// Setting the preference ahead of time makes Project Tasks display under a Projects item
		// without going through the settings screens.
		prefs().setDisplayedChildListsPref(PROJECTS, new LinkedList<>(List.of("Project Tasks")));
		ActivityController<ListItemDetails> task = openItem(2, 0);
		assertEquals("Wireframes", text(task.get(), R.id.title));

		// a multi-value lookup lists its values; one opens its item, fetched from the server
		tapField(task.get(), "Stakeholders");
		// Idling the main looper lets the fragment that lists the lookup's values be shown.
		shadowOf(Looper.getMainLooper()).idle();
		ListView values = ((ListFragment) fragment(task.get())).getListView();
		assertEquals("Alice Smith", values.getAdapter().getItem(0));
		values.performItemClick(null, 0, 0);
		assertEquals("Alice Smith", text(waitDetails(next(task.get(), ListItemDetails.class)).get(), R.id.text1));

		tapField(task.get(), "Project");
		ActivityController<ListItemDetails> project = waitDetails(next(task, ListItemDetails.class));
		assertEquals("Website Redesign", text(project.get(), R.id.title));
		// The parent item shows Project Tasks because of the preference set at the start of the
		// test.
		assertEquals(List.of(List.of("Project Tasks", "Wireframes", "Graphic charter")), childLists(project.get()));

		tapField(project.get(), "Summary");
		shadowOf(Looper.getMainLooper()).idle();
		Fragment full = fragment(project.get());
		assertTrue(full instanceof FullTextFragment);
		assertEquals("Summary", ((TextView) full.getView().findViewById(R.id.title)).getText().toString());
		assertEquals("New corporate website with a <b>responsive</b> layout.",
				shadowOf((WebView) full.getView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data);

		ExpandableListView l = details(project.get());
		l.expandGroup(1);
		// Child 0 of a child-list group is the search bar, so child 2 of group 1 is its second
		// item, Graphic charter.
		l.performItemClick(null, l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 2)), 0);
		assertEquals("Graphic charter", text(waitDetails(next(project, ListItemDetails.class)).get(), R.id.title));
	}

	/** Types the keyword in the search bar of a child-list group and waits for the group to show that many rows. */
	static void searchChildList(ExpandableListView l, int group, String keyword, int rows) {
		// The search bar is the view of child 0 in that group.
		AutoCompleteTextView search = (AutoCompleteTextView) l.getExpandableListAdapter().getChildView(group, 0, false, null, l)
				.findViewById(R.id.search);
		search.setText(keyword);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil("the search", () -> l.getExpandableListAdapter().getChildrenCount(group) == rows);
	}

	@Test
	public void searchAndAddInTheChildListOfItsOwnGroup() {
		ActivityController<ListItemDetails> d = openItem(0, 0);
		// Projects is dragged to the top last, so it becomes group 1 and Project Tasks becomes
		// group 2.
		chooseChildLists(d, "Project Tasks", "Projects");
		ExpandableListView l = details(d.get());
		l.expandGroup(1); // searched before any of its rows is drawn
		searchChildList(l, 1, "analytics", 2);
		assertEquals(List.of(List.of("Projects", "Analytics Dashboard"), List.of("Project Tasks", "Wireframes")), childLists(d.get()));
		// a search in another group first gives the first one all its items back
		l.expandGroup(2);
		searchChildList(l, 2, "xyz", 1);
		// "xyz" matches nothing, so Project Tasks shows only its title.
		assertEquals(List.of(List.of("Projects", "Website Redesign", "Analytics Dashboard"), List.of("Project Tasks")),
				childLists(d.get()));
		// Cancelling the search gives Project Tasks its Wireframes row back.
		l.getExpandableListAdapter().getChildView(2, 0, false, null, l).findViewById(R.id.cancelSearch).performClick();
		assertEquals(List.of(List.of("Projects", "Website Redesign", "Analytics Dashboard"), List.of("Project Tasks", "Wireframes")),
				childLists(d.get()));

		// "+" on the Projects group, the rows of Project Tasks drawn last: expands it, then opens a new Projects item
		View add = l.getExpandableListAdapter().getGroupView(1, false, null, l).findViewById(R.id.addAccount);
		add.performClick();
		add.performClick();
		Intent form = nextStarted(d.get());
		assertEquals(AddUpdateItem.class.getName(), form.getComponent().getClassName());
		assertEquals(PROJECTS, form.getStringExtra("listname"));
	}

	@Test
	public void hiddenFieldsNoLongerShow() {
		ActivityController<ListItemDetails> d = openItem(1, 0);
		ActivityController<?>[] settings = new ActivityController<?>[1];
		ActivityController<HiddenFieldsSettings> hidden = setting(d, 1, HiddenFieldsSettings.class, settings);
		ListView lv = (ListView) hidden.get().findViewById(android.R.id.list);
		// Positions 1 and 2 are tapped next. Afterwards the details go from Title straight to
		// Start Date.
		assertEquals(List.of("Title", "Summary", "Budget"), titles(lv).subList(0, 3));
		lv.performItemClick(null, 1, 1);
		lv.performItemClick(null, 2, 2);
		back(hidden, settings[0], R.id.back_container);
		back(settings[0], d, R.id.back_container);
		waitDetails(d);
		assertEquals(List.of("Title : Website Redesign", "Start Date : 15-January-2024"), fields(d.get()).subList(0, 2));
	}

	@Test
	public void childListsShowInTheChosenOrder() {
		ActivityController<ListItemDetails> d = openItem(0, 0);
		chooseChildLists(d, "Project Tasks", "Projects");
		assertEquals(List.of(List.of("Projects", "Website Redesign", "Analytics Dashboard"), List.of("Project Tasks", "Wireframes")),
				childLists(d.get()));
		// The returned rows show the order saved by the first choice: Projects, then Project
		// Tasks.
		assertEquals(List.of("Displayed child lists", "Projects", "Project Tasks", "Available child lists"),
				chooseChildLists(d, "Project Tasks"));
		assertEquals(List.of(List.of("Project Tasks", "Wireframes"), List.of("Projects", "Website Redesign", "Analytics Dashboard")),
				childLists(d.get()));

		// the child lists screen left before its lists have loaded keeps the chosen ones
		PausedExecutorService loading = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(loading);
		ActivityController<?>[] settings = new ActivityController<?>[1];
		back(setting(d, 0, ChildListsActivity.class, settings), settings[0], R.id.back_container);
		// The default executor is put back before the queued work runs, so later tasks run
		// normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		loading.runAll();
		loading.shutdown();
		back(settings[0], d, R.id.back_container);
		waitDetails(d);
		assertEquals(List.of(List.of("Project Tasks", "Wireframes"), List.of("Projects", "Website Redesign", "Analytics Dashboard")),
				childLists(d.get()));
	}

	@Test
	public void lookupFieldsNotKeptAreNotLoaded() {
		SharepointSite site = openSite(signIn(), 0);
		// Long-pressing list 1 of the site and choosing item3 opens its lookup fields screen.
		SiteTest.longPressChild(site, 0, 1, R.id.item3);
		ActivityController<LookupFields> lookups = next(site, LookupFields.class);
		waitUntil("the fields", () -> lookups.get().findViewById(R.id.loader_container).getVisibility() == View.GONE);
		ListView lv = (ListView) lookups.get().findViewById(android.R.id.list);
		// The section titles are rows of the list too: "Lookup fields" at position 0 and "People
		// picker fields" after Contact.
		assertEquals(List.of("Lookup fields", "Contact", "People picker fields", "Owner", "Team", "Created By", "Modified By"),
				titles(lv));
		// Position 1 is Contact. Tapping it leaves that field out, and addAccount saves the choice
		// and closes the screen.
		lv.performItemClick(null, 1, 1);
		click(lookups.get(), R.id.addAccount);
		assertTrue(lookups.get().isFinishing());

		List<String> f = fields(openItem(openList(site, 1), 0).get());
		// Contact is left blank in the details, while Owner, still kept, is loaded.
		assertTrue(f.contains("Contact : "));
		assertTrue(f.contains("Owner : John Doe"));
	}

	@Test
	public void favouriteFromTheEditionScreen() {
		HomeActivity home = signIn();
		ActivityController<ListItems> items = openList(openSite(home, 0), 1);
		toggleFavourite(items, 1, "Add to favorites", "Remove from favorites");
		((CheckBox) items.get().findViewById(R.id.checkbox_star)).setChecked(true);
		assertEquals(List.of("Mobile App"), titles(itemRows(items.get())));
		assertEquals(List.of("Mobile App"), favouriteItems(home));

		// With the filter on, Mobile App is now row 0, and removing it empties both lists.
		toggleFavourite(items, 0, "Remove from favorites", "Add to favorites");
		assertEquals(List.of(), titles(itemRows(items.get())));
		assertEquals(List.of(), favouriteItems(home));
	}

	@Test
	public void favouriteItemsOfAListAndOfALibraryShareTheirRows() {
		HomeActivity home = signIn();
		SharepointSite site = openSite(home, 0);
		for (int list : new int[] { 0, 4 }) { // Contacts, Shared Documents
			ActivityController<ListItems> items = openList(site, list);
			// Long-pressing row 1 and choosing item1 makes it a favourite. Contacts gives Smith
			// and Shared Documents gives Quarterly report.
			SiteTest.longPressAndChoose(items.get(), itemRows(items.get()), 1, R.id.item1);
		}
		ListView lv = favouriteRows(home);
		assertEquals(List.of("Smith", "Quarterly report"), titles(lv));
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals(View.VISIBLE, row.findViewById(R.id.image3).getVisibility()); // the document's icon
		// The contact is drawn into the view already used for the document. Its detail and image
		// views must show again, and the document icon must be hidden.
		row = lv.getAdapter().getView(0, row, lv); // the contact drawn again in the document's row view
		for (int id : new int[] { R.id.detail1, R.id.detail2, R.id.image1, R.id.image2 })
			assertEquals(View.VISIBLE, row.findViewById(id).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.image3).getVisibility());
	}

	/** Item row → details → edition: the first action reads before, is tapped and reads after; back to the list. */
	static void toggleFavourite(ActivityController<ListItems> items, int row, String before, String after) {
		ActivityController<ListItemDetails> d = openItem(items, row);
		click(d.get(), R.id.addAccount);
		ActivityController<ListItemDetailsEdition> edition = next(d, ListItemDetailsEdition.class);
		ListView lv = (ListView) edition.get().findViewById(android.R.id.list);
		// Row 0 of the edition screen is the favourite action. Its title tells whether the item is
		// a favourite.
		assertEquals(before, ((SettingsItem) lv.getAdapter().getItem(0)).getTitle());
		lv.performItemClick(null, 0, 0);
		// The looper is idled so the tapped row is redrawn before its text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(after, ((TextView) lv.getChildAt(0).findViewById(R.id.text1)).getText().toString());
		back(edition, d, R.id.back);
		back(d, items, R.id.back);
	}

	static List<String> favouriteItems(HomeActivity home) {
		ListView lv = favouriteRows(home);
		// The list is hidden when there are no favourites, which counts as an empty result.
		return lv.getVisibility() == View.VISIBLE ? titles(lv) : List.of();
	}

	/** From Home, the favourite items screen's rows, once loaded. */
	static ListView favouriteRows(HomeActivity home) {
		// Child 2 of the Favorites group is Favorite Items.
		clickChild(home, 0, 2);
		FavoritesSites favs = follow(home, FavoritesSites.class);
		waitUntil("the favourites", () -> favs.findViewById(R.id.loader_container).getVisibility() == View.GONE);
		return (ListView) favs.findViewById(android.R.id.list);
	}
}

/*
 * Robolectric tests of the list-items screen, run against the SharePoint server in
 * `servers.sharePoint`. Helpers sign in, open the first site, tap a list by its index in `LISTS`
 * and wait until the loader container is GONE. From there the tests drive the paging footer,
 * pull-to-refresh, the views panel, the search box, the settings screens and the shortcut icons,
 * and read back what the rows show. Item row i sits at adapter position i + 1 in these tests, so
 * `row` and `icon` add one, and `column` keeps only `ListItem` entries. Some tests call the fields
 * and items stores directly, and `serverItem` edits an item's values inside the server so that a
 * reload can see the change.
 */
package com.veltario.solutions.ihm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltario.solutions.BPATestBase;
import com.veltario.solutions.dao.FieldsProviderManager;
import com.veltario.solutions.dao.ListItemsProviderManager;
import com.veltario.solutions.entities.BPAView;
import com.veltario.solutions.entities.CheckableField;
import com.veltario.solutions.entities.ListItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ListItemsTest extends BPATestBase {

	/**
	 * These are the list titles of the first group on the site screen, in screen order; `open`
	 * turns a title into that child index, so the order must match what the site shows.
	 */
	static final String[] LISTS = { "Contacts", "Projects", "Project Tasks", "Activities", "Shared Documents", "Tickets" };

	/**
	 * Returns a controller already set up (created, started, resumed) from the intent the site
	 * screen started, and only once the first load has hidden the loader.
	 */
	static ActivityController<ListItems> open(String name) {
		SharepointSite site = openSite(signIn(), 0);
		clickChild(site, 0, List.of(LISTS).indexOf(name));
		ActivityController<ListItems> c = Robolectric.buildActivity(ListItems.class, nextStarted(site)).setup();
		waitLoaded(c.get());
		return c;
	}

	/** From the list screen's settings button to one of the settings rows (content type first, if asked). */
	static Intent settingsRow(ListItems li, int contentType, int row) {
		click(li, R.id.params);
		Activity from = li;
		// A negative `contentType` skips the content-type screen; otherwise that position is
		// tapped once the content types have loaded, so the list has rows to click.
		if (contentType >= 0) {
			ListContentTypesSettings ct = follow(li, ListContentTypesSettings.class);
			waitUntil("the content types", () -> ct.findViewById(R.id.loader_container).getVisibility() == View.GONE);
			((ListView) ct.findViewById(android.R.id.list)).performItemClick(null, contentType, 0);
			from = ct;
		}
		ListItemsSettings settings = follow(from, ListItemsSettings.class);
		settings.getListView().performItemClick(null, row, 0);
		// The caller gets the intent the settings screen started for that row and builds the
		// target activity itself.
		return nextStarted(settings);
	}

	/** The texts a row shows (title and visible details). */
	static List<String> row(ListItems li, int i) {
		// Position i + 1 holds item row i; passing a null convertView inflates a fresh row, so no
		// recycled view's state shows up.
		View v = itemRows(li).getAdapter().getView(i + 1, null, itemRows(li));
		List<String> t = new ArrayList<>();
		// Only visible text views are read, so a row showing a title and one detail gives two
		// strings, in title, detail1, detail2 order.
		for (int id : new int[] { R.id.text1, R.id.detail1, R.id.detail2 })
			if (v.findViewById(id).getVisibility() == View.VISIBLE)
				t.add(((TextView) v.findViewById(id)).getText().toString());
		return t;
	}

	/** The position of a field row, by the name it shows. */
	static int position(ListAdapter a, String displayName) {
		// Entries that are not `Field`s, such as headers, are skipped; the first match wins, and
		// an absent name fails the test with that name as the message.
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) instanceof com.veltario.solutions.entities.Field
					&& ((com.veltario.solutions.entities.Field) a.getItem(i)).getDisplayName().equals(displayName))
				return i;
		throw new AssertionError(displayName);
	}

	static void waitLoaded(ListItems li) {
		waitUntil("the items", () -> li.findViewById(R.id.loader_container).getVisibility() == View.GONE);
	}

	/**
	 * Reads the raw attribute `"ows_" + field` of each `ListItem` in adapter order; a null
	 * adapter, as after a failed load, gives an empty list.
	 */
	static List<String> column(ListItems li, String field) {
		List<String> t = new ArrayList<>();
		ListAdapter a = itemRows(li).getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++)
			if (a.getItem(i) instanceof ListItem)
				t.add((String) ((ListItem) a.getItem(i)).getAttributes().get("ows_" + field));
		return t;
	}

	/** The "show more" footer, as the user sees it at the end of the list. */
	static View footer(ListItems li) {
		ListView l = itemRows(li);
		// null when no footer is attached, which the paging test takes as no more pages; otherwise
		// the footer is the last adapter position.
		return l.getFooterViewsCount() == 0 ? null : l.getAdapter().getView(l.getAdapter().getCount() - 1, null, l);
	}

	/** The field values of an item of a Demo Site list, live in the stand-in's store. */
	@SuppressWarnings("unchecked")
	static Map<String, String> serverItem(String list, int index) throws Exception {
		// Walks the server's private fields by name: the web at `/sites/demo`, its list with that
		// title, then the index-th item's `values` map. The map returned is that field's own
		// object, so `put` on it changes what the server answers later. null when no list matches.
		for (Object web : (List<?>) get(get(servers.sharePoint, "store"), "webs"))
			for (Object l : (List<?>) get(web, "lists"))
				if (get(web, "path").equals("/sites/demo") && get(l, "title").equals(list))
					return (Map<String, String>) get(((List<?>) get(l, "items")).get(index), "values");
		return null;
	}

	/**
	 * `getDeclaredField` sees only fields declared on the object's own class, so an inherited
	 * field throws `NoSuchFieldException`.
	 */
	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void openAListPagesRefreshesAndFiltersFavourites() throws Exception {
		prefs().setSiteSettings(30, 3);
		ListItems li = open("Projects").get();
		assertEquals("All Items", text(li, R.id.selected_view));
		assertEquals(List.of("Website Redesign", "Mobile App", "Data Migration"), column(li, "Title"));

		// With these site settings the first load shows three items; two footer clicks then reach
		// all eight projects, after which the footer is gone.
		footer(li).performClick();
		waitLoaded(li);
		footer(li).performClick();
		waitLoaded(li);
		assertEquals(8, column(li, "Title").size());
		assertEquals("Legacy Shutdown", column(li, "Title").get(7));
		assertNull(footer(li));

		serverItem("Projects", 1).put("Title", "Field Sales App"); // changed on the site
		// After the refresh the list holds the first page of three again, now with the changed
		// title.
		itemRows(li).scrollListBy(-10000); // back to the top
		pull(li.findViewById(R.id.listAccounts));
		waitLoaded(li);
		assertEquals(List.of("Website Redesign", "Field Sales App", "Data Migration"), column(li, "Title"));

		// Position 2 is the second item because of the leading row; after its menu's `item1`
		// entry, the star leaves only that item in the list.
		itemRows(li).getOnItemLongClickListener().onItemLongClick(itemRows(li), null, 2, 0); // long press on the second row
		waitUntil("the menu", () -> li.findViewById(R.id.item1) != null);
		li.findViewById(R.id.item1).performClick();
		click(li, R.id.checkbox_star);
		assertEquals(List.of("Field Sales App"), column(li, "Title"));
	}

	@Test
	public void aListThatFailedToLoadStillTakesTheStarAndASearch() throws Exception {
		SharepointSite site = openSite(signIn(), 0);
		// The port is kept so the server can come back on it; the finally block restarts it even
		// when an assertion fails.
		int port = servers.sharePoint.getPort();
		servers.sharePoint.stop();
		ListItems li;
		try {
			clickChild(site, 0, 1);
			li = Robolectric.buildActivity(ListItems.class, nextStarted(site)).setup().get();
			waitLoaded(li);
			// With the server down the load ends with no adapter at all; the star is toggled on
			// and off on that empty screen.
			assertNull(itemRows(li).getAdapter());
			click(li, R.id.checkbox_star);
			click(li, R.id.checkbox_star);
		} finally {
			servers.sharePoint.start(port);
		}
		search(li, "Mobile"); // the site answers again; no view was loaded, the search reads the default one
		assertTrue(column(li, "Title").contains("Mobile App"));
	}

	/** Opens the views panel, picks the view with that name and waits for its items. */
	static void chooseView(ListItems li, String name) {
		// The panel is the fragment tagged `views_fragment`; every entry whose display name
		// matches is tapped, and with no match no view is chosen.
		click(li, R.id.selected_view);
		waitUntil("the views panel", () -> li.getSupportFragmentManager().findFragmentByTag("views_fragment") != null);
		ListView panel = ((BPAListViewsFragment) li.getSupportFragmentManager().findFragmentByTag("views_fragment")).getListView();
		for (int i = 0; i < panel.getAdapter().getCount(); i++)
			if (((BPAView) panel.getAdapter().getItem(i)).getDisplayName().equals(name))
				panel.performItemClick(null, i, 0);
		waitLoaded(li);
	}

	@Test
	public void switchTheViewInTheViewsPanel() {
		ListItems li = open("Projects").get();
		chooseView(li, "Open Projects");
		assertEquals("Open Projects", text(li, R.id.selected_view));
		assertEquals(List.of("Analytics Dashboard", "Customer Portal", "Data Migration", "Website Redesign"), column(li, "Title"));
	}

	@Test
	public void searchOnlyInTheChosenSearchFields() {
		ListItems li = open("Contacts").get();
		// Settings row 3 opens the search fields screen; all fields are deselected and only City
		// is ticked, then the screen is left and destroyed before searching.
		ActivityController<SearchSettingsList> c = Robolectric.buildActivity(SearchSettingsList.class, settingsRow(li, -1, 3)).setup();
		SearchSettingsList ss = c.get();
		click(ss, R.id.deselectAll);
		ListAdapter fields = ss.getListView().getAdapter();
		for (int i = 0; i < fields.getCount(); i++)
			if (((CheckableField) fields.getItem(i)).getField().getDisplayName().equals("City"))
				ss.getListView().performItemClick(null, i, 0);
		ss.onBackPressed();
		c.pause().stop().destroy();

		search(li, "lyon");
		assertEquals(List.of("Dupont"), column(li, "Title"));
		// A city value matches through City, another keyword finds no row, and an empty keyword
		// brings back all four contacts.
		search(li, "Globex");
		assertEquals(List.of(), column(li, "Title"));
		search(li, "");
		assertEquals(List.of("Smith", "Dupont", "Martin", "Brown"), column(li, "Title"));
	}

	/**
	 * Types the keyword and fires the IME search action, the path the keyboard's search key takes,
	 * then waits for the reload.
	 */
	static void search(ListItems li, String keyword) {
		AutoCompleteTextView box = (AutoCompleteTextView) li.findViewById(R.id.search);
		box.performClick();
		box.setText(keyword);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitLoaded(li);
	}

	@Test
	@Config(qualifiers = "h1200dp")
	public void chooseAndReorderTheDisplayedFieldsByDrag() {
		ActivityController<ListItems> c = open("Projects");
		ListItems li = c.get();
		assertEquals(List.of("Website Redesign", "Open"), row(li, 0));

		// The list screen stays paused while `SelectFields` is open; after resume it reloads and
		// its rows show the new field choice.
		c.pause();
		ActivityController<SelectFields> sc = Robolectric.buildActivity(SelectFields.class, settingsRow(li, -1, 0)).setup();
		ListView fields = (ListView) sc.get().findViewById(android.R.id.list);
		drag(fields, position(fields.getAdapter(), "Contact"), 1);
		drag(fields, position(fields.getAdapter(), "Status"), 1);
		// a fourth field dropped among the three displayed ones sends its neighbour back
		drag(fields, position(fields.getAdapter(), "Owner"), 2);
		sc.get().onBackPressed();
		sc.pause().stop().destroy();
		c.resume();
		waitLoaded(li);
		assertEquals(List.of("Open", "John Doe", "Website Redesign"), row(li, 0));
	}

	@Test
	@Config(qualifiers = "h1200dp")
	public void aListWithContentTypesAsksForTheContentTypeFirst() {
		ActivityController<ListItems> c = open("Tickets");
		ListItems li = c.get();
		assertEquals(List.of("Printer offline"), row(li, 0));
		assertEquals(List.of("How to reset my password?"), row(li, 1));

		c.pause();
		// Content type 0 is tapped on the content-type screen before row 0 opens `SelectFields`,
		// whose fields load only after that.
		ActivityController<SelectFields> sc = Robolectric.buildActivity(SelectFields.class, settingsRow(li, 0, 0)).setup();
		waitUntil("the fields", () -> sc.get().findViewById(R.id.loader_container).getVisibility() == View.GONE);
		ListView fields = (ListView) sc.get().findViewById(android.R.id.list);
		drag(fields, position(fields.getAdapter(), "Priority"), 1);
		sc.get().onBackPressed();
		sc.pause().stop().destroy();
		c.resume();
		waitLoaded(li);
		assertEquals(List.of("High", "Printer offline"), row(li, 0));
		// The second ticket's row is unchanged, so the field choice made for that content type
		// does not reach it.
		assertEquals(List.of("How to reset my password?"), row(li, 1));
	}

	/** A field of list "{L1}" with that name, stored for the list and, if given, a content type. */
	static com.veltario.solutions.entities.Field field(String name, String contentType) {
		// Builds a Text field of list `{L1}` whose ID is the name in braces, so the same name
		// always gives the same ID, and writes it through `insertOrUpdateField`.
		com.veltario.solutions.entities.Field f = new com.veltario.solutions.entities.Field();
		f.setID("{" + name + "}");
		f.setName(name);
		f.setDisplayName(name);
		f.setType("Text");
		f.setParentList("{L1}");
		f.setContentTypeId(contentType);
		FieldsProviderManager.getInstance(RuntimeEnvironment.getApplication()).insertOrUpdateField(f);
		return f;
	}

	static List<String> names(List<com.veltario.solutions.entities.Field> fields) {
		List<String> t = new ArrayList<>();
		for (com.veltario.solutions.entities.Field f : fields)
			t.add(f.getName());
		return t;
	}

	@Test
	public void aFieldJoinsAContentTypeWhoseIdIsPartOfAnIdItHasAlready() {
		FieldsProviderManager fieldsPM = FieldsProviderManager.getInstance(RuntimeEnvironment.getApplication());
		// The child's ID begins with the parent's ID, the case this test is about.
		String parent = "0x0100A1", child = "0x0100A100B2";
		field("Priority", child);
		field("Priority", parent);
		field("Details", child);
		// The returned string lists the field's content-type IDs between `v` separators:
		// `{Details}` held the child's ID, and after the call it also holds the parent's, giving
		// `v` + child + `v` + parent + `v`.
		assertEquals("v" + child + "v" + parent + "v", fieldsPM.setContentTypeID("{Details}", "{L1}", parent));
		// Reading the parent's fields then gives Priority once, though it was stored for both IDs,
		// followed by Details.
		assertEquals(List.of("Priority", "Details"), names(fieldsPM.getAllContentTypesFields("{L1}", parent)));
	}

	@Test
	public void storedItemsKeepTheTextOfTheirLastField() {
		ListItemsProviderManager itemsPM = ListItemsProviderManager.getInstance(RuntimeEnvironment.getApplication());
		// The value starts with a zero; both stores must give back the same text, through
		// `insertNewItem` into `{L1}` and through a `{L2}` table created with this field.
		com.veltario.solutions.entities.Field zip = field("WorkZip", null);
		ListItem item = new ListItem();
		item.setProperty("ows_ID", "1");
		item.setProperty("ows_WorkZip", "01000");
		itemsPM.insertNewItem(RuntimeEnvironment.getApplication(), "{L1}", item);
		assertEquals("01000", itemsPM.checkForItem("{L1}", "1").getAttributes().get("ows_WorkZip"));
		itemsPM.onCreateListItemsTable("{L2}", "", List.of(zip));
		itemsPM.insertorUpdateItem("{L2}", item, List.of(zip));
		assertEquals("01000", itemsPM.checkForItem("{L2}", "1").getAttributes().get("ows_WorkZip"));
	}

	@Test
	public void shortcutIconsStartTheCallMailAndLinkIntents() {
		ActivityController<ListItems> c = open("Contacts");
		ListItems li = c.get();
		// By default a contact row shows the call and mail shortcuts.
		assertEquals(R.drawable.shortcut_call, icon(li, 0, R.id.image1));
		assertEquals(R.drawable.shortcut_mail, icon(li, 0, R.id.image2));

		// the call field: Mobile Number
		c.pause();
		// Settings row 2 opens the shortcut fields screen; its position 1 opens a fragment with
		// that shortcut's field list, and the test waits until that list has an adapter.
		ActivityController<ShortcutFields> fc = Robolectric.buildActivity(ShortcutFields.class, settingsRow(li, -1, 2)).setup();
		((ListView) fc.get().findViewById(android.R.id.list)).performItemClick(null, 1, 0);
		waitUntil("the fields", () -> fc.get().getSupportFragmentManager().getFragments().size() > 0
				&& ((BasedShortcutFieldsItem) fc.get().getSupportFragmentManager().getFragments().get(0)).getListView().getAdapter() != null);
		ListView fields = ((BasedShortcutFieldsItem) fc.get().getSupportFragmentManager().getFragments().get(0)).getListView();
		fields.performItemClick(null, position(fields.getAdapter(), "Mobile Number"), 0);
		fc.get().onBackPressed();
		// Idling runs what the back press posted before the next field list is opened.
		shadowOf(Looper.getMainLooper()).idle();
		leaveBeforeLoaded(fc.get(), 1); // keeps Mobile Number
		fc.get().onBackPressed();
		fc.pause().stop().destroy();
		c.resume();

		// Adapter position 1 is the first contact's row; this same view is reused below, so its
		// click listeners are the ones tested.
		View row = itemRows(li).getAdapter().getView(1, null, itemRows(li));
		row.findViewById(R.id.image1).performClick();
		// Without CALL_PHONE, confirming the dialog starts nothing; once the permission is
		// granted, the same click starts ACTION_CALL with a `tel:` URI of the number.
		assertEquals("+33 6 12 34 56 01", dialogMessage());
		positive();
		assertNull(shadowOf(li).getNextStartedActivity());
		shadowOf(li.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		row.findViewById(R.id.image1).performClick();
		positive();
		Intent call = shadowOf(li).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+33 6 12 34 56 01", call.getData().toString());

		row.findViewById(R.id.image2).performClick();
		// The mail icon starts an intent that wraps the ACTION_SEND intent in its EXTRA_INTENT.
		Intent mail = shadowOf(li).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "alice.smith@acme.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// icons: picture and link instead of call and mail
		c.pause();
		// Settings row 1 opens the icons list. Tapping position 6 while two icons are chosen shows
		// the two-at-most warning. Tapping 0 and 1 and then 5 and 6 leaves the picture and link
		// icons that the assertions below read.
		ActivityController<ShortCutIconsList> ic = Robolectric.buildActivity(ShortCutIconsList.class, settingsRow(li, -1, 1)).setup();
		ListView icons = (ListView) ic.get().findViewById(android.R.id.list);
		icons.performItemClick(null, 6, 0);
		assertEquals(li.getString(R.string.warning_msg), dialogMessage()); // two at most
		for (int i : new int[] { 0, 1, 5, 6 })
			icons.performItemClick(null, i, 0);
		ic.get().onBackPressed();
		ic.pause().stop().destroy();
		c.resume();
		assertEquals(R.drawable.contact, icon(li, 0, R.id.image1)); // the picture's placeholder
		assertEquals(R.drawable.shortcut_link, icon(li, 0, R.id.image2));
		row = itemRows(li).getAdapter().getView(1, row, itemRows(li)); // the row drawn again in the call row's view
		// `performClick` returns false when no click listener is set, so the picture icon got
		// none.
		assertFalse(row.findViewById(R.id.image1).performClick()); // the picture has no action
		row.findViewById(R.id.image2).performClick();
		Intent link = shadowOf(li).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://www.acme.example/", link.getData().toString());
	}

	/** Opens the field list of a shortcut (row) and leaves it before its fields have loaded. */
	static void leaveBeforeLoaded(ShortcutFields fc, int row) {
		// A paused executor holds back the `AsyncTask` that loads the fields, so the back press
		// lands before it runs; `runAll` then lets the task finish after the screen is left.
		PausedExecutorService loading = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(loading);
		((ListView) fc.findViewById(android.R.id.list)).performItemClick(null, row, 0);
		shadowOf(Looper.getMainLooper()).idle();
		fc.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		loading.runAll();
		loading.shutdown();
		// Ends the override, so later tests get the usual executor.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Runs on the main thread what the finished task posted there.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aShortcutFieldListWithNoFieldStoredLeftBeforeItHasLoaded() {
		ActivityController<ListItems> c = open("Projects"); // no picture field
		c.pause();
		// Row 2 of the shortcut fields screen is left before its fields load; with no picture
		// field in the list, the picture-field preference must stay unset.
		leaveBeforeLoaded(Robolectric.buildActivity(ShortcutFields.class, settingsRow(c.get(), -1, 2)).setup().get(), 2);
		assertNull(prefs().getShortcutFieldPref(ItemDetailsTest.PROJECTS, c.get().getString(R.string.display_pictur_field)));
	}

	/**
	 * Clicks the positive button of the newest alert dialog and idles the main looper, so the
	 * click's work is done before the next assertion.
	 */
	static void positive() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Inflates a fresh row (adapter position row + 1) and returns the resource id its image was
	 * created from, or 0 when the image is not visible.
	 */
	static int icon(ListItems li, int row, int id) {
		ImageView v = (ImageView) itemRows(li).getAdapter().getView(row + 1, null, itemRows(li)).findViewById(id);
		return v.getVisibility() == View.VISIBLE ? shadowOf(v.getDrawable()).getCreatedFromResId() : 0;
	}
}

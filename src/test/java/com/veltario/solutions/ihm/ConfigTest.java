/*
 * Robolectric tests of exporting list settings to a configuration service and importing them back,
 * driven through the screens as a user would. The helpers do most of the driving. menu
 * long-presses a row of an expandable list and picks an entry that opens the export or import
 * panel. open starts the next activity and keeps its controller so a test can call pause(), which
 * saves that screen's settings. rows and texts flatten a list into strings, so assertions compare
 * what is shown. The tests rely on inherited fields and helpers such as servers, prefs(),
 * waitUntil, click and follow.
 */
package com.veltario.solutions.ihm;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.PropertyListParser;
import com.veltario.solutions.BPATestBase;
import com.veltario.solutions.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigTest extends BPATestBase {

	/** Long-presses a child row of the screen's expandable list and taps that MenuFragment entry. */
	static void menu(Activity a, int group, int child, int item) {
		ExpandableListView l = (ExpandableListView) a.findViewById(android.R.id.list);
		l.expandGroup(group);
		// The condition is already true, so this only gives the expansion one pass through
		// waitUntil before any row position is read.
		waitUntil("the rows", () -> true);
		// The flat position counts group headers and expanded children. For example, with group 0
		// collapsed, child 0 of group 1 sits at flat position 2 (header 0, header 1, then the
		// child). getChildAt wants an index among the laid-out rows, hence the subtraction of the
		// first visible position.
		int flat = l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		// performLongClick returns whether a handler consumed the press, so the assertion fails
		// when no context menu reacted.
		assertTrue(l.getChildAt(flat - l.getFirstVisiblePosition()).performLongClick());
		waitUntil("the menu", () -> a.findViewById(item) != null && a.findViewById(item).isShown());
		click(a, item);
		// The start_export button marks the export or import panel as open, so callers can type
		// into its fields or pick from its list right after.
		waitUntil("the config screen", () -> a.findViewById(R.id.start_export) != null);
	}

	/** Starts the activity that from started, keeping its controller (pause() saves its settings). */
	static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
		// Takes the intent that from started; the assertion below fails if another screen was
		// launched.
		Intent next = nextStarted(from);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, next).setup();
		// Screens without a loader_container pass at once; the others pass once their loader is no
		// longer visible.
		waitUntil("the screen", () -> c.get().findViewById(R.id.loader_container) == null
				|| c.get().findViewById(R.id.loader_container).getVisibility() != View.VISIBLE);
		return c;
	}

	/** The rows of the screen's list as shown: their texts, and a ✓ when checked. */
	static List<String> rows(View list) {
		ListView l = (ListView) list.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<>();
		// getView with a null convertView builds a fresh view for each position, so every row is
		// read, not only those laid out on screen.
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			rows.add(texts(l.getAdapter().getView(i, null, l)).trim());
		return rows;
	}

	static String texts(View v) {
		// Gives each TextView a leading space, plus " ✓" when it is also a checked Checkable. For
		// example, a checked row "Company" yields " Company ✓".
		if (v instanceof TextView)
			return " " + ((TextView) v).getText() + (v instanceof Checkable && ((Checkable) v).isChecked() ? " ✓" : "");
		String s = "";
		// The ViewGroup test in the loop condition makes a view that is neither text nor group
		// contribute nothing. Children are joined depth-first, so two TextViews "A" and "B" give "
		// A B".
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	static void tapRow(Activity a, String row) {
		ListView l = (ListView) a.findViewById(android.R.id.list);
		// The row is found by its shown text, so a checked row must be named with its " ✓", as in
		// "Compose email ✓".
		l.performItemClick(null, rows(l).indexOf(row), 0);
	}

	/** DragSortListView: a long press on the row, a move over the target row and a release. */
	static void drag(Activity a, String row, int to) {
		ListView l = (ListView) a.findViewById(android.R.id.list);
		// Delegates to the inherited index-based drag, using the row's current index as the
		// source.
		drag(l, rows(l).indexOf(row), to);
	}

	static void waitForMessage(String text) {
		waitUntil(text, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			TextView m = d == null ? null : (TextView) d.findViewById(android.R.id.message);
			// contentEquals compares the message as a CharSequence, so styled dialog text matches
			// without conversion.
			return d.isShowing() && m != null && text.contentEquals(m.getText());
		});
	}

	static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waiting for the dismissal keeps a later dialog check from matching this one.
		waitUntil("the dialog's answer", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** From a site: the Contacts list, its settings screen and the item details settings screen. */
	static ListActivity[] contactsSettings(SharepointSite site) {
		clickChild(site, 0, 0);
		ListItems items = follow(site, ListItems.class);
		// The settings button is used only after the items have loaded.
		waitUntil("the items", () -> items.findViewById(R.id.loader_container).getVisibility() == View.GONE);
		click(items, R.id.params);
		ListActivity settings = follow(items, ListItemsSettings.class);
		((ListView) items.findViewById(android.R.id.list)).performItemClick(null, 1, 0);
		ListItemDetails details = follow(items, ListItemDetails.class);
		click(details, R.id.params);
		// Index 0 is the list's settings screen and index 1 the item-details settings screen.
		return new ListActivity[] { settings, follow(details, ListItemDetailsSettings.class) };
	}

	/** On the open import screen: the configuration's preview, Import and Yes. */
	static void importConfig(Activity a, String row) {
		View screen = a.findViewById(R.id.bottom_container);
		// The list of configurations fills in asynchronously, and its adapter appears only once it
		// is loaded.
		waitUntil("the configurations", () -> ((ListView) screen.findViewById(android.R.id.list)).getAdapter() != null);
		((ListView) screen.findViewById(android.R.id.list)).performItemClick(null, rows(screen).indexOf(row), 0);
		// On the import panel the start_export button is the Import action; the positive button
		// below is the confirming Yes. The result is not awaited here, so callers wait for the
		// message.
		click(a, R.id.start_export);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Sends a file to the configuration service as john's configuration of the Team Site. */
	static void send(String name, String file) throws Exception {
		// The name serves as both the configuration name and the file name. ConfigSiteUrl is
		// URL-encoded because it contains ':' and '/'.
		HttpURLConnection post = (HttpURLConnection) new URL(servers.getConfigUrl() + "?mode=json&action=SendConfig&ConfigName="
				+ name + "&FileName=" + name + "&UserName=john&Mail=john%40demo.local&ConfigSiteUrl="
				+ URLEncoder.encode(servers.getSharePointUrl() + "/sites/demo/team", "UTF-8")).openConnection();
		// setDoOutput makes the connection send a body, which turns it into a POST.
		post.setDoOutput(true);
		post.getOutputStream().write(file.getBytes(StandardCharsets.UTF_8));
		// Asking for the response code is what sends the request and waits for the service's
		// answer.
		assertEquals(200, post.getResponseCode());
	}

	/**
	 * Turns a plist array into a list. With a null key, the elements are kept as they are;
	 * otherwise each element is read as a map and its value for key is kept. For example,
	 * [{KeyNameField=Company}] with "KeyNameField" gives [Company].
	 */
	static List<Object> values(Object array, String key) {
		List<Object> list = new ArrayList<>();
		for (Object o : (Object[]) array)
			list.add(key == null ? o : ((Map<?, ?>) o).get(key));
		return list;
	}

	@Test
	public void exportSendsTheChosenListSettingsOfTheSite() throws Exception {
		HomeActivity home = signIn();
		SharepointSite site = openSite(home, 0);
		ListActivity[] settings = contactsSettings(site);
		settings[0].getListView().performItemClick(null, 0, 0);
		ActivityController<SelectFields> fields = open(settings[0], SelectFields.class);
		// Row 0 of SelectFields is the "Displayed Fields" heading, so dropping Company at 1 makes
		// it the first displayed field.
		drag(fields.get(), "Company", 1);
		// pause() is what stores the new field order, so it must run before the next settings
		// screen opens.
		fields.pause();
		settings[0].getListView().performItemClick(null, 1, 0);
		ActivityController<ShortCutIconsList> icons = open(settings[0], ShortCutIconsList.class);
		// Tapping toggles the row, so Compose email is turned off and Open map turned on.
		tapRow(icons.get(), "Compose email ✓");
		tapRow(icons.get(), "Open map");
		icons.pause();
		settings[0].getListView().performItemClick(null, 3, 0);
		ActivityController<SearchSettingsList> search = open(settings[0], SearchSettingsList.class);
		tapRow(search.get(), "Company ✓");
		search.pause();
		settings[1].getListView().performItemClick(null, 0, 0);
		ActivityController<ChildListsActivity> childs = open(settings[1], ChildListsActivity.class);
		// Row 0 is the "Displayed child lists" heading, so Projects becomes the first child list.
		drag(childs.get(), "Projects", 1);
		childs.pause();
		// Projects: only its lookup fields are saved, nothing for its child lists or search fields
		SiteTest.longPressChild(site, 0, 1, R.id.item3);
		ActivityController<LookupFields> lookups = ItemDetailsTest.next(site, LookupFields.class);
		waitUntil("the fields", () -> lookups.get().findViewById(R.id.loader_container).getVisibility() == View.GONE);
		// Confirms the lookup fields screen through its addAccount button.
		click(lookups.get(), R.id.addAccount);

		// Entry item3 opens the export panel; item2 opens the import panel.
		menu(home, 1, 0, R.id.item3);
		click(home, R.id.start_export);
		// An empty name is rejected on the device, before anything is sent.
		assertEquals("The Configuration Name is Missing", dialogMessage());
		((EditText) home.findViewById(R.id.edt_name)).setText("Sales setup");
		((EditText) home.findViewById(R.id.edt_desc)).setText("Open map first");
		click(home, R.id.start_export);
		waitForMessage("Configuration saved");
		assertEquals("Configuration exported successfully.",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

		String demo = servers.getSharePointUrl() + "/sites/demo";
		Map<String, String> c = servers.config.stored("Sales setup");
		// The stored ConfigDate is compared with Utils.onlyDateAsString(), so it is the day the
		// test runs.
		assertEquals(List.of("Open map first", Utils.onlyDateAsString(), demo, "john", "Demo Site"),
				List.of(c.get("Description"), c.get("ConfigDate"), c.get("URL"), c.get("UserName"), c.get("configSiteName")));
		Map<?, ?> lists = (Map<?, ?>) PropertyListParser.parse(c.get("plist").getBytes(StandardCharsets.UTF_8)).toJavaObject();
		// Lists are keyed by site URL followed by list title, for example demo + "Contacts".
		Map<?, ?> list = (Map<?, ?>) lists.get(demo + "Contacts");
		Map<?, ?> projects = (Map<?, ?>) lists.get(demo + "Projects");
		assertTrue(projects.containsKey("ListID") && !projects.containsKey("ORDERCHILDS") && !projects.containsKey("SearchKeys"));
		assertEquals(List.of("Company", "WorkPhone", "Email"),
				values(((Map<?, ?>) list.get("SelectedFields")).get("OptionsList"), "KeyNameField"));
		// Shortcuts are stored as row indices. Start call (0) stays checked, Compose email (1) was
		// turned off and Open map (3) turned on, which leaves "0" and "3".
		assertEquals(List.of("0", "3"), values(((Map<?, ?>) list.get("ShortCut")).get("OptionsList"), null));
		List<Object> keys = values(list.get("SearchKeys"), "Name");
		assertTrue(keys.contains("Title") && !keys.contains("Company"));
		assertEquals(List.of("Projects"), values(((Map<?, ?>) list.get("ORDERCHILDS")).get("OptionsList"), null));

		// imported back, with Projects saved without displayed fields or shortcuts
		assertFalse(projects.containsKey("SelectedFields") || projects.containsKey("ShortCut"));
		ok();
		menu(home, 1, 0, R.id.item2);
		// The row text joins the configuration name with its creator line, as flattened by texts.
		importConfig(home, "Sales setup Created by:  john");
		waitForMessage("Configuration imported successfully.");
	}

	@Test
	public void anExportEndsWhenHomeIsRecreatedDuringTheUpload() {
		// The test builds its own controller so that it can recreate Home.
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, signIn().getIntent()).setup();
		waitUntil("the sites", () -> home.get().findViewById(R.id.loader_container).getVisibility() == View.GONE);
		menu(home.get(), 1, 0, R.id.item3);
		((EditText) home.get().findViewById(R.id.edt_name)).setText("Turned");
		((EditText) home.get().findViewById(R.id.edt_desc)).setText("During the upload");
		PausedExecutorService upload = new PausedExecutorService();
		// Export work queued through AsyncTask is held in this executor instead of running at
		// once.
		ShadowPausedAsyncTask.overrideExecutor(upload);
		click(home.get(), R.id.start_export);
		// Resetting the executor lets later tasks run normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		home.recreate(); // the device turns
		// The held upload runs only now, after the recreation, against the instance that is gone.
		upload.runAll();
		upload.shutdown();
		// Idling the main looper runs the task's main-thread completion.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("During the upload", servers.config.stored("Turned").get("Description"));
	}

	@Test
	public void importAppliesTheChosenConfigurationToTheListSettingsScreens() {
		HomeActivity home = signIn();
		menu(home, 1, 0, R.id.item2);
		View screen = home.findViewById(R.id.bottom_container);
		waitUntil("the configurations", () -> ((ListView) screen.findViewById(android.R.id.list)).getAdapter() != null);
		// The seeded configuration is the first row.
		assertEquals("Contacts setup Created by:  john", rows(screen).get(0)); // the seed, then any exported here
		importConfig(home, "Contacts setup Created by:  john");
		waitForMessage("Configuration imported successfully.");
		ok();
		// opening a list from its site clears its search keys (SharepointSite), so they are read here
		assertEquals(Set.of("Title", "Company"), prefs().getSearchSettingsPref("{A1000000-0000-4000-8000-000000000001}"));

		ListActivity[] settings = contactsSettings(openSite(home, 0));
		settings[0].getListView().performItemClick(null, 0, 0);
		assertEquals(List.of("Displayed Fields", "Full Name", "Company", "Business Phone", "Available Fields"),
				rows(open(settings[0], SelectFields.class).get().getWindow().getDecorView()).subList(0, 5));
		settings[0].getListView().performItemClick(null, 1, 0);
		assertEquals(List.of("Start call ✓", "Compose email ✓", "Add to calendar", "Open map", "Add to contacts ✓",
				"Display picture", "Open link"), rows(open(settings[0], ShortCutIconsList.class).get().getWindow().getDecorView()));
		settings[1].getListView().performItemClick(null, 0, 0);
		assertEquals(List.of("Displayed child lists", "Projects", "Available child lists", "Project Tasks"),
				rows(open(settings[1], ChildListsActivity.class).get().getWindow().getDecorView()));
	}

	@Test
	public void errorsOfTheServiceAreShown() throws Exception {
		SharepointSite site = openSite(signIn(), 0);
		menu(site, 1, 0, R.id.item3);
		((EditText) site.findViewById(R.id.edt_name)).setText("  ");
		((EditText) site.findViewById(R.id.edt_desc)).setText("Team");
		click(site, R.id.start_export);
		waitForMessage("The configuration name is missing");
		ok();
		// Back closes the panel so the next menu call can reopen it.
		site.onBackPressed();

		// a truncated configuration file is not imported
		String plist = servers.config.stored("Contacts setup").get("plist");
		// Half the length of the seeded plist cuts it mid-document.
		send("Truncated", plist.substring(0, plist.length() / 2));
		menu(site, 1, 0, R.id.item2);
		importConfig(site, "Truncated Created by:  john");
		waitForMessage("The configuration could not be imported.");
		ok();
		site.onBackPressed();

		// an answer without its response object lists nothing
		send("answer", "{\"code\":\"0\",\"status\":\"OK\",\"result\":[]}");
		// Points the service at the stored answer file, so the import list is read from it.
		prefs().setConfigServiceUrl(servers.getConfigUrl() + "/files/answer.plist");
		menu(site, 1, 0, R.id.item2);
		View screen = site.findViewById(R.id.bottom_container);
		waitUntil("the configurations", () -> ((ListView) screen.findViewById(android.R.id.list)).getAdapter() != null);
		assertEquals(List.of(), rows(screen));
		site.onBackPressed();

		// A path with no file behind it.
		prefs().setConfigServiceUrl(servers.getConfigUrl() + "/files/none");
		menu(site, 1, 0, R.id.item2);
		waitForMessage("Configuration file not found");
	}
}

/*
 * Robolectric tests that items of the demo site's lists are handed to the device's apps. They
 * cover a calendar insert intent, rows written through the contacts provider, a document viewer or
 * an in-app web view, a web view sign-in for a site answering 403, and a geo intent for the map.
 * openList signs in and opens a list, and row and addToEntry address items past the list's header.
 * The Contacts provider records every insert in a static list, which its test clears first. One
 * test starts a local HttpServer to serve downloads that fail.
 */
package com.veltario.solutions.ihm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ActionMenuView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sun.net.httpserver.HttpServer;
import com.veltario.solutions.BPATestBase;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.ListItem;
import com.veltario.solutions.entities.Site;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/** Calendar, contacts, documents, web pages and map, handed to the device's apps. */
public class DeviceAppsTest extends BPATestBase {

	/** From Home, opens the list at that index of the Demo Site and waits for its items. */
	static ListItems openList(int index) {
		SharepointSite site = openSite(signIn(), 0);
		clickChild(site, 0, index);
		ListItems items = follow(site, ListItems.class);
		// More than two adapter rows means the header plus at least two items have arrived.
		waitUntil("the items", () -> itemRows(items).getAdapter() != null && itemRows(items).getAdapter().getCount() > 2);
		return items;
	}

	/** The view of an item row (0 = first item, after the list's header). */
	static View row(ListItems items, int item) {
		// Adds 1 to skip the header, and builds a fresh view for that position.
		return itemRows(items).getAdapter().getView(item + 1, null, itemRows(items));
	}

	/** Long-presses an item and taps the menu's add-to entry (calendar or contacts). */
	static void addToEntry(ListItems items, int item, String entry) {
		ListView l = itemRows(items);
		// Calls the long-click listener directly with a null view, at the item's position past the
		// header.
		l.getOnItemLongClickListener().onItemLongClick(l, null, item + 1, 0);
		waitUntil("the menu", () -> items.findViewById(R.id.item4) != null);
		// The same item4 slot holds "Add to calendar" or "Add to contacts" depending on the list,
		// so its label is checked before it is tapped.
		assertEquals(entry, ((TextView) items.findViewById(R.id.item4)).getText().toString());
		items.findViewById(R.id.item4).performClick();
	}

	/** Taps the date field of that display name in a list of AddToCalendar. */
	static void pick(AddToCalendar cal, int list, String field) {
		ListView l = (ListView) cal.findViewById(list);
		// Starts at 1 to skip the first row. Every row whose field has that display name is
		// clicked.
		for (int p = 1; p < l.getCount(); p++)
			if (((Field) l.getItemAtPosition(p)).getDisplayName().equals(field))
				l.performItemClick(l.getChildAt(p), p, 0);
	}

	static AddToCalendar openCalendarForCustomerVisit() {
		// List 3, item 1 is the customer-visit event whose title and times the calendar tests
		// expect.
		ListItems items = openList(3);
		addToEntry(items, 1, "Add to calendar");
		return follow(items, AddToCalendar.class);
	}

	@Test
	public void addToCalendarHandsTheTitleAndThePickedDates() {
		AddToCalendar cal = openCalendarForCustomerVisit();
		pick(cal, R.id.list1, "Start Time");
		pick(cal, R.id.list2, "End Time");
		cal.findViewById(R.id.save_container).performClick();

		// The calendar hand-off is an insert intent for an event, with the item's times as epoch
		// milliseconds.
		Intent insert = shadowOf(cal).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("vnd.android.cursor.item/event", insert.getType());
		assertEquals("Customer visit", insert.getStringExtra("title"));
		assertEquals(Instant.parse("2024-05-14T12:00:00Z").toEpochMilli(), insert.getLongExtra("beginTime", 0));
		assertEquals(Instant.parse("2024-05-14T15:30:00Z").toEpochMilli(), insert.getLongExtra("endTime", 0));
	}

	@Test
	public void calendarAsksForBothDatesInOrder() {
		AddToCalendar cal = openCalendarForCustomerVisit();
		// Saving with no field picked is the first case checked.
		cal.findViewById(R.id.save_container).performClick();
		assertEquals("Please select a start date field.", dialogMessage());
		// End Time goes in the start list and Start Time in the end list, so the start comes after
		// the end.
		pick(cal, R.id.list1, "End Time");
		cal.findViewById(R.id.save_container).performClick();
		assertEquals("Please select an end date field.", dialogMessage());
		pick(cal, R.id.list2, "Start Time");
		cal.findViewById(R.id.save_container).performClick();
		assertEquals("The start date must be before the end date.", dialogMessage());
		// None of the three failed saves started an activity.
		assertNull(shadowOf(cal).getNextStartedActivity());
	}

	@Test
	public void aDateWithoutAnOffsetIsReportedInvalid() {
		ListItems items = openList(3);
		addToEntry(items, 1, "Add to calendar");
		// The intent is taken before the screen starts, so the item it carries can be changed
		// first.
		Intent open = nextStarted(items);
		((ListItem) open.getSerializableExtra("item")).getAttributes().put("ows_EventDate", "2024-05-14 12:00:00");
		AddToCalendar cal = start(AddToCalendar.class, open);
		pick(cal, R.id.list1, "Start Time");
		pick(cal, R.id.list2, "End Time");
		cal.findViewById(R.id.save_container).performClick();
		assertEquals("The start date is missing or invalid.", dialogMessage());
	}

	/** Records what reaches the device's contacts provider. */
	public static class Contacts extends ContentProvider {
		/**
		 * The list is static so a test can read what the app inserted. It persists across tests,
		 * which is why the test clears it.
		 */
		static final List<ContentValues> inserted = new ArrayList<>();
		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			inserted.add(values);
			// Returns the count as the new row's id, so the first insert answers uri/1.
			return Uri.withAppendedPath(uri, "" + inserted.size());
		}
		/**
		 * The remaining operations do nothing, since only inserts are recorded.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void addToContactsWritesTheItemThroughTheContactsProvider() {
		// Registering under ContactsContract.AUTHORITY sends the app's contact inserts to this
		// provider.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Contacts.inserted.clear();
		ListItems items = openList(0);
		addToEntry(items, 0, "Add to contacts");
		AddToContacts add = follow(items, AddToContacts.class);
		ListView fields = (ListView) add.findViewById(R.id.listAddItem);
		// The adapter's fresh view shows the prefilled first name.
		assertEquals("Alice", ((EditText) fields.getAdapter().getView(0, null, fields).findViewById(R.id.add_edt)).getText().toString());
		// The laid-out child is edited rather than a fresh adapter view, so the change goes
		// through the screen's own field.
		EditText firstName = (EditText) fields.getChildAt(0).findViewById(R.id.add_edt);
		assertTrue(firstName.requestFocus());
		firstName.setText("Alicia");
		click(add, R.id.addAccount);

		assertEquals("Contact added.", ShadowToast.getTextOfLatestToast());
		assertTrue(add.isFinishing());
		List<String> rows = new ArrayList<>();
		// Each insert becomes "mimetype data1 data2 data3". Per ContactsContract's columns, data2
		// holds the given name in the name row and the type code in the email and phone rows.
		for (ContentValues v : Contacts.inserted)
			rows.add(v.getAsString("mimetype") + " " + v.getAsString("data1") + " " + v.getAsString("data2") + " " + v.getAsString("data3"));
		// The first row, with all four values null, is the raw contact the data rows hang from.
		assertEquals(List.of("null null null null", "vnd.android.cursor.item/name null Alicia Smith",
				"vnd.android.cursor.item/organization Acme Corp null null", "vnd.android.cursor.item/email_v2 alice.smith@acme.example 2 null",
				"vnd.android.cursor.item/phone_v2 +33 1 23 45 67 01 3 null", "vnd.android.cursor.item/phone_v2 +33 6 12 34 56 01 2 null"), rows);
		// raw_contact_id is 1, taken from the uri the first insert returned.
		assertEquals(Long.valueOf(1), Contacts.inserted.get(1).getAsLong("raw_contact_id"));
	}

	@Test
	public void documentsAreDownloadedForAViewerAndPicturesShownInTheWebView() throws Exception {
		ListItems items = openList(4);
		// image3 of a document row opens the document.
		row(items, 0).findViewById(R.id.image3).performClick();
		DocumentActivity doc = follow(items, DocumentActivity.class);
		Intent view = nextStarted(doc);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals("report.pdf", view.getData().getLastPathSegment());
		// The viewer receives a local file that holds the whole downloaded document.
		assertTrue(new String(Files.readAllBytes(new File(view.getData().getPath()).toPath())).contains("(Quarterly report Q1 2024)"));

		row(items, 1).findViewById(R.id.image3).performClick();
		DocumentActivity picture = follow(items, DocumentActivity.class);
		assertEquals(servers.getSharePointUrl() + "/sites/demo/Shared%20Documents/logo.png",
				shadowOf((WebView) picture.findViewById(R.id.webview)).getLastLoadedUrl());
		// A picture stays in the web view, and no other app is started for it.
		assertNull(shadowOf(picture).getNextStartedActivity());

		WebView web = (WebView) picture.findViewById(R.id.webview);
		// an untrusted certificate: Continue loads the page again, without taking the certificate
		List<String> answers = new ArrayList<>();
		// Calls the web view client's error callback directly, with a handler that records the
		// answer it receives.
		shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
			@Override public void proceed() { answers.add("proceed"); }
			@Override public void cancel() { answers.add("cancel"); }
		}, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("localhost", "localhost", new Date(), new Date()), shadowOf(web).getLastLoadedUrl()));
		assertEquals("Unable to load page. Click continue to retry", dialogMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Continue answers the handler with cancel, not proceed, so the certificate is not
		// accepted; the page is instead loaded again once.
		assertEquals(List.of("cancel"), answers);
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}

	/** A download that fails leaves no file to be taken for the document, and the user's sign-in goes to the document's host only. */
	@Test
	public void aDocumentThatFailsToDownloadIsNotKept() throws Exception {
		ListItems items = openList(4);
		// Synchronized because the server's handler threads add to it while the test thread reads
		// it.
		List<String> signIns = Collections.synchronizedList(new ArrayList<>());
		// Port 0 lets the system pick a free port.
		HttpServer other = HttpServer.create(new InetSocketAddress(0), 0);
		String elsewhere = "http://127.0.0.1:" + other.getAddress().getPort();
		other.createContext("/", ex -> {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (ex.getRequestURI().getPath().startsWith("/cut/")) { // the connection drops after the first bytes
				// Declares 10000 bytes but writes only 8 before closing, so the client gets a body
				// cut short.
				ex.sendResponseHeaders(200, 10000);
				ex.getResponseBody().write("%PDF-1.4".getBytes());
			} else if (ex.getRequestURI().getPath().startsWith("/moved/")) { // moved to another host that asks for an NTLM sign-in
				ex.getResponseHeaders().set("Location", elsewhere + "/contract.pdf");
				ex.sendResponseHeaders(302, -1);
			} else {
				if (auth != null)
					signIns.add(auth);
				// The first request is challenged with a bare NTLM header, and any request that
				// carries Authorization gets an NTLM challenge message back. Every Authorization
				// header the server receives is recorded above.
				ex.getResponseHeaders().set("WWW-Authenticate", auth == null ? "NTLM"
						: "NTLM " + Base64.encode(new Type2Message(new Type1Message(), "SrvNonce".getBytes(), null).toByteArray()));
				ex.sendResponseHeaders(401, -1);
			}
			ex.close();
		});
		other.start();
		String here = "http://localhost:" + other.getAddress().getPort();
		try {
			// a document the server doesn't have (404), a download cut short, a document moved to another host
			for (String url : List.of(servers.getSharePointUrl() + "/sites/demo/Archives/report.pdf", here + "/cut/report.pdf", here + "/moved/contract.pdf")) {
				DocumentActivity doc = start(DocumentActivity.class, new Intent().putExtra("url", url));
				// The download is over once the screen's dialog is gone.
				waitUntil("the download", () -> doc.dialog == null);
				assertEquals(url, "Failed to download document !", ShadowToast.getTextOfLatestToast());
				assertTrue(doc.isFinishing());
				assertNull(shadowOf(doc).getNextStartedActivity());
			}
			// No request to the other host carried an Authorization header.
			assertEquals(List.of(), signIns);
		} finally {
			// stop(0) shuts the server down without waiting.
			other.stop(0);
		}
		// the list's report of the same name is then downloaded whole
		row(items, 0).findViewById(R.id.image3).performClick();
		DocumentActivity doc = follow(items, DocumentActivity.class);
		// A document of the same name as the one cut short now arrives complete.
		assertTrue(new String(Files.readAllBytes(new File(nextStarted(doc).getData().getPath()).toPath())).contains("(Quarterly report Q1 2024)"));
	}

	@Test
	public void aUrlFieldOfTheDetailsOpensInTheWebView() {
		ListItems items = openList(0);
		// Position 1 is the first item, past the header.
		itemRows(items).performItemClick(null, 1, 0);
		ListItemDetails details = follow(items, ListItemDetails.class);
		waitUntil("the details", () -> details.findViewById(R.id.loader_container).getVisibility() == View.GONE);
		ExpandableListView l = (ExpandableListView) details.findViewById(R.id.expandableList);
		ExpandableListAdapter a = l.getExpandableListAdapter();
		for (int c = 0; c < a.getChildrenCount(0); c++) {
			View v = a.getChildView(0, c, false, null, l);
			// Scans the children of group 0 and taps the value of the field whose title starts
			// with "Picture".
			if (((TextView) v.findViewById(R.id.title)).getText().toString().startsWith("Picture"))
				v.findViewById(R.id.value).performClick();
		}
		ShowUrlWebView web = follow(details, ShowUrlWebView.class);
		assertEquals("Picture", text(web, R.id.title));
		assertEquals(servers.getSharePointUrl() + "/sites/demo/Shared%20Documents/logo.png",
				shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
		// a quick second tap on back while the screen closes
		web.findViewById(R.id.back).performClick();
		// The second tap lands while the screen is already finishing.
		web.findViewById(R.id.back).performClick();
		assertTrue(web.isFinishing());
	}

	@Test
	public void aSiteAnswering403SignsInThroughTheWebViewAndKeepsItsCookies() throws Exception {
		HomeActivity home = signIn();
		clickChild(home, 1, 1);
		// The secure site is opened for a result, and the test takes that intent to start the
		// sign-in screen itself.
		ShadowActivity.IntentForResult auth = shadowOf(home).getNextStartedActivityForResult();
		String url = servers.getSharePointUrl() + "/sites/secure";
		assertEquals(url, auth.intent.getStringExtra("URL"));
		ActivityController<ShowUrlWebView> started = Robolectric.buildActivity(ShowUrlWebView.class, auth.intent);
		// Setting the calling activity lets the result set by the screen be read back.
		shadowOf(started.get()).setCallingActivity(home.getComponentName());
		ShowUrlWebView web = started.setup().get();
		// the copy entries sit in the overflow of the screen's action bar
		ArrayList<View> more = new ArrayList<>();
		waitUntil("the action bar's menu", () -> {
			// findViewsWithText appends to more, and the wait ends once the overflow button has
			// been found.
			web.getWindow().getDecorView().findViewsWithText(more, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
			return !more.isEmpty();
		});
		// The overflow button's parent ActionMenuView holds the screen's menu.
		Menu menu = ((ActionMenuView) more.get(0).getParent()).getMenu();
		assertEquals("Copy username", menu.findItem(R.id.copy_username).getTitle().toString());
		menu.performIdentifierAction(R.id.copy_password, 0);
		ClipboardManager clipboard = (ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(auth.intent.getStringExtra("password"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Password copied", ShadowToast.getTextOfLatestToast());
		WebView page = (WebView) web.findViewById(R.id.webView1);
		assertEquals(url, shadowOf(page).getLastLoadedUrl());

		// the web view shows the sign-in page, which the app fills and posts; the stand-in sets the cookies
		shadowOf(page).getWebViewClient().onPageFinished(page, url);
		HttpURLConnection post = (HttpURLConnection) new URL(url + "/_login").openConnection();
		// Redirects are not followed, so the Set-Cookie headers and Location of the login answer
		// can be read.
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		post.getOutputStream().write(("login=" + URLEncoder.encode(auth.intent.getStringExtra("user_id"), "UTF-8")
				+ "&passwd=" + URLEncoder.encode(auth.intent.getStringExtra("password"), "UTF-8")).getBytes());
		List<String> cookies = new ArrayList<>();
		post.getHeaderFields().forEach((k, v) -> {
			if ("Set-Cookie".equalsIgnoreCase(k))
				cookies.addAll(v);
		});
		assertEquals(2, cookies.size());
		// Puts the cookies into CookieManager for the site URL, where the app can read them when
		// the next page finishes.
		cookies.forEach(c -> CookieManager.getInstance().setCookie(url, c));
		// Finishing on the redirect target ends the sign-in; the screen then returns the cookies
		// and closes.
		shadowOf(page).getWebViewClient().onPageFinished(page, post.getHeaderField("Location"));

		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		for (ShadowLog.LogItem log : ShadowLog.getLogs()) // the session cookies stay out of the system log
			assertFalse(log.msg.contains(shadowOf(web).getResultIntent().getStringExtra("FedAuth")));
		// Delivers the web view's result to Home, which then opens the site.
		shadowOf(home).receiveResult(auth.intent, Activity.RESULT_OK, shadowOf(web).getResultIntent());
		Intent open = nextStarted(home);
		Site site = (Site) open.getSerializableExtra("selected_site");
		// Each cookie is compared in its "name=value; Path=/" form.
		assertTrue(cookies.contains("rtFa=" + site.getRtFa_cookie() + "; Path=/"));
		assertTrue(cookies.contains("FedAuth=" + site.getFedAuth_cookie() + "; Path=/"));
		SharepointSite secure = start(SharepointSite.class, open);
		waitUntil("the lists", () -> secure.findViewById(R.id.loader_container).getVisibility() == View.GONE);
		assertEquals(List.of("Secure Notes"), children(secure, 0));
	}

	@Test
	public void theSignInWebViewsAnswerOpensItsSiteAfterHomeWasRecreated() {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, signIn().getIntent()).setup();
		waitUntil("the sites", () -> home.get().findViewById(R.id.loader_container).getVisibility() == View.GONE);
		clickChild(home.get(), 1, 1);
		assertNotNull(shadowOf(home.get()).getNextStartedActivityForResult());
		home.recreate(); // the device turns while the web view is open
		Intent cookies = new Intent().putExtra("rtFa", "r").putExtra("FedAuth", "f");
		// The result arrives at the recreated instance, which still opens the secure site with the
		// returned cookies.
		shadowOf(home.get()).callOnActivityResult(HomeActivity.REQ_CODE, Activity.RESULT_OK, cookies);
		Site site = (Site) nextStarted(home.get()).getSerializableExtra("selected_site");
		assertEquals(List.of(servers.getSharePointUrl() + "/sites/secure", "r", "f"),
				List.of(site.getUrl(), site.getRtFa_cookie(), site.getFedAuth_cookie()));
	}

	@Test
	public void theMapShortcutShowsTheItemAddress() {
		// With only "Open map" chosen for the contacts list, image1 on each row is the map
		// shortcut.
		prefs().setShortcutIconPref("{A1000000-0000-4000-8000-000000000001}", new LinkedList<>(List.of("Open map")));
		ListItems items = openList(0);
		row(items, 0).findViewById(R.id.image1).performClick();
		BPAMap map = follow(items, BPAMap.class);
		Intent geo = nextStarted(map);
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		// q holds the item's address parts joined by commas.
		assertEquals("geo:0,0?q=12 rue de la Paix, Paris, 75002, France", Uri.decode(geo.getDataString()));
		assertTrue(map.isFinishing());
	}
}

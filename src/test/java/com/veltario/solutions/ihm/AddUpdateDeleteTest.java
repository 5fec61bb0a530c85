/*
 * End-to-end tests that add, update and delete list items. Each test signs in, opens a list of the
 * first site, drives the item form through its fields, pickers and dialogs, and saves. It then
 * checks what servers.sharePoint stored and what the list shows when brought back to the front.
 * Loading and saving run as background tasks, so every step waits on the main looper until a
 * loader hides or a dialog or fragment appears.
 */
package com.veltario.solutions.ihm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.github.dkharrat.nexusdialog.controllers.EditTextController;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltario.solutions.BPATestBase;
import com.veltario.solutions.entities.IBPAItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class AddUpdateDeleteTest extends BPATestBase {

	/** Opens the Demo Site list at that index; the controller lets the test bring the list back to the front. */
	static ActivityController<ListItems> openList(int index) {
		// Site 0 of Home's sites group; group 0 of the site screen holds its lists.
		SharepointSite site = openSite(signIn(), 0);
		clickChild(site, 0, index);
		// Built through a controller rather than start() so backTo can pause and resume this same
		// instance.
		ActivityController<ListItems> c = Robolectric.buildActivity(ListItems.class, nextStarted(site)).setup();
		waitForItems(c.get());
		return c;
	}

	static void waitForItems(Activity a) {
		waitUntil("the items", () -> a.findViewById(R.id.loader_container).getVisibility() == View.GONE);
	}

	/** The list comes to the front again after the form closed, and reloads. */
	static List<String> backTo(ActivityController<ListItems> c) {
		// The pause and resume imitate the form closing, and the resume starts the reload that
		// waitForItems waits for.
		c.pause().resume();
		waitForItems(c.get());
		return rows(c.get());
	}

	/** The texts each row of the list shows, "a|b|". */
	static List<String> rows(ListItems list) {
		ListView l = itemRows(list);
		List<String> rows = new ArrayList<>();
		// Skips header and footer views. For example, 1 header, 5 items and 1 footer give a count
		// of 7, so i runs from 1 to 5.
		for (int i = l.getHeaderViewsCount(); i < l.getAdapter().getCount() - l.getFooterViewsCount(); i++)
			rows.add(texts(l.getAdapter().getView(i, null, l), new StringBuilder()).toString());
		return rows;
	}

	static StringBuilder texts(View v, StringBuilder sb) {
		// Hidden texts are left out, and the depth-first walk gives the on-screen order, for
		// example "Mobile Billing|Closed|".
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			sb.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
		return sb;
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View root, Class<T> cls) {
		// Depth-first, returning the first match, which may be root itself.
		if (cls.isInstance(root))
			return (T) root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), cls);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Taps the button of the showing dialog that has this text. */
	static void press(String text) {
		waitUntil("the dialog", () -> ShadowDialog.getLatestDialog() != null);
		ArrayList<View> found = new ArrayList<>();
		// Matches views whose text contains the string, ignoring case; get(0) fails when nothing
		// matched.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		// A condition that is already true still idles the looper once, so the click's effects
		// run.
		waitUntil("the tap", () -> true);
	}

	static void type(AddUpdateItem form, String field, String text) {
		((EditTextController) form.getFormController().getElement(field)).getEditText().setText(text);
	}

	static void tap(AddUpdateItem form, String field) {
		// The value row of a form element opens its picker fragment or its date slider.
		form.getFormController().getElement(field).getView().findViewById(R.id.value_text).performClick();
	}

	static Fragment picker(AddUpdateItem form) {
		final Fragment[] f = new Fragment[1];
		// Waits for the fragment's view as well, since the list inside it is read next.
		waitUntil("the picker", () -> (f[0] = form.getSupportFragmentManager().findFragmentById(R.id.fragment_container)) != null
				&& f[0].getView() != null);
		return f[0];
	}

	/** Taps the field's row, then the picker's row showing that text. */
	static void pick(AddUpdateItem form, String field, String text) {
		tap(form, field);
		ListView l = (ListView) picker(form).getView().findViewById(android.R.id.list);
		waitUntil("the choices of " + field, () -> {
			ListAdapter a = l.getAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++)
				if (text.equals(form.getTextToShow((IBPAItem) a.getItem(i)))) {
					l.performItemClick(null, i, i);
					return true;
				}
			return false;
		});
		// The picker fragment is removed once a choice is made.
		waitUntil("the form", () -> form.getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null);
	}

	/** Saves the form, waits for the answer and returns its message. */
	static String save(AddUpdateItem form) {
		click(form, R.id.addAccount);
		waitUntil("the answer", () -> form.findViewById(R.id.loader_container).getVisibility() == View.GONE);
		return dialogMessage();
	}

	/** The stand-in's item of the list with that title, null if none. */
	static Map<String, String> stored(String list, String title) {
		for (Map<String, String> row : servers.sharePoint.items("/sites/demo", list))
			if (title.equals(row.get("Title")))
				return row;
		return null;
	}

	/** Long-presses the row at that index of the list, then taps the entry of its menu. */
	static void menu(ListItems list, int index, int entry) {
		ListView l = itemRows(list);
		int position = index + l.getHeaderViewsCount();
		// Calls the listener directly; the position is shifted past the header rows.
		l.getOnItemLongClickListener().onItemLongClick(l, null, position, position);
		waitUntil("the menu", () -> list.findViewById(entry) != null);
		click(list, entry);
	}

	@Test
	public void addAnItemWithEveryKindOfValue() {
		ActivityController<ListItems> c = openList(1);
		click(c.get(), R.id.addAccount);
		AddUpdateItem form = follow(c.get(), AddUpdateItem.class);
		type(form, "Title", "Mobile Billing");
		type(form, "Budget", "1234.5");
		tap(form, "Summary");
		((EditText) picker(form).getView().findViewById(R.id.desc)).setText("Bills on the phone.");
		// Back closes the summary editor and returns to the form.
		form.onBackPressed();
		tap(form, "StartDate");
		Dialog slider = ShadowDialog.getLatestDialog();
		// Month 2 is the third month, because months are zero-based.
		find(slider.getWindow().getDecorView(), DatePicker.class).updateDate(2025, 2, 14);
		TimePicker time = find(slider.getWindow().getDecorView(), TimePicker.class);
		time.setCurrentHour(9);
		time.setCurrentMinute(30);
		// The slider's Set button shows the platform's OK text.
		press("OK");
		pick(form, "Status", "Closed");
		pick(form, "Owner", "Jane Roe");
		pick(form, "Contact", "Claire Martin");
		assertEquals("Item added successfully.", save(form));

		Map<String, String> item = stored("Projects", "Mobile Billing");
		assertEquals("Bills on the phone.", item.get("Summary"));
		assertEquals("1234.5", item.get("Budget"));
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The expected text is the local 9:30 converted to UTC with a 'Z' suffix, so the check
		// holds in any time zone.
		assertEquals(utc.format(new GregorianCalendar(2025, 2, 14, 9, 30).getTime()), item.get("StartDate"));
		assertEquals("Closed", item.get("Status"));
		// Lookup values are stored as "id;#title".
		assertEquals("2;#Jane Roe", item.get("Owner"));
		assertEquals("3;#Claire Martin", item.get("Contact"));
		// Closing the result dialog finishes the form.
		press("OK");
		assertTrue(form.isFinishing());
		assertTrue(backTo(c).contains("Mobile Billing|Closed|"));
	}

	@Test
	public void aMultiLookupPagesItsItemsAndDropsAPageLoadedAfterItClosed() throws Exception {
		// One item per page (request timeout 30 s), so each page adds exactly one row.
		prefs().setSiteSettings(30, 1);
		ActivityController<ListItems> c = openList(2);
		click(c.get(), R.id.addAccount);
		AddUpdateItem form = follow(c.get(), AddUpdateItem.class);
		tap(form, "Stakeholders");
		Fragment picker = picker(form);
		ListView l = (ListView) picker.getView().findViewById(android.R.id.list);
		for (int page = 1; page <= 2; page++) {
			if (page > 1)
				l.getAdapter().getView(l.getAdapter().getCount() - 1, null, l).performClick();
			int items = page;
			// After page n, the adapter holds n items plus the footer.
			waitUntil("page " + page, () -> l.getAdapter() != null && l.getAdapter().getCount() - l.getFooterViewsCount() == items);
			assertEquals(1, l.getFooterViewsCount()); // more pages remain, one footer
		}

		// the next page is still loading when the user leaves the picker
		List<Runnable> loading = new ArrayList<>();
		// The page load's task is collected instead of run, so it is still pending when the picker
		// closes.
		ShadowPausedAsyncTask.overrideExecutor(loading::add);
		l.getAdapter().getView(l.getAdapter().getCount() - 1, null, l).performClick();
		ShadowPausedAsyncTask.overrideExecutor(null);
		form.onBackPressed();
		waitUntil("the picker closed", () -> picker.getActivity() == null);
		// The held load now runs after the picker is gone, and idling delivers its result on the
		// main thread.
		Thread t = new Thread(loading.get(0));
		t.start();
		t.join();
		shadowOf(Looper.getMainLooper()).idle();
		// The late page must not bring the picker back.
		assertNull(form.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
	}

	@Test
	public void saveWithARequiredFieldEmptySendsNothing() {
		ActivityController<ListItems> c = openList(1);
		int before = servers.sharePoint.items("/sites/demo", "Projects").size();
		click(c.get(), R.id.addAccount);
		AddUpdateItem form = follow(c.get(), AddUpdateItem.class);
		type(form, "Budget", "10");
		// The form rejects the save before sending, so the item count stays the same.
		assertEquals("Title is required", save(form));
		assertEquals(before, servers.sharePoint.items("/sites/demo", "Projects").size());
	}

	@Test
	public void updateAnItemFromItsMenu() {
		ActivityController<ListItems> c = openList(1);
		// Row 2's first text is its title.
		String old = rows(c.get()).get(2).split("\\|")[0];
		// item2 opens the form in edit mode, filled from the item.
		menu(c.get(), 2, R.id.item2);
		AddUpdateItem form = follow(c.get(), AddUpdateItem.class);
		assertEquals(old, form.getModel().getValue("Title"));
		tap(form, "StartDate"); // the slider opens at the item's date, 2024-03-10
		DatePicker date = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), DatePicker.class);
		// The slider opens at the item's stored date, not at the current time.
		assertEquals(List.of(2024, 2, 10), List.of(date.getYear(), date.getMonth(), date.getDayOfMonth()));
		// Cancel closes the slider without changing the field.
		press("Cancel");
		type(form, "Title", "Renamed project");
		pick(form, "Status", "Closed");
		assertEquals("Item updated successfully.", save(form));
		// The old title is gone, so the item was changed in place rather than added.
		assertNull(stored("Projects", old));
		assertEquals("Closed", stored("Projects", "Renamed project").get("Status"));

		press("OK");
		List<String> rows = backTo(c);
		int index = rows.indexOf("Renamed project|Closed|");
		assertEquals(2, index);
		// The +1 skips the list's header row.
		itemRows(c.get()).performItemClick(null, index + 1, index + 1);
		ListItemDetails details = follow(c.get(), ListItemDetails.class);
		waitForItems(details);
		String shown = texts(details.getWindow().getDecorView(), new StringBuilder()).toString();
		assertTrue(shown, shown.contains("Renamed project|Closed|"));
	}

	@Test
	public void deleteAnItemAfterConfirming() {
		ActivityController<ListItems> c = openList(1);
		String row = rows(c.get()).get(1);
		String title = row.split("\\|")[0];
		// item3 asks for confirmation before anything is deleted.
		menu(c.get(), 1, R.id.item3);
		assertEquals("Do you want to delete this item?", dialogMessage());
		press("Yes");
		waitForItems(c.get());
		// Waits on the server too, since its deletion and the list reload may finish in either
		// order.
		waitUntil("the deletion", () -> stored("Projects", title) == null);
		assertFalse(rows(c.get()).contains(row));
	}

	/** The gallery's answer to a pick: the picture's file path in the DATA column. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider; the test sets it before registering it.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// A single row whose DATA column gives the file path the app reads.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return "image/png"; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void uploadAPictureFromTheGallery() throws Exception {
		File png = File.createTempFile("pic", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// A 40×24 PNG, so the scaled size can be checked later.
			Bitmap.createBitmap(40, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Gallery.path = png.getPath();
		// The authority "gallery" matches the URI returned at 1266.
		Robolectric.setupContentProvider(Gallery.class, "gallery");

		// List 4 stores files; its upload is read back from Shared Documents.
		ActivityController<ListItems> c = openList(4);
		click(c.get(), R.id.addAccount);
		AddUpdateItem form = follow(c.get(), AddUpdateItem.class);
		// Opens the dialog for choosing the picture's source.
		click(form, R.id.clickable_textview);
		ShadowDialog.getLatestDialog().findViewById(R.id.choose_gallery).performClick();
		Intent pick = nextStarted(form);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/7")));
		waitUntil("the name question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		find(name.getWindow().getDecorView(), EditText.class).setText("Site photo");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The name dialog is followed by the size choice.
		waitUntil("the sizes", () -> ShadowDialog.getLatestDialog() != name);
		ShadowDialog.getLatestDialog().findViewById(R.id.small).performClick();
		waitUntil("the upload", () -> form.getModel().getValue("FileLeafRef") != null
				&& form.findViewById(R.id.loader_container).getVisibility() == View.GONE);

		String file = (String) form.getModel().getValue("FileLeafRef");
		// The name is the typed name, a space, the todayAsString stamp and ".jpg".
		assertTrue(file, file.matches("Site photo \\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.jpg"));
		byte[] bytes;
		try (InputStream in = new URL(servers.getSharePointUrl() + "/sites/demo/Shared%20Documents/" + file.replace(" ", "%20")).openStream()) {
			bytes = in.readAllBytes();
		}
		// 0xFF is the first byte of a JPEG, so the PNG was re-encoded.
		assertEquals(0xFF, bytes[0] & 0xFF);
		Bitmap stored = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// The small size divides both sides by 8: 40/8 = 5 and 24/8 = 3.
		assertEquals(5, stored.getWidth());
		assertEquals(3, stored.getHeight());
		form.onBackPressed();
		// The new file's row shows its name.
		assertTrue(backTo(c).contains(file + "|"));
	}
}

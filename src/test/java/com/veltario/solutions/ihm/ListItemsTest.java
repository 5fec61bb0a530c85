package com.veltario.solutions.ihm;

import static org.junit.Assert.*;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltario.solutions.BPATestBase;
import com.veltario.solutions.entities.CheckableField;
import com.veltario.solutions.entities.ListItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListItemsTest extends BPATestBase {

	static final String[] LISTS = { "Contacts", "Projects", "Project Tasks", "Activities", "Shared Documents", "Tickets" };

	static ListItems openList(String name) {
		SharepointSite site = openSite(signIn(), 0);
		clickChild(site, 0, List.of(LISTS).indexOf(name));
		ListItems li = follow(site, ListItems.class);
		waitLoaded(li);
		return li;
	}

	static void waitLoaded(ListItems li) {
		waitUntil("the items", () -> li.findViewById(R.id.loader_container).getVisibility() == View.GONE);
	}

	static ListView rows(ListItems li) {
		return ((PullToRefreshListView) li.findViewById(R.id.listAccounts)).getRefreshableView();
	}

	static List<String> column(ListItems li, String field) {
		List<String> t = new ArrayList<>();
		ListAdapter a = rows(li).getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++)
			if (a.getItem(i) instanceof ListItem)
				t.add((String) ((ListItem) a.getItem(i)).getAttributes().get("ows_" + field));
		return t;
	}

	/** The "show more" footer, as the user sees it at the end of the list. */
	static View footer(ListItems li) {
		ListView l = rows(li);
		return l.getFooterViewsCount() == 0 ? null : l.getAdapter().getView(l.getAdapter().getCount() - 1, null, l);
	}

	static void longClick(ListItems li, int row) {
		ListView l = rows(li);
		l.getOnItemLongClickListener().onItemLongClick(l, null, row + 1, 0);
	}

	/** The field values of the stand-in's items of a Demo Site list (live maps). */
	@SuppressWarnings("unchecked")
	static List<Map<String, String>> serverItems(String list) throws Exception {
		Object store = get(servers.sharePoint, "store");
		List<Map<String, String>> values = new ArrayList<>();
		for (Object web : (List<?>) get(store, "webs"))
			if (get(web, "path").equals("/sites/demo"))
				for (Object l : (List<?>) get(web, "lists"))
					if (get(l, "title").equals(list))
						for (Object it : (List<?>) get(l, "items"))
							values.add((Map<String, String>) get(it, "values"));
		return values;
	}

	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void openAListPagesRefreshesAndFiltersFavourites() throws Exception {
		prefs().setSiteSettings(30, 3);
		ListItems li = openList("Projects");
		assertEquals("All Items", text(li, R.id.selected_view));
		assertEquals(List.of("Website Redesign", "Mobile App", "Data Migration"), column(li, "Title"));

		footer(li).performClick();
		waitLoaded(li);
		footer(li).performClick();
		waitLoaded(li);
		assertEquals(8, column(li, "Title").size());
		assertEquals("Legacy Shutdown", column(li, "Title").get(7));
		assertNull(footer(li));

		serverItems("Projects").get(0).put("Title", "Website Relaunch");
		rows(li).scrollListBy(-10000); // back to the top
		pull(li.findViewById(R.id.listAccounts));
		waitLoaded(li);
		assertEquals(List.of("Website Relaunch", "Mobile App", "Data Migration"), column(li, "Title"));

		longClick(li, 1);
		waitUntil("the menu", () -> li.findViewById(R.id.item1) != null);
		li.findViewById(R.id.item1).performClick();
		click(li, R.id.checkbox_star);
		assertEquals(List.of("Mobile App"), column(li, "Title"));
	}

	@Test
	public void switchTheViewInTheViewsPanel() {
		ListItems li = openList("Projects");
		click(li, R.id.selected_view);
		waitUntil("the views panel", () -> li.getSupportFragmentManager().findFragmentByTag("views_fragment") != null);
		ListView panel = ((BPAListViewsFragment) li.getSupportFragmentManager().findFragmentByTag("views_fragment")).getListView();
		int open = -1;
		for (int i = 0; i < panel.getAdapter().getCount(); i++)
			if (panel.getAdapter().getItem(i).toString().contains("Open Projects") || ((com.veltario.solutions.entities.BPAView) panel.getAdapter().getItem(i)).getDisplayName().equals("Open Projects"))
				open = i;
		panel.performItemClick(null, open, 0);
		waitLoaded(li);
		assertEquals("Open Projects", text(li, R.id.selected_view));
		assertEquals(List.of("Analytics Dashboard", "Customer Portal", "Data Migration", "Website Redesign"), column(li, "Title"));
	}

	@Test
	public void searchOnlyInTheChosenSearchFields() {
		ListItems li = openList("Contacts");
		click(li, R.id.params);
		ListItemsSettings settings = follow(li, ListItemsSettings.class);
		settings.getListView().performItemClick(null, 3, 0);
		ActivityController<SearchSettingsList> c = Robolectric.buildActivity(SearchSettingsList.class, nextStarted(settings)).setup();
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
		search(li, "Globex");
		assertEquals(List.of(), column(li, "Title"));
		search(li, "");
		assertEquals(List.of("Smith", "Dupont", "Martin", "Brown"), column(li, "Title"));
	}

	static void search(ListItems li, String keyword) {
		AutoCompleteTextView box = (AutoCompleteTextView) li.findViewById(R.id.search);
		box.performClick();
		box.setText(keyword);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitLoaded(li);
	}
}

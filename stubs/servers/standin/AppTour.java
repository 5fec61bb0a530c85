/*
 * The app's start in its host: the stand-in servers and the app from its launcher (SplashScreen) under
 * Robolectric, going screen by screen as a user does and printing what each screen shows.
 * Run: mvn -q test -Dtest=AppTour (see README).
 */
package standin;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltario.solutions.BPATestBase;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.ihm.HomeActivity;
import com.veltario.solutions.ihm.ListItemDetails;
import com.veltario.solutions.ihm.ListItems;
import com.veltario.solutions.ihm.Login;
import com.veltario.solutions.ihm.R;
import com.veltario.solutions.ihm.SharepointSite;
import com.veltario.solutions.ihm.SplashScreen;

import org.junit.Test;

/**
 * Walks the app screen by screen under Robolectric, from the launcher through sign-in, a site and
 * a list to one item's details, waiting where lists and details fill in later. print walks each
 * decor view depth-first and skips any view that is not visible, along with its children. It reads
 * list rows from their adapters rather than from child views and tags editable fields.
 */
public class AppTour extends BPATestBase {

	@Test
	public void tour() {
		System.out.println("Stand-ins: SharePoint " + servers.getSharePointUrl() + ", sign-in " + servers.getAuthUrl()
				+ ", configuration " + servers.getConfigUrl());
		SplashScreen splash = start(SplashScreen.class, null);
		show(splash);
		Login login = follow(splash, Login.class);
		show(login);
		System.out.println("-- types john@demo.local / demo123 and taps Connect");
		HomeActivity home = signIn();
		((ExpandableListView) home.findViewById(android.R.id.list)).expandGroup(0);
		show(home);
		System.out.println("-- taps Demo Site");
		SharepointSite site = openSite(home, 0);
		show(site);
		System.out.println("-- taps Projects");
		clickChild(site, 0, 1);
		ListItems items = follow(site, ListItems.class);
		ListView rows = itemRows(items);
		waitUntil("the items", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 2);
		show(items);
		System.out.println("-- taps the first item");
		rows.performItemClick(null, 1, 0);
		ListItemDetails details = follow(items, ListItemDetails.class);
		waitUntil("the details", () -> details.findViewById(R.id.loader_container).getVisibility() == View.GONE);
		show(details);
	}

	/** Prints the texts a screen shows, in layout order. */
	static void show(Activity a) {
		System.out.println("== " + a.getClass().getSimpleName());
		print(a.getWindow().getDecorView());
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof ExpandableListView) {
			ExpandableListView l = (ExpandableListView) v;
			ExpandableListAdapter a = l.getExpandableListAdapter();
			for (int g = 0; g < a.getGroupCount(); g++) {
				print(a.getGroupView(g, true, null, l));
				for (int c = 0; c < a.getChildrenCount(g); c++)
					print(a.getChildView(g, c, false, null, l));
			}
		} else if (v instanceof ListView) {
			ListView l = (ListView) v;
			for (int i = 0; i < l.getCount(); i++)
				if (l.getItemAtPosition(i) instanceof IBPAItem)
					System.out.println("     - " + ((IBPAItem) l.getItemAtPosition(i)).getTitle());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + (v instanceof EditText ? "[field] " : "") + ((TextView) v).getText());
		}
	}
}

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
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.veltario.solutions.BPATestBase;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.ihm.HomeActivity;
import com.veltario.solutions.ihm.Login;
import com.veltario.solutions.ihm.R;
import com.veltario.solutions.ihm.SplashScreen;

import org.junit.Test;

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
			for (int g = 0; g < l.getExpandableListAdapter().getGroupCount(); g++) {
				System.out.println("  [" + ((IBPAItem) l.getExpandableListAdapter().getGroup(g)).getTitle() + "]");
				for (int c = 0; c < l.getExpandableListAdapter().getChildrenCount(g); c++)
					System.out.println("     - " + ((IBPAItem) l.getExpandableListAdapter().getChild(g, c)).getTitle());
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + (v instanceof EditText ? "[field] " : "") + ((TextView) v).getText());
		}
	}
}

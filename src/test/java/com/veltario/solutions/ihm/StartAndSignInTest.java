/*
 * Robolectric tests of start-up and sign-in. The splash screen leads to `Login` before any sign-in
 * and to `HomeActivity` after one. A sign-in stores the sites the service returns, while a failed
 * one shows the service's message and stores no site. The remember-me box decides whether `Login`
 * is filled in next time. `typeCredentials` fills the form and taps connect, and `siteTitles`
 * reads the stored site titles through `SiteProviderManager`.
 */
package com.veltario.solutions.ihm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;

import com.veltario.solutions.BPATestBase;
import com.veltario.solutions.dao.SiteProviderManager;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.Site;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StartAndSignInTest extends BPATestBase {

	static Login typeCredentials(Login login, String user, String password, boolean remember) {
		((EditText) login.findViewById(R.id.usernameEt)).setText(user);
		((EditText) login.findViewById(R.id.passwordEt)).setText(password);
		((CheckBox) login.findViewById(R.id.rememberCheck)).setChecked(remember);
		click(login, R.id.connect_btn);
		return login;
	}

	static List<String> siteTitles() {
		List<String> titles = new ArrayList<>();
		for (IBPAItem site : SiteProviderManager.getInstance(RuntimeEnvironment.getApplication()).getAllSharepointSites())
			titles.add(site.getTitle());
		return titles;
	}

	@Test
	public void firstStartGoesToLoginAndAfterSignInToHome() {
		Login login = follow(start(SplashScreen.class, null), Login.class);
		typeCredentials(login, "john@demo.local", "demo123", false);
		follow(login, HomeActivity.class);
		assertEquals(List.of("Demo Site", "Secure Site"), siteTitles());
		// the stored sites and their accounts are in the app's private storage only
		assertTrue(login.getDatabasePath("BPA_SOLUTION_DB").exists());
		assertFalse(new File(login.getExternalFilesDir(null), "BPA_SOLUTION_DB").exists());

		// A second start, after the sign-in, goes straight to Home.
		follow(start(SplashScreen.class, null), HomeActivity.class);
	}

	@Test
	public void aSiteTheServiceNoLongerGivesIsRemovedAloneAtSignIn() {
		// The stored Demo Site's URL is rewritten with a capital D as a URL the service no longer
		// gives; the next sign-in leaves the site titles as before and Demo Site still a favourite
		// under its current URL.
		SiteProviderManager sitePM = SiteProviderManager.getInstance(signIn());
		String demo = servers.getSharePointUrl() + "/sites/demo";
		sitePM.setSiteFavouriteState(demo, true);
		Site old = sitePM.getSiteByUrl(demo);
		old.setUrl(servers.getSharePointUrl() + "/sites/Demo"); // as the service once wrote it
		sitePM.insertOrUpdateSite(old);

		signIn();
		assertEquals(List.of("Demo Site", "Secure Site"), siteTitles());
		assertTrue(sitePM.isSiteFavourite(demo));
	}

	@Test
	public void wrongPasswordOrEmptyFieldShowsTheServiceMessage() {
		Login login = start(Login.class, null);
		for (String[] credentials : new String[][] { { "john@demo.local", "wrong" }, { "", "" } }) {
			typeCredentials(login, credentials[0], credentials[1], false);
			// The connect button is enabled again once the answer has come; both a wrong password
			// and empty fields give the same message, start nothing and store no site.
			waitUntil("the answer", () -> login.findViewById(R.id.connect_btn).isEnabled());
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			assertEquals("Login ou mot de passe incorrect", dialogMessage().trim());
			ShadowDialog.getLatestDialog().dismiss();
		}
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(siteTitles().isEmpty());
	}

	@Test
	public void rememberMeFillsTheFieldsNextTime() {
		typeCredentials(start(Login.class, null), "jane@demo.local", "jane123", true);
		Login again = start(Login.class, null);
		assertEquals("jane@demo.local", text(again, R.id.usernameEt));
		assertEquals("jane123", text(again, R.id.passwordEt));

		// Signing in with remember-me off leaves the next `Login` with an empty user field.
		typeCredentials(again, "jane@demo.local", "jane123", false);
		assertEquals("", text(start(Login.class, null), R.id.usernameEt));
	}

}

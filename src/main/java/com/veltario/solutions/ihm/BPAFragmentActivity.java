package com.veltario.solutions.ihm;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltario.solutions.dao.AccountProviderManager;
import com.veltario.solutions.dao.ChoicesProviderManager;
import com.veltario.solutions.dao.ContentTypesProviderManager;
import com.veltario.solutions.dao.FieldsProviderManager;
import com.veltario.solutions.dao.ListItemsProviderManager;
import com.veltario.solutions.dao.ListsProviderManager;
import com.veltario.solutions.dao.SiteProviderManager;
import com.veltario.solutions.dao.ViewsProviderManager;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.utils.BPAManager;
import com.veltario.solutions.utils.BPAPrefsManager;
import com.veltario.solutions.utils.ISynchroListener;
import com.veltario.solutions.utils.InternetAvailability;
import com.veltario.solutions.utils.OnInternetAvailableListener;

/**
 * Base of the app's screens: shared managers and DAO, online/offline mode (lamp and tabs),
 * contextual menu, sync and connectivity callbacks. Subclasses call setContentView and bind the
 * shared views (root, loader_container, loadingTxt, lamp, online, offline, star) after
 * super.onCreate, so the views are read here only once they may exist.
 */
public class BPAFragmentActivity extends FragmentActivity implements IBPAActivity, ISynchroListener, OnInternetAvailableListener {

	static final String TAG = BPAFragmentActivity.class.getSimpleName();

	protected BPAManager mManager;
	protected BPAPrefsManager prefsManager;

	protected ListsProviderManager listPM;
	protected FieldsProviderManager fieldsPM;
	protected SiteProviderManager sitePM;
	protected ViewsProviderManager viewsPM;
	protected ContentTypesProviderManager contentPM;
	protected ListItemsProviderManager listItemPM;
	protected ChoicesProviderManager choicesPM;
	protected AccountProviderManager accountPM;

	protected LinearLayout loader_container;
	protected TextView loadingTxt;
	protected RelativeLayout root;
	protected ImageView lamp;
	protected TextView online;
	protected TextView offline;
	protected CheckBox star;

	/** Set while the contextual menu is shown; ListItems reads it to pop the menu on back. */
	protected MenuFragment menuFragment;
	/**
	 * Set by a subclass before super.onCreate: whether the first connectivity report may show an
	 * alert. Only the home screen sets it.
	 */
	protected boolean isAlert;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mManager = BPAManager.getInstance();
		prefsManager = BPAPrefsManager.getInstance(getApplicationContext());

		listPM = ListsProviderManager.getInstance(getApplicationContext());
		fieldsPM = FieldsProviderManager.getInstance(getApplicationContext());
		sitePM = SiteProviderManager.getInstance(getApplicationContext());
		viewsPM = new ViewsProviderManager(getApplicationContext());
		contentPM = new ContentTypesProviderManager(getApplicationContext());
		// getInstance also sets the static list manager that updateItem relies on.
		listItemPM = ListItemsProviderManager.getInstance(getApplicationContext());
		choicesPM = ChoicesProviderManager.getInstance(getApplicationContext());
		accountPM = new AccountProviderManager(getApplicationContext());

		// The connectivity receiver is registered once for the whole app, on the application
		// context. Registering delivers the current state at once, with an alert only if the
		// first screen asked for one.
		if (BPAManager.isFirstRun) {
			InternetAvailability ia = InternetAvailability.getInstance(getApplicationContext());
			mManager.setInternetNotifier(this);
			ia.setAlertRequired(isAlert);
			ia.register();
			BPAManager.isFirstRun = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The screen in front receives the sync and connectivity events.
		mManager.setSyncNotifier(this);
		mManager.setInternetNotifier(this);
		refreshConnectionViews();
	}

	/**
	 * Shows the online/offline mode: the lamp image and, on the home screen, the active tab.
	 */
	protected void refreshConnectionViews() {
		boolean isOnline = prefsManager.isOnline();
		if (lamp != null)
			lamp.setImageResource(isOnline ? R.drawable.lamp_on : R.drawable.lamp_off);
		if (online != null && offline != null) {
			if (isOnline) {
				online.setBackgroundResource(R.drawable.btn_bg);
				offline.setBackgroundColor(getResources().getColor(R.color.bgBtnGray));
			} else {
				offline.setBackgroundResource(R.drawable.btn_bg);
				online.setBackgroundColor(getResources().getColor(R.color.bgBtnGray));
			}
		}
	}

	/** Switches between online and offline mode. */
	public void onLampClicked() {
		if (prefsManager.isOnline())
			onOffLineClicked();
		else
			onOnLineClicked();
	}

	/** Online mode needs a connection; without one the mode stays offline and a message is shown. */
	public void onOnLineClicked() {
		if (InternetAvailability.getInstance(getApplicationContext()).isInternetAvailable()) {
			prefsManager.setOnline(true);
			refreshConnectionViews();
		} else {
			BPAManager.displayMsgInDialog(R.string.no_internet, this);
		}
	}

	public void onOffLineClicked() {
		prefsManager.setOnline(false);
		refreshConnectionViews();
	}

	/**
	 * A lost connection switches the app to offline mode; it never switches back to online by
	 * itself.
	 */
	@Override
	public void onInternetStatusChanged(boolean isAvailable, boolean isAlertRequired) {
		Log.i(TAG, "internet available: " + isAvailable + " alert: " + isAlertRequired);
		if (!isAvailable && prefsManager.isOnline()) {
			prefsManager.setOnline(false);
			// The notifier may be a screen that has already been closed.
			if (isAlertRequired && !isFinishing())
				BPAManager.displayMsgInDialog(R.string.no_internet, this);
		}
		refreshConnectionViews();
	}

	/**
	 * Adds the menu over the whole window and disables the screen underneath until the menu is
	 * closed. setFavorite must precede the menu's view creation.
	 */
	@Override
	public void showContextualMenu(String type, boolean isFavorite) {
		menuFragment = MenuFragment.newInstance(type);
		menuFragment.setFavorite(isFavorite);
		if (root != null)
			BPAManager.setViewGroupEnabled(root, false);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.down_in, R.anim.down_out, R.anim.up_in, R.anim.up_out);
		transaction.add(android.R.id.content, menuFragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Called by the menu before it is popped with onBackPressed. menuFragment is left set, since
	 * ListItems.onBackPressed needs it to pop the menu instead of leaving.
	 */
	@Override
	public void onMenuCanceled() {
		if (root != null)
			BPAManager.setViewGroupEnabled(root, true);
	}

	/** Subclasses store the favourite state; the base only enables the screen again. */
	@Override
	public void AddItemToFavorites() {
		Log.i(TAG, "add to favorites: " + getSelectedItem());
		if (root != null)
			BPAManager.setViewGroupEnabled(root, true);
	}

	@Override
	public void RemoveItemFromFavorites() {
		Log.i(TAG, "remove from favorites: " + getSelectedItem());
		if (root != null)
			BPAManager.setViewGroupEnabled(root, true);
	}

	@Override
	public IBPAItem getSelectedItem() {
		return mManager.getSelectedItem();
	}

	/** Only screens that show site menus (home, site) import or export configurations. */
	@Override
	public void startImportConfig() {
	}

	@Override
	public void startExportConfig() {
	}

	/** Pops every fragment, the menu included, before the screen finishes. */
	protected void emptyBackStack() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0)
			fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		menuFragment = null;
	}

	/** May be called from a background thread; overrides post UI work with runOnUiThread. */
	@Override
	public void onSyncStarted() {
	}

	@Override
	public void onSyncFinished() {
	}
}

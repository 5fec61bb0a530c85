/*
 * Loads the list of sites in the background, either from the local database when offline (unless
 * this is a login) or from the server through an authentication request. On a non-String server
 * response, the local database is reconciled: sites no longer returned are deleted, and each
 * returned site is upserted together with its account. Whichever path runs, the resulting list is
 * published to the BPAManager singleton and the raw response is returned. The class is abstract,
 * so it must be subclassed to run.
 */
package com.veltario.solutions.com;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.veltario.solutions.dao.AccountProviderManager;
import com.veltario.solutions.dao.SiteProviderManager;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.Site;
import com.veltario.solutions.utils.BPAManager;
import com.veltario.solutions.utils.BPAPrefsManager;

import java.util.LinkedList;

public abstract class LoadSites extends AsyncTask<String, LinkedList<IBPAItem>, Object> {

	private Context context;
	private BPAPrefsManager prefsManager;
	private BPAManager mManager;
	private AccountProviderManager accountPM;
	private SiteProviderManager sitePM;
	private static final String TAG = LoadSites.class.getSimpleName();
	/**
	 * When true, the network path is taken even if preferences report the app offline.
	 */
	private boolean isLogin = false;

	public LoadSites(Context context, boolean isLogin) {
		this.context = context;
		this.isLogin = isLogin;
		mManager = BPAManager.getInstance();
		prefsManager = BPAPrefsManager.getInstance(context);
		accountPM = new AccountProviderManager(context);
		sitePM = SiteProviderManager.getInstance(context);
	}

	@Override
	protected Object doInBackground(String... params) {

		Object response ;

		LinkedList<IBPAItem> sites = new LinkedList<IBPAItem>();

		if (!prefsManager.isOnline() && !isLogin) {
			//if we are offline, fetch sites from the database
			response = sitePM.getAllSharepointSites();
			sites.addAll((LinkedList<IBPAItem>)response);
		}
		else {
			// params must hold at least two elements; indexes 0 and 1 are passed to the request.
			response = SoapHelper.authenticationRequest(params[0], params[1]); //perform online authentification
			// A String response skips every database change, so sites stays empty and an empty
			// list is published.
			if (!(response instanceof String)){
				sites.addAll((LinkedList<IBPAItem>)response);

				//Update local Database using the new List of sites
				LinkedList<IBPAItem> localSites = sitePM.getAllSharepointSites();
				// Example: local holds A and B and the server returns only A, so B's row is
				// deleted.
				for(IBPAItem item : localSites){
					String site_url = ((Site)item).getUrl();
					if(!mManager.isSiteExist(sites,site_url)){
						boolean isDeleted = sitePM.deleteSite(site_url);
						Log.i(TAG, ">>> Site " + ((Site)item).getTitle() + " was "+(isDeleted?"":"not")+"deleted");
					}
				}

				//Add new sites to the database
				for (IBPAItem site : sites) {
					// The account is saved first so its id is on the site before the site row is
					// written.
					int accountId = accountPM.insertOrUpdateAccount(((Site)site).getUser_account());
					((Site)site).getUser_account().setAccount_id(accountId);
					sitePM.insertOrUpdateSite((Site)site);
				}

				Log.i("", "**************sites size after update: " + sites.size());
			}
		}
		//adding sites to singleton
		BPAManager.getInstance().setLogin_sites(sites);
		return response;

	}
}

/*
 * Runs the home screen: an expandable, pull-to-refresh list whose group 0 holds three favorite
 * categories and group 1 holds SharePoint sites. onCreate wires the views and starts fillLists,
 * which builds BPACollection off the UI thread and then installs the adapter. A pull gesture runs
 * getSites, which replaces only group 1's items. Clicking a site opens it directly, or, when its
 * result code is 403, first opens an authentication web view whose cookies come back through
 * onActivityResult. Opening the settings, import or export fragment sets isFragment and disables
 * the UI through setEnabled until onBackPressed restores it, while selected_site is shared by the
 * click, favorite, import/export and result handlers.
 */
package com.veltario.solutions.ihm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltario.solutions.com.LoadSites;
import com.veltario.solutions.com.SoapHelper;
import com.veltario.solutions.entities.BPAGroup;
import com.veltario.solutions.entities.BPAItemEnum;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.Site;
import com.veltario.solutions.ihm.adapters.BPAGenericExpandableListAdapter;
import com.veltario.solutions.utils.BPAFonts;
import com.veltario.solutions.utils.BPAManager;
import com.veltario.solutions.utils.BPAPrefsManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 
 * Home
 * 
 */
public class HomeActivity extends BPAFragmentActivity {

	private final String TAG = HomeActivity.class.getSimpleName();
	/**
	 * True while a fragment opened by the params button, startImportConfig or startExportConfig
	 * fills bottom_container; the list click handlers do nothing while it is set, and
	 * onBackPressed clears it.
	 */
	private boolean isFragment = false;
	/**
	 * Last site chosen by a click or long click in group 1; favorites, import/export and
	 * onActivityResult all dereference it, so they need a site to have been chosen first.
	 */
	private Site selected_site;
	/**
	 * Set by onClearCache so the next fillLists run builds an empty site group instead of loading
	 * sites; fillLists resets it after one use.
	 */
	private boolean isToClearCache = false;

	/**
	 * Rebuilt by every fillLists run: index 0 is the favorites group and index 1 the SharePoint
	 * sites group, and the click handlers and getSites rely on that order.
	 */
	private ArrayList<IBPAItem> BPACollection;

	/**
	 * Kept so onBackPressed can stop a refresh that is still running.
	 */
	private getSites mSitesAsync;
	private BPAGenericExpandableListAdapter adapter;
	private boolean firstIn = true;
	/**
	 * Request code of the authentication web view, matched in onActivityResult.
	 */
	static final int REQ_CODE = 1;

	private PullToRefreshExpandableListView sites_list;
	private RelativeLayout hiding_view;
	private ImageView params;
	private ImageView logout;
	private TextView title;

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Assigned before super.onCreate so the flag is already set while the base class runs its
		// own onCreate.
		isAlert = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The site whose sign-in web view may answer after this activity was recreated
		if (savedInstanceState != null)
			selected_site = (Site) savedInstanceState.getSerializable("selected_site");

		// loader_container, loadingTxt and root are base class fields, filled here.
		loader_container = (LinearLayout) findViewById(R.id.loader_container);
		loadingTxt = (TextView) findViewById(R.id.loadingTxt);
		loadingTxt.setText(R.string.loading_sites);
		root = (RelativeLayout) findViewById(R.id.root);

		hiding_view = (RelativeLayout) findViewById(R.id.hiding_view);
		hiding_view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// consumes clicks so the views underneath stay blocked
			}
		});
		params = (ImageView) findViewById(R.id.params);
		lamp = (ImageView) findViewById(R.id.lamps);
		logout = (ImageView) findViewById(R.id.back);
		offline = (TextView) findViewById(R.id.offline);
		online = (TextView) findViewById(R.id.onligne);
		title = (TextView) findViewById(R.id.title);

		/* Set font */
		offline.setTypeface(BPAFonts.getFont_segoe());
		online.setTypeface(BPAFonts.getFont_segoe());
		title.setTypeface(BPAFonts.getFont_segoe());

		params.setImageResource(R.drawable.setting_selector);

		logout.setImageResource(R.drawable.logout_selector);
		// Logging out zeroes the stored last login time and finishes this activity, so back does
		// not return to the home screen.
		logout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				/* Logout */
				prefsManager.setLastLoginTime(0L);
				/* To login activity */
				Intent intent = new Intent(HomeActivity.this, Login.class);
				startActivity(intent);
				overridePendingTransition(R.anim.down_in, R.anim.down_out);
				finish();
			}
		});
		title.setText(R.string.home);

		sites_list = (PullToRefreshExpandableListView) findViewById(R.id.sites_list);
		sites_list.getRefreshableView().setSelector(R.drawable.list_selector);

		ProgressBar mHeaderProgress = (ProgressBar) findViewById(R.id.pull_to_refresh_progress);
		mHeaderProgress.setProgressDrawable(getResources().getDrawable(
				R.drawable.image_for_rotation));

		sites_list
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ExpandableListView> refreshView) {
						// A new task is built on every pull because an AsyncTask can only be
						// executed once.
						mSitesAsync = new getSites(HomeActivity.this);
						mSitesAsync.execute(BPAPrefsManager.getInstance(
								HomeActivity.this).getUsername(),
								BPAPrefsManager.getInstance(HomeActivity.this)
										.getPassword());
					}
				});

		sites_list.getRefreshableView().setOnGroupClickListener(
				new ExpandableListView.OnGroupClickListener() {

					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						// Returning false lets the list expand or collapse the group as usual.
						return false;
					}

				});

		/* on prefs button click, swap the menu layout (activity to fragment) */
		params.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The guard keeps repeated taps from stacking more settings fragments.
				if (!isFragment) {
					FragmentTransaction transaction = getSupportFragmentManager()
							.beginTransaction();
					transaction.setCustomAnimations(R.anim.down_in,
							R.anim.down_out, R.anim.up_in, R.anim.up_out);
					transaction
							.replace(R.id.bottom_container,
									new SettingsFragment());
					// Added to the back stack so back removes the fragment; onBackPressed then
					// clears isFragment and enables the UI again.
					transaction.addToBackStack(null);
					transaction.commit();
					isFragment = true;
					setEnabled(false);
				}
			}
		});

		offline.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				/* Switch to offline mode functions */
				onOffLineClicked();
			}
		});

		online.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				/* Switch to online mode functions */
				onOnLineClicked();
			}
		});

		lamp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onLampClicked();
			}
		});

		/*
		 * on site child click, computes the site url and start site activity for
		 * lists and libraries
		 */
		sites_list.getRefreshableView().setOnChildClickListener(
				new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						if (!isFragment) {
							// Group 1 holds sites; any other group is the favorites group, whose
							// children are the three categories.
							if (groupPosition == 1) {
								selected_site = (Site) BPACollection.get(
										groupPosition).getGroup_items()
										.get(childPosition);
								Log.d(TAG,
										"getResult_code $$$$ "
												+ selected_site
														.getResult_code());
								// A 403 result means the site needs a browser sign-in: the web
								// view gets the URL and credentials, and onActivityResult opens
								// the site once it returns RESULT_OK.
								if (selected_site.getResult_code() != HttpURLConnection.HTTP_FORBIDDEN) {

									Intent intent = new Intent(
											HomeActivity.this,
											SharepointSite.class);
									intent.putExtra("selected_site",
											selected_site);
									Log.e("selected_site",
											" URL = "
													+ selected_site.getUrl());
									Log.e("selected_site",
											" UserId = "
													+ selected_site
															.getUser_account()
															.getLogin());

									startActivity(intent);
									overridePendingTransition(
											R.anim.left_in, R.anim.left_out);
								} else {
									Intent i = new Intent(HomeActivity.this,
											ShowUrlWebView.class);
									i.putExtra("title", "Authentication");
									i.putExtra("URL", selected_site.getUrl());
									i.putExtra("user_id", selected_site
											.getUser_account().getLogin());
									i.putExtra("password", selected_site
											.getUser_account().getPassword());
									startActivityForResult(i, REQ_CODE);
									overridePendingTransition(
											R.anim.left_in, R.anim.left_out);
								}
							} else {
								int title_id = 0;
								String type = "";

								// Positions 0, 1 and 2 match the order in which fillLists adds the
								// favorite sites, lists and items groups.
								if (childPosition == 0) {
									title_id = R.string.fav_sites;
									type = BPAItemEnum.site.toString();
								} else if (childPosition == 1) {
									title_id = R.string.fav_lists;
									type = BPAItemEnum.list.toString();
								} else if (childPosition == 2) {
									title_id = R.string.fav_items;
									type = BPAItemEnum.item.toString();
								}
								Intent intent = new Intent(HomeActivity.this,
										FavoritesSites.class);
								intent.putExtra("title", title_id);
								intent.putExtra("type", type);
								startActivity(intent);
								overridePendingTransition(R.anim.left_in,
										R.anim.left_out);
							}
						}
						return false;
					}
				});

		/* on site long click, show context menu */
		sites_list.getRefreshableView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						boolean isHandled = false;

						if (!isFragment) {
							// The code treats id as a packed position and decodes the item type,
							// group and child from it.
							long packedPosition = id;
							int itemType = ExpandableListView
									.getPackedPositionType(packedPosition);

							/* Item is a child */
							if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

								int groupPos = ExpandableListView
										.getPackedPositionGroup(packedPosition);
								int childPos = ExpandableListView
										.getPackedPositionChild(packedPosition);

								// Only sites in group 1 open the menu, flagged with whether the
								// site's URL is a favorite; a long click on any child still
								// returns true and so consumes the event.
								if (groupPos == 1) {

									selected_site = (Site) BPACollection.get(
											groupPos).getGroup_items()
											.get(childPos);
									mManager.setSelectedItem(selected_site);
									Log.d(TAG,
											"site url: "
													+ selected_site.getUrl());
									showContextualMenu(
											BPAItemEnum.site.toString(),
											sitePM.isSiteFavourite(selected_site
													.getUrl()));
								}
								isHandled = true;
							}
						}

						return isHandled;

					}
				});

		// Initial load of both groups; the list stays disabled until it finishes.
		new fillLists().execute();

	}

	/**
	 * Get the selected site
	 * 
	 * @return {@link Site}
	 */
	public Site getSelectedSite() {
		// Null until a site has been clicked, unless restored in onCreate.
		return selected_site;
	}

	/** {@inheritDoc} */
	@Override
	public void AddItemToFavorites() {
		super.AddItemToFavorites();
		/* Mark item as favourite */
		sitePM.setSiteFavouriteState(selected_site.getUrl(), true);
	}

	/** {@inheritDoc} */
	@Override
	public void RemoveItemFromFavorites() {
		super.RemoveItemFromFavorites();
		/* Remove item from favourites */
		sitePM.setSiteFavouriteState(selected_site.getUrl(), false);
	}

	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {

		// super runs first and pops the settings fragment or finishes the activity; then either
		// the UI is re-enabled or a running refresh is stopped.
		super.onBackPressed();

		if (isFragment) {
			isFragment = false;
			setEnabled(true);
		} else if (mSitesAsync != null) {
			// The static SoapHelper.shouldStop flag is set along with cancelling the task.
			SoapHelper.shouldStop = true;
			mSitesAsync.cancel(true);
			mSitesAsync = null;
		}
		BPAManager.setViewGroupEnabled(root, true);
	}

	/** Clear the cache and fill lists again */
	public void onClearCache() {
		// fillLists reads and resets the flag, producing an empty site group.
		isToClearCache = true;
		new fillLists().execute();
	}

	/**
	 * Enable or disable all UI components
	 * 
	 * @param enabled
	 *            <b>true</b> if the components will become enabled,
	 *            <b>false</b> otherwise.
	 */
	private void setEnabled(boolean enabled) {

		// While disabled, hiding_view is shown and absorbs clicks that would reach the views under
		// it.
		hiding_view.setVisibility(enabled ? View.GONE : View.VISIBLE);
		sites_list.getRefreshableView().setEnabled(enabled);
		online.setEnabled(enabled);
		offline.setEnabled(enabled);
		params.setEnabled(enabled);
		logout.setEnabled(enabled);
		lamp.setEnabled(enabled);

	}

	/** {@inheritDoc} */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so a recreated activity still has the site when the sign-in web view returns its
		// result.
		outState.putSerializable("selected_site", selected_site);
	}

	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQ_CODE && resultCode == RESULT_OK) {

			// With no data the site is still opened, just without new cookies.
			if (data != null) {
				// The cookies are stored on the site object, so SharepointSite receives them
				// inside the serialized extra.
				selected_site.setRtFa_cookie(data.getStringExtra("rtFa"));
				selected_site.setFedAuth_cookie(data.getStringExtra("FedAuth"));
			}

			Intent intent = new Intent(HomeActivity.this, SharepointSite.class);
			intent.putExtra("selected_site", selected_site);

			startActivity(intent);
			overridePendingTransition(R.anim.left_in, R.anim.left_out);

		}

	}

	/** {@inheritDoc} */
	@Override
	public void startImportConfig() {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.setCustomAnimations(R.anim.down_in, R.anim.down_out,
				R.anim.up_in, R.anim.up_out);
		// Uses selected_site's URL, so a site must have been chosen by a long click first.
		transaction.replace(R.id.bottom_container, ImportConfigFragment
				.newInstance(selected_site.getUrl()));
		transaction.addToBackStack(null);
		transaction.commit();
		isFragment = true;
		setEnabled(false);

	}

	/** {@inheritDoc} */
	@Override
	public void startExportConfig() {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.setCustomAnimations(R.anim.down_in, R.anim.down_out,
				R.anim.up_in, R.anim.up_out);
		transaction.replace(R.id.bottom_container, ExportConfigFragment
				.newInstance(selected_site.getUrl()));
		transaction.addToBackStack(null);
		transaction.commit();
		isFragment = true;
		setEnabled(false);
	}

	/**
	 * Loading the site.
	 * 
	 */
	private class getSites extends LoadSites {

		public getSites(Context context) {
			super(context, false);
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			setEnabled(false);
		}

		@Override
		protected void onPostExecute(Object result) {
			// A String result is taken as a failure and leaves group 1 unchanged; any other result
			// replaces group 1's items.
			if (!(result instanceof String)) {
				((BPAGroup) BPACollection.get(1)).setGroup_items((LinkedList<IBPAItem>) result);
				adapter.notifyDataSetChanged();
			}
			// The UI is re-enabled and the refresh indicator stopped in both cases.
			setEnabled(true);
			sites_list.setSaveEnabled(true);
			sites_list.onRefreshComplete();
			cancel(true);
		}

	}

	/**
	 * Filling the list.
	 * 
	 */
	private class fillLists extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// The collection is replaced here on the background thread; the list only sees it once
			// onPostExecute builds a new adapter.
			BPACollection = new ArrayList<IBPAItem>();
			LinkedList<IBPAItem> favorites = new LinkedList<IBPAItem>();
			LinkedList<IBPAItem> login_sites;
			LinkedList<IBPAItem> ChekedLoginSites = new LinkedList<IBPAItem>();
			BPAGroup fav_collection, sharePointSites;

			// The three favorite groups are added in the order that the child-click handler maps
			// positions to.
			BPAGroup fav_sites = new BPAGroup("Favorite Sites",
					mManager.getFav_sites(), "fav_sites");
			BPAGroup fav_lists = new BPAGroup("Favorite Lists",
					mManager.getFav_lists(), "fav_lists");
			BPAGroup fav_items = new BPAGroup("Favorite Items",
					mManager.getFav_items(), "fav_items");

			favorites.add(fav_sites);
			favorites.add(fav_lists);
			favorites.add(fav_items);

			fav_collection = new BPAGroup("Favorites", favorites, "favorites");

			if (isToClearCache) {
				sharePointSites = new BPAGroup("Sharepoint Sites",
						new LinkedList<IBPAItem>(), "sites");
				isToClearCache = false;
			} else {

				// Sites are read from sitePM only once and then cached in mManager; later runs
				// reuse the cached list.
				if (mManager.getLogin_sites() == null) {
					mManager.setLogin_sites(sitePM.getAllSharepointSites());
				}
				login_sites = mManager.getLogin_sites();

				// Each cached site goes through SoapHelper.checkForSPSites on this background
				// thread and is then added to the group.
				for (IBPAItem site : login_sites)
				{
					if (SoapHelper.checkForSPSites((Site) site)) {
					}
					Log.e(TAG, ">>> checkForSPSites HomeActivity: " + site.getTitle());
					ChekedLoginSites.add(site);
				}

				sharePointSites = new BPAGroup("Sharepoint Sites",
						ChekedLoginSites, "sites");
			}

			// Favorites must be added first and sites second, since the handlers address the
			// groups by index.
			BPACollection.add(fav_collection);
			BPACollection.add(sharePointSites);

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loader_container.setVisibility(View.VISIBLE);
			setEnabled(false);

		}

		@Override
		protected void onPostExecute(Void result) {
			adapter = new BPAGenericExpandableListAdapter(HomeActivity.this,
					BPACollection);

			sites_list.getRefreshableView().setAdapter(adapter);
			sites_list.setSaveEnabled(true);
			sites_list.onRefreshComplete();

			// Expands the sites group, index 1, once the adapter is set.
			sites_list.getRefreshableView().expandGroup(1);
			loader_container.setVisibility(View.GONE);
			setEnabled(true);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

	}
}

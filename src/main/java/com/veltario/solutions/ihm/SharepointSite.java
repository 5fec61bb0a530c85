/*
 * Shows one site's lists and sub sites in a pull-to-refresh expandable list, with group 0 for
 * lists and group 1 for sub sites. The site comes in the intent, and fillSiteLists loads it:
 * online it fetches from the server, brings the local database in line and re-reads it; offline it
 * reads the database only. selected_group and all_sub_sites hold the full data, and taggleData
 * copies it, or only the favourites when isFav is set, into lists and sub_sites.
 * setExpandableListView then binds those to the list and the search box. isFragment is set while a
 * config fragment is shown and blocks clicks until back is pressed.
 */
package com.veltario.solutions.ihm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltario.solutions.com.SoapHelper;
import com.veltario.solutions.entities.BPAGroup;
import com.veltario.solutions.entities.BPAItemBase;
import com.veltario.solutions.entities.BPAItemEnum;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.ListObject;
import com.veltario.solutions.entities.Site;
import com.veltario.solutions.ihm.adapters.AutoCompleteSiteAdapter;
import com.veltario.solutions.ihm.adapters.ExpandableListAdapter;
import com.veltario.solutions.utils.BPAFonts;
import com.veltario.solutions.utils.BPAManager;
import com.veltario.solutions.utils.ViewHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.util.ArrayList;
import java.util.LinkedList;

public class SharepointSite extends BPAFragmentActivity {

	static final String TAG = SharepointSite.class.getSimpleName();
	/**
	 * selected_group keeps every list of the site, while list_group is rebuilt by taggleData
	 * around lists and holds only what is shown, so it may be filtered to favourites.
	 */
	private BPAGroup list_group, sub_site_group, selected_group;
	ArrayList<IBPAItem> all_sub_sites = new ArrayList<IBPAItem>();
	/**
	 * lists and sub_sites are cleared and refilled by each taggleData call and are the rows the
	 * adapter shows. Child positions in click handlers index straight into them.
	 */
	LinkedList<IBPAItem> lists = new LinkedList<IBPAItem>();
	LinkedList<IBPAItem> sub_sites = new LinkedList<IBPAItem>();
	private ExpandableListAdapter adapter;
	private PullToRefreshExpandableListView expandableListView;
	private AutoCompleteTextView search;
	private ImageView home;
	private RelativeLayout main_layout;
	private TextView title, loadingTxt, all, favories;
	private Site selected_site;
	private CheckBox favoryState;
	private boolean isFav = false;
	private boolean isFragment = false;
	private ImportConfigFragment importConfigFragment;
	private IBPAItem selected_item;
	/**
	 * Set to false just before code checks the star programmatically, so the checkbox listener
	 * skips its own toggle. The listener then sets it back to true.
	 */
	boolean isStarClicked = true;
	private LinearLayout loader_container;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharepoint_site);

		// root, lamp and the manager fields used below are not declared here and come from
		// BPAFragmentActivity.
		root = (RelativeLayout) findViewById(R.id.root);
		loader_container = (LinearLayout) findViewById(R.id.loader_container);
		title = (TextView) findViewById(R.id.title);
		loadingTxt = (TextView) findViewById(R.id.loadingTxt);
		all = (TextView) findViewById(R.id.all);
		favories = (TextView) findViewById(R.id.favories);

		importConfigFragment = new ImportConfigFragment();

		search = (AutoCompleteTextView) findViewById(R.id.search);
		search.setThreshold(1);

		home = (ImageView) findViewById(R.id.back);

		lamp = (ImageView) findViewById(R.id.lamps);

		main_layout = (RelativeLayout) findViewById(R.id.main_layout);
		// swallow clicks so they don't reach the views underneath
		main_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

			}
		});

		favoryState = (CheckBox) findViewById(R.id.favoryState);
		favoryState.setChecked(false);

		favoryState
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// A tap on the star itself toggles the filter. When favories or all
						// changed the checkbox, those handlers call toggleFavourites themselves,
						// so it runs only once.
						if (isStarClicked) {
							toggleFavourites();
						}
						isStarClicked = true;
					}
				});

		expandableListView = (PullToRefreshExpandableListView) findViewById(R.id.site_content_list);
		expandableListView.getRefreshableView().setSelector(
				R.drawable.list_selector);
		expandableListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ExpandableListView> refreshView) {

						// Pull-to-refresh runs the full load again, including the server sync when
						// online. onPostExecute calls onRefreshComplete to hide the indicator.
						new fillSiteLists().execute();

					}
				});

		// custom font
		title.setTypeface(BPAFonts.getFont_segoe());
		loadingTxt.setTypeface(BPAFonts.getFont_segoe());

		home.setImageResource(R.drawable.home_selector);

		// get the site sent
		if (getIntent().getExtras() != null) {
			selected_site = (Site) getIntent().getExtras().getSerializable(
					"selected_site");
		}
		if (selected_site != null) {
			title.setText(selected_site.getTitle());
		}

		// Loading starts before the click listeners are attached, but the controls stay disabled
		// from onPreExecute until onPostExecute.
		new fillSiteLists().execute();

		expandableListView.getRefreshableView().setOnGroupClickListener(
				new ExpandableListView.OnGroupClickListener() {

					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {

						return false;
					}
				});

		expandableListView.getRefreshableView().setOnChildClickListener(
				new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View view, int group_position, int child_position,
							long id) {

						if (!isFragment) {

							// Group 0 is always the lists group, because setExpandableListView
							// adds list_group first and sub_site_group second.
							if (group_position == 0) // lists
							{
								ListObject list = (ListObject) list_group
										.getGroup_items().get(child_position);
								Intent intent = new Intent(
										SharepointSite.this, ListItems.class);
								intent.putExtra("list", list);

								// Clears the saved search settings for this list id before
								// ListItems opens, so the list starts unfiltered.
								prefsManager.setSearchSettingsPref(
										list.getID(), null);

								startActivity(intent);
							} else // sub site
							{
								// sub_sites is the same collection that backs the displayed sub
								// site group, so child_position matches the filtered rows.
								Site sub_site = (Site) sub_sites
										.get(child_position);
								Log.i(">>>", sub_site.getTitle() + " ... "
										+ sub_site.getUser_account());
								Intent intent = new Intent(
										SharepointSite.this,
										SharepointSite.class);
								intent.putExtra("selected_site", sub_site);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}

							overridePendingTransition(R.anim.left_in,
									R.anim.left_out);
						}

						return false;
					}
				});

		expandableListView.getRefreshableView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, int position, long id) {

						boolean isReturn = false;

						if (!isFragment) {
							// The row id is read as a packed position. The menu opens only for
							// child rows; group rows return false and the long click is not
							// consumed.
							long packedPosition = id;
							boolean isFav = false;
							String type = "";

							if (ExpandableListView
									.getPackedPositionType(packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

								int groupPosition = ExpandableListView
										.getPackedPositionGroup(packedPosition);
								int childPosition = ExpandableListView
										.getPackedPositionChild(packedPosition);

								if (groupPosition == 0) {
									selected_item = list_group.getGroup_items()
											.get(childPosition);

									ListObject list = (ListObject) list_group
											.getGroup_items().get(childPosition);

									// The chosen item is stored in both selected_item and the
									// manager. Later menu actions cast selected_item to ListObject
									// or Site, so they depend on which group was pressed.
									mManager.setSelectedListObject((ListObject) selected_item);

									isFav = listPM.isListFavourite(list);
									type = BPAItemEnum.list.toString();
								} else {
									selected_item = sub_sites
											.get(childPosition);

									Log.i(">>>",
											((Site) selected_item).getUrl());
									isFav = sitePM
											.isSiteFavourite(((Site) selected_item)
													.getUrl());
									type = BPAItemEnum.site.toString();
								}

								// Menu choices come back through AddItemToFavorites,
								// RemoveItemFromFavorites, onSynchroClicked, onLookupFieldsClicked
								// or the config methods.
								showContextualMenu(type, isFav);

								isReturn = true;
							}

						}
						return isReturn;

					}
				});

		home.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		lamp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isFragment) {
					onLampClicked();
				}
			}
		});

		favories.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Acts only when the current mode is "all". The checkbox is checked with the
				// listener muted, then the filter switches to favourites.
				if (!isFragment && !isFav) {
					isStarClicked = false;
					favoryState.setChecked(true);
					toggleFavourites();

				}
			}
		});

		all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The reverse of the favories handler: acts only in favourites mode and switches
				// back to all items.
				if (!isFragment && isFav) {
					isStarClicked = false;
					favoryState.setChecked(false);
					toggleFavourites();
				}

			}
		});

		search.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isReturn = false;
				if (!isFragment && event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					// Enter only hides the keyboard. Items are opened from the dropdown, not from
					// typed text.
					case KeyEvent.KEYCODE_ENTER:
						hideKeyboard(getApplicationContext(), search);
						isReturn = true;
						break;

					default:
						break;
					}
				}
				return isReturn;

			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The manager is told which site is current each time the screen returns, since a sub site
		// screen may have changed it.
		mManager.setSelectedItem(selected_site);
		mManager.setItemToUpdate(false);
		// Each flag is reset after use, so each change triggers one reload from the local
		// database.
		if (mManager.isSyncConfigChanged()) {
			refreshListsForSync();
			mManager.setSyncConfigChanged(false);
		}

		if (mManager.isListUpdated()) {
			refreshListsForSync();
			mManager.setListUpdated(false);
		}

	}

	/**
	 * Static so any context can use it. It hides the keyboard using the window token of the given
	 * field.
	 */
	public static void hideKeyboard(Context p_context, EditText p_editText) {
		InputMethodManager l_imm = (InputMethodManager) p_context
				.getSystemService(INPUT_METHOD_SERVICE);
		l_imm.hideSoftInputFromWindow(p_editText.getWindowToken(), 0);
	}

	/**
	 * Flips isFav and swaps the button backgrounds so the active mode is highlighted. It then
	 * rebuilds the list with both groups expanded.
	 */
	private void toggleFavourites() {
		if (!isFav) {
			favories.setBackgroundResource(R.drawable.btn_bg);
			all.setBackgroundColor(getResources().getColor(R.color.bgBtnGray));
			isFav = true;
		} else {
			favories.setBackgroundColor(getResources().getColor(
					R.color.bgBtnGray));
			all.setBackgroundResource(R.drawable.btn_bg);
			isFav = false;
		}

		setExpandableListView(true);
	}

	/**
	 * Precondition: selected_group and all_sub_sites must already be set by a load, or this
	 * throws. In favourites mode each item is checked against the database, so an item just
	 * unfavourited disappears on the next call.
	 */
	private void taggleData() {
		sub_sites.clear();
		lists.clear();
		if (isFav) {
			sub_sites.addAll(getFavouriteSites(all_sub_sites));
			lists.addAll(getFavouriteLists(selected_group.getGroup_items()));

		} else {
			sub_sites.addAll(all_sub_sites);
			lists.addAll(selected_group.getGroup_items());
		}

		list_group = new BPAGroup(selected_group.getTitle(), lists,
				selected_group.getBPAType());
		// The sub site group is rebuilt each time with a fixed "Sub Sites" title and the "sites"
		// type.
		sub_site_group = new BPAGroup("Sub Sites", sub_sites, "sites");

	}

	private void refreshListsForSync() {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				Log.i(TAG, ">>> refreshListsForSync ");
			};

			@Override
			protected Boolean doInBackground(Void... params) {
				// Reads only the local database, not the server. It replaces selected_group and
				// all_sub_sites with what is stored for this site's URL.
				boolean ok = false;
				try {
					BPAGroup group = new BPAGroup();
					group.setTitle("Lists");
					group.setType("lists");
					group.getGroup_items().addAll(
							listPM.getAllSiteLists(selected_site.getUrl()));

					selected_group = group;

					all_sub_sites = sitePM.getSubSites(selected_site
							.getUrl());

					ok = true;
				} catch (Exception e) {
					e.printStackTrace();
				} // end catch

				return ok;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// The result is ignored, so the view is rebuilt even after a failed read, using
				// whatever the fields hold.
				setExpandableListView(true);
			}
		}.execute();
	}

	/**
	 * A new adapter is created on each call, so group expansion resets. shouldExpand opens both
	 * groups, and the initial load passes false to leave them closed.
	 */
	private void setExpandableListView(boolean shouldExpand) {
		taggleData();
		ArrayList<BPAGroup> site_content = new ArrayList<BPAGroup>();
		site_content.add(list_group);
		site_content.add(sub_site_group);

		adapter = new ExpandableListAdapter(SharepointSite.this, site_content,
				listPM);
		expandableListView.getRefreshableView().setAdapter(adapter);
		if (shouldExpand) {
			expandableListView.getRefreshableView().expandGroup(0, false);
			expandableListView.getRefreshableView().expandGroup(1, false);
		}

		// The suggestions are the shown rows only: lists first, then sub sites. In favourites
		// mode, search finds only favourites.
		final ArrayList<IBPAItem> auto_complete_lists = new ArrayList<IBPAItem>();
		auto_complete_lists.addAll(list_group.getGroup_items());
		auto_complete_lists.addAll(sub_sites);
		AutoCompleteSiteAdapter adapter = new AutoCompleteSiteAdapter(
				SharepointSite.this, auto_complete_lists);
		search.setAdapter(adapter);
		search.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The item is found again by the text of the tapped row rather than by position,
				// using getSelectedAutoCompleteItem.
				String title = ((TextView) view).getText().toString();

				IBPAItem selected_item = getSelectedAutoCompleteItem(title,
						auto_complete_lists);

				if (selected_item != null) {
					Intent intent = null;

					// Items typed as lists open ListItems. Any other type is treated as a site and
					// opens this screen for it, without the new-task flag used by child clicks.
					if (selected_item.getBPAType().equals(
							BPAItemEnum.list.toString())) {
						intent = new Intent(SharepointSite.this,
								ListItems.class);
						intent.putExtra("list", ((ListObject) selected_item));

					} else {
						intent = new Intent(SharepointSite.this,
								SharepointSite.class);
						intent.putExtra("selected_site", ((Site) selected_item));
					}

					startActivity(intent);

					overridePendingTransition(R.anim.left_in, R.anim.left_out);
					search.setText("");
				}

			}
		});
	}

	/**
	 * Exact, case-sensitive title match. Returns null for no match.
	 */
	private IBPAItem getSelectedAutoCompleteItem(String title,
			ArrayList<IBPAItem> list) {

		// The first match in list order wins. If a list and a sub site are both titled "Docs", the
		// list is returned because lists are added first.
		for (IBPAItem item : list) {
			if (item.getTitle().equals(title)) {
				return item;
			}

		}

		return null;

	}

	@Override
	public void AddItemToFavorites() {
		// The view is not rebuilt here. In favourites mode only favourites are shown, so adding
		// one changes nothing visible.
		super.AddItemToFavorites();
		((BPAItemBase) selected_item).setItemFavorite(true);

		// Lists are saved as ListObject, and anything else is saved by its site URL.
		if (selected_item.getBPAType().equals(BPAItemEnum.list.toString())) {
			listPM.setListFavouriteState(((ListObject) selected_item), true);
		} else {
			Log.i("", "set site to favorites....."
					+ ((Site) selected_item).getUrl());
			sitePM.setSiteFavouriteState(((Site) selected_item).getUrl(), true);
		}
	}

	@Override
	public void RemoveItemFromFavorites() {
		super.RemoveItemFromFavorites();

		boolean isOK = false;
		if (selected_item.getBPAType().equals(BPAItemEnum.list.toString())) {
			isOK = listPM.setListFavouriteState(
					((ListObject) selected_item), false);
		} else {
			isOK = sitePM
					.setSiteFavouriteState(((Site) selected_item).getUrl(),
							false);
		}

		// The view is rebuilt only if the database update succeeded and the favourites filter is
		// on, because only then must the row disappear.
		if (isOK) {
			if (isFav)
				setExpandableListView(true);
		}
	}

	@Override
	public void onBackPressed() {
		ViewHelper.hideKeyBoardFromWindow(this, search);
		// The whole root is re-enabled first, since a config fragment may have disabled controls.
		BPAManager.setViewGroupEnabled(root, true);
		super.onBackPressed();

		// With a config fragment shown, super pops it off the back stack and the screen stays.
		// Otherwise the activity closes with the reverse slide.
		if (isFragment) {
			isFragment = false;

		} else {
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
		}

	}

	public void onSynchroClicked() {
		Intent intent = new Intent(SharepointSite.this,
				SettingsSynchroActivity.class);
		// Precondition: selected_item must be a list, set by a long click in group 0, or the cast
		// fails.
		intent.putExtra("list", (ListObject) selected_item);
		startActivity(intent);
		overridePendingTransition(R.anim.down_in, R.anim.up_out);

	}

	public void onLookupFieldsClicked() {
		Intent intent = new Intent(SharepointSite.this, LookupFields.class);
		intent.putExtra("current_list", (ListObject) selected_item);
		startActivity(intent);
		overridePendingTransition(R.anim.down_in, R.anim.up_out);
	}

	/**
	 * Loads lists and sub sites in the background, syncing the local database first when online.
	 * It publishes into list_group, selected_group and all_sub_sites.
	 */
	private class fillSiteLists extends AsyncTask<Void, Void, Boolean> {
		boolean alertLists = false;

		@Override
		protected void onPreExecute() {

			// Controls stay disabled until onPostExecute, so no handler reads the fields while
			// they are being replaced.
			setEnabled(false);

			loader_container.setVisibility(View.VISIBLE);
			loadingTxt.setText(R.string.loading_sites_lists);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean ok = false;

			try {
				if (prefsManager.isOnline()) {
					// online
					Log.i("", "selected_site: " + selected_site);
					// If the activity got no site, this line throws. The catch then returns false,
					// and onPostExecute shows "No Data Found!".
					Log.i("",
							"selected_site: " + selected_site.getTitle()
									+ " url: " + selected_site.getUrl()
									+ " account: "
									+ selected_site.getUser_account());

					// get all list objects in lists
					list_group = SoapHelper.getCollectionList(selected_site);
					selected_group = list_group;
					Log.i("", "lists size from web server: "
							+ list_group.getGroup_items().size());

					// Delete lists removed on the server from the local DB
					ArrayList<IBPAItem> local_lists = listPM
							.getAllSiteLists(selected_site.getUrl());

					// Lists are compared by ID. A local list missing from the server reply is
					// deleted before the server lists are written.
					for (IBPAItem ibpaItem : local_lists) {
						if (!mManager.isListExist(list_group.getGroup_items(),
								ibpaItem.getID())) {
							listPM.deleteList(ibpaItem.getID());
						}
					}

					// Insert Lists in the local DB
					for (IBPAItem ibpaItem : list_group.getGroup_items()) {

						listPM.insertOrUpdateList((ListObject) ibpaItem);
					}

					// The group is refilled from the database after the upsert, so the shown list
					// objects carry the stored local state, not the raw server objects.
					list_group.getGroup_items().clear();
					list_group.getGroup_items().addAll(
							listPM.getAllSiteLists(selected_site.getUrl()));

					// get all site objects in subsites
					all_sub_sites = SoapHelper.getSubSites(selected_site);
					/***************** Build the Local and Server DB synchro **************/
					// Delete sites removed on the server from the local DB
					ArrayList<IBPAItem> local_sites = sitePM
							.getSubSites(selected_site.getUrl());

					// Sub sites are compared by URL. Local ones the server no longer reports are
					// deleted.
					for (IBPAItem ibpaItem : local_sites) {
						Site s = (Site) ibpaItem;
						if (!mManager.isSiteExist(new LinkedList<IBPAItem>(
								all_sub_sites), s.getUrl())) {
							boolean sDel = sitePM.deleteSite(s.getUrl());
							Log.i(TAG, ">>> SubSite " + s.getTitle() + " was "
									+ (sDel ? "" : "not") +"deleted");
						}
					}
					/******************* End sync Server and Local DB ***********************/
					// Insert Sites in the local DB
					for (IBPAItem ibpaItem : all_sub_sites) {
						((Site) ibpaItem).setParent_id(selected_site.getUrl());
						((Site) ibpaItem).setUser_account(selected_site
								.getUser_account());
						// Each sub site first gets this site's URL as parent and this site's
						// account. getSubSites finds sub sites by parent URL, and a child screen
						// needs the account.
						sitePM.insertOrUpdateSite((Site) ibpaItem);
					}

					// reset numUpdated to 0 and save the offline changes info
					for (IBPAItem ibpaItem : list_group.getGroup_items()) {
						// After a successful online load, each list's update counter is set to 0
						// and its offline change info is saved.
						ListObject listObject = (ListObject) ibpaItem;
						listObject.setNumUpdated(0);
						listPM.setListOfflineChangesInfo(listObject);
						Log.e("Change Status ", " listObject "
								+ listObject.toString());
					}

				} else {
					list_group = new BPAGroup();
					list_group.setTitle("Lists");
					list_group.setType("lists");
					list_group.getGroup_items().addAll(
							listPM.getAllSiteLists(selected_site.getUrl()));

					selected_group = list_group;

					all_sub_sites.clear();
					all_sub_sites.addAll(sitePM.getSubSites(selected_site
							.getUrl()));

					// alertLists is raised only offline, and only when the database has neither
					// lists nor sub sites for this site.
					if (list_group.getGroup_items().isEmpty()
							&& all_sub_sites.isEmpty()) {
						alertLists = true;
					}
				}
				ok = true;

			} catch (Exception e) {

				ok = false;
				e.printStackTrace();

			} // end catch

			return ok;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			loader_container.setVisibility(View.GONE);
			// onRefreshComplete ends the pull-to-refresh animation, whether the load succeeded or
			// not.
			expandableListView.setSaveEnabled(true);
			expandableListView.onRefreshComplete();

			if (result) {
				// Groups start collapsed after a load. Favourite toggles and sync refreshes expand
				// them.
				setExpandableListView(false);
			} else {
				ViewHelper.displayMsgInDialog("No Data Found!",
						SharepointSite.this);
			}
			
			Log.e(TAG, " >>> alertLists = " + alertLists );
			// The offline empty-site message appears only when the load itself succeeded, so it
			// never stacks on the failure dialog.
			if(alertLists && result){
				ViewHelper.displayMsgInDialogWithBack(getString(R.string.activate_online), SharepointSite.this);
			}

			// Runs on every outcome, so the controls never stay disabled after a load.
			setEnabled(true);
		}
	}

	private ArrayList<IBPAItem> getFavouriteLists(LinkedList<IBPAItem> linkedList) {
		ArrayList<IBPAItem> favs = new ArrayList<IBPAItem>();
		for (IBPAItem list : linkedList) {
			if (listPM.isListFavourite(((ListObject) list)))
				favs.add(list);
		}
		return favs;
	}

	private ArrayList<IBPAItem> getFavouriteSites(ArrayList<IBPAItem> sites) {
		ArrayList<IBPAItem> favs = new ArrayList<IBPAItem>();
		for (IBPAItem site : sites) {
			if (sitePM.isSiteFavourite(((Site) site).getUrl()))
				favs.add(site);
		}
		return favs;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Always returns false.
	 */
	public boolean isConfigImported() {

		return false;
	}

	/**
	 * Switches the list, search, lamp, star and the two filter buttons together. The loaders and
	 * the config fragments call it.
	 */
	private void setEnabled(boolean enabled) {

		expandableListView.getRefreshableView().setEnabled(enabled);
		search.setEnabled(enabled);
		lamp.setEnabled(enabled);
		favoryState.setEnabled(enabled);
		all.setEnabled(enabled);
		favories.setEnabled(enabled);

	}

	@Override
	public void onSyncStarted() {

		// Sync callbacks may arrive off the main thread, so view changes and the reload are posted
		// to it.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				loadingTxt.setText(R.string.synchronization);
				loader_container.setVisibility(View.VISIBLE);
				// The lists are reloaded from the database at sync start as well as at sync end.
				refreshListsForSync();

			}
		});

	}

	@Override
	public void onSyncFinished() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				refreshListsForSync();
				// The loader is hidden right away, while the reload it started still runs in the
				// background.
				loader_container.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void startImportConfig() {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.setCustomAnimations(R.anim.down_in, R.anim.down_out,
				R.anim.up_in, R.anim.up_out);
		// Precondition: selected_item must be a Site, set by a long click in group 1. The fragment
		// gets that sub site's URL.
		transaction.replace(R.id.bottom_container,
				ImportConfigFragment.newInstance(((Site) selected_item)
						.getUrl()));
		// It is added to the back stack so onBackPressed pops the fragment instead of closing the
		// activity, and clears isFragment.
		transaction.addToBackStack(null);
		transaction.commit();
		// isFragment blocks row clicks, long clicks, the lamp, the filter buttons and search keys
		// until back is pressed.
		isFragment = true;
		setEnabled(false);

	}

	@Override
	public void startExportConfig() {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.setCustomAnimations(R.anim.down_in, R.anim.down_out,
				R.anim.up_in, R.anim.up_out);
		// Same as startImportConfig, but shows the export fragment for the selected sub site's
		// URL.
		transaction.replace(R.id.bottom_container,
				ExportConfigFragment.newInstance(((Site) selected_item)
						.getUrl()));
		transaction.addToBackStack(null);
		transaction.commit();
		isFragment = true;
		setEnabled(false);

	}
}

/*
 * Shows one list item on a details screen: a header with up to three field values and shortcut
 * icons, and an expandable list whose first group is the item's own details and whose later groups
 * hold related items from child lists. onCreate reads the item and its list from the Intent, loads
 * the field definitions, seeds the display preferences and fills the header. onResume then starts
 * fillListDetails, which builds the groups off the main thread and passes them to the adapter.
 * Lookup values open another instance of this screen for the item they point to, found in the
 * local store or fetched over SOAP. The currentItem, currentListFields and group fields are shared
 * by all of these steps.
 */
package com.veltario.solutions.ihm;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltario.solutions.com.SoapHelper;
import com.veltario.solutions.dao.ListItemsProviderManager;
import com.veltario.solutions.entities.BPAGroup;
import com.veltario.solutions.entities.BPAItemGroup;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.ListContentType;
import com.veltario.solutions.entities.ListItem;
import com.veltario.solutions.entities.ListObject;
import com.veltario.solutions.entities.Site;
import com.veltario.solutions.ihm.adapters.ListItemDetailsExpandableListAdapter;
import com.veltario.solutions.utils.BPAManager;
import com.veltario.solutions.utils.BPAPrefsManager;
import com.veltario.solutions.utils.CustomOnClickListener;
import com.veltario.solutions.utils.ListItemUtils;
import com.veltario.solutions.utils.OnCustomClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class ListItemDetails extends BPAFragmentActivity {

	public final static String TAG = ListItemDetails.class.getSimpleName();

	private TextView title;
	private TextView titleAccount;
	/**
	 * Ordered shortcut icon titles; entries 0 and 1 drive image1 and image2 and are read back by
	 * index in clicklistener.
	 */
	private LinkedList<String> prefIcons;
	/**
	 * Ordered field names; the first three fill titleAccount, detail1 and detail2 in that order.
	 */
	private LinkedList<String> prefFields;
	private TextView detail1;
	private TextView detail2;
	private ImageView image1;
	private ImageView image2;
	private ImageView image3;
	private ImageView arrow;
	private ImageView back;
	private TextView backToList;

	private ImageView settings;

	private ImageView addAccount;
	private ExpandableListView expandableList;

	private ListItemDetailsExpandableListAdapter adapter;
	private ListItem currentItem;
	private ListObject listObject;
	private boolean isDocList = false;
	/**
	 * Shared between fillListDetails (which clears it and then refills it), the adapter and the
	 * child-click listener, so a group position always indexes this list.
	 */
	private ArrayList<IBPAItem> group = new ArrayList<IBPAItem>();
	
	private LinearLayout loader_container;	
	private TextView loadingTxt;
	private LinearLayout save_container;
	private View hide_view;
	private fillListDetails fillTask;
	/**
	 * Field definitions for the current list, keyed by name in insertion order;
	 * refreshCurrentFields clears and refills this same map object.
	 */
	private LinkedHashMap<String, Field> currentListFields = new LinkedHashMap<String, Field>();
	
	private boolean isContentSupported = false;
	Fragment fullFragment;
	
	private ListItemUtils listItemUtils;

	/**
	 * The flag is inverted: true hides the overlay (GONE) and false shows it. addFragment shows it
	 * and onBackPressed hides it.
	 */
	private void refreshHideView(boolean state) { 
			 
		if (state) {
			hide_view.setVisibility(View.GONE);
		} else {
			hide_view.setVisibility(View.VISIBLE);
		}
	} 
		 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listitem_details);

		 loader_container = (LinearLayout)findViewById(R.id.loader_container);
		 loadingTxt = (TextView)findViewById(R.id.loadingTxt); 
		mManager.addActivity(this);

		expandableList = (ExpandableListView) findViewById(R.id.expandableList);
		// Keeps only one group expanded at a time; see onGroupExpandListenser.
		expandableList.setOnGroupExpandListener(onGroupExpandListenser);

		title = (TextView) findViewById(R.id.title);
		back = (ImageView) findViewById(R.id.back);
		addAccount = (ImageView) findViewById(R.id.addAccount);
		settings = (ImageView) findViewById(R.id.params);
		backToList = (TextView) findViewById(R.id.back_to_list);
		backToList.setSelected(true);
		


		titleAccount = (TextView) findViewById(R.id.text1);
		detail1 = (TextView) findViewById(R.id.detail1);
		detail2 = (TextView) findViewById(R.id.detail2);

		image1 = (ImageView) findViewById(R.id.image1);
		image2 = (ImageView) findViewById(R.id.image2);
		image3 = (ImageView) findViewById(R.id.image3);
		arrow = (ImageView) findViewById(R.id.arrow);

		hide_view = findViewById(R.id.hide_view);
		refreshHideView(true);
		// An empty listener makes the overlay clickable, so taps on it are consumed instead of
		// reaching the views underneath while a fragment is shown.
		hide_view.setOnClickListener(new View.OnClickListener() { 

			@Override 
			public void onClick(View v) {
			}
		}); 
		save_container = (LinearLayout) findViewById(R.id.save_container);

		save_container.setVisibility(View.VISIBLE);

		arrow.setVisibility(View.GONE);
		addAccount.setImageResource(R.drawable.edit_selector);
		addAccount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ListItemDetails.this,
						ListItemDetailsEdition.class);
				// The editor receives the same list and item that this screen was opened with.
				i.putExtra("listobject", listObject);
				i.putExtra("listitem", currentItem);
				startActivity(i);
				ListItemDetails.this.overridePendingTransition(R.anim.down_in,
						R.anim.down_out);

			}
		});

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		backToList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asks the shared manager to finish every activity it tracks; this one joined that
				// set in onCreate and leaves it in onDestroy.
				mManager.ExitAllActivities();
				ListItemDetails.this.overridePendingTransition(
						R.anim.right_in, R.anim.right_out);
			}
		});
		
		/**** Settings button Start ****/
		settings.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ListItemDetails.this,
						ListItemDetailsSettings.class);
				i.putExtra(
						"listName",
						listObject.getID());
				i.putExtra("listitem", currentItem);
				startActivity(i);
				ListItemDetails.this.overridePendingTransition(R.anim.down_in,
						R.anim.down_out);				
				
			}
		});
		
		/**** Settings button ends ****/

		if (getIntent().getExtras() != null) {
			// Both extras are read here, and every step below dereferences listObject, so the
			// screen depends on the caller passing "listobject".
			currentItem = (ListItem) getIntent().getExtras().getSerializable(
					"listitem");
			listObject = (ListObject) getIntent().getExtras().getSerializable(
					"listobject");

		}

		// The order matters: isContentSupported must be set before refreshCurrentFields and
		// initializePrefsIfNeeded, because both branch on it to choose between
		// content-type-specific and list-wide data.
		isDocList = mManager.isDocList(listObject);
		isContentSupported = listPM.isListContentSupport(listObject.getID());
		

		refreshCurrentFields(listObject.getID());
		// The helper is built with the currentListFields map after it has been filled, so the
		// icons and actions it resolves use this list's fields.
		listItemUtils = new ListItemUtils(this,currentListFields);
		initializePrefsIfNeeded();
		showTitle();
		fillListItemInfo();

		expandableList
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView arg0,
							View arg1, int group_position, int child_position,
							long arg4) {
						
						// Group 0 is the item's own details and opens nothing; the other groups
						// are child lists. Child rows are offset by one from their items, so child
						// 1 opens item 0. Returning false leaves the click unconsumed.
						if (group_position != 0) {
							BPAGroup childListGroup = (BPAGroup) group
									.get(group_position);
							Intent intent = new Intent(ListItemDetails.this,
									ListItemDetails.class);
							intent.putExtra(
									"listitem",
									(ListItem) childListGroup.getGroup_items().get(
											child_position - 1));
							intent.putExtra(
									"listobject",
									(ListObject) childListGroup.getParent());
							startActivity(intent);
							ListItemDetails.this.overridePendingTransition(
									R.anim.left_in, R.anim.left_out);
						}

						return false;
					}
				});
		// Forces the first onResume to run fillListDetails, which then clears the flag again.
		mManager.setToRefresh(true);
	}

	private void showTitle() {
		// Falls back to the not_found string when the formatted Title is null.
		String title = ListItemUtils.getAttributeValue(currentItem,
				"Title", currentListFields);
		title = ListItemUtils.formatValue(title);
		if (title != null) {
			this.title.setText(title);
		} else {
			this.title.setText(R.string.not_found);

		}
	}

	/**
	 * Picks at most three field names, one per header line, by taking the first attribute present
	 * in each priority chain. Attributes are looked up with the "ows_" prefix, but the names are
	 * returned without it. For example, an item with ows_Name and ows_Status but no ows_FullName
	 * or ows_NomComplet yields ["Name", "Status"], with no third line.
	 */
	private LinkedList<String> getToDisplayFields() {
		LinkedList<String> toDisplay = new LinkedList<String>();

		// set up title
		if (currentItem.getAttributes().get(
				"ows_FullName") != null) {
			toDisplay.offer("FullName");
		} else if (currentItem.getAttributes().get(
				"ows_NomComplet") != null) {
			toDisplay.offer("NomComplet");
		} else if (currentItem.getAttributes().get(
				"ows_Name") != null) {
			toDisplay.offer("Name");
		} else if (currentItem.getAttributes().get(
				"ows_Title") != null) {
			toDisplay.offer("Title");
		} else if (currentItem.getAttributes().get(
				"ows_FileLeafRef") != null) {
			toDisplay.offer("FileLeafRef");
		}
		// set up second line
		if (currentItem.getAttributes().get(
				"ows_WorkPhone") != null) {
			toDisplay.offer("WorkPhone");
		} else if (currentItem.getAttributes().get(
				"ows_BusinessPhone") != null) {
			toDisplay.offer("BusinessPhone");
		} else if (currentItem.getAttributes().get(
				"ows_Account") != null) {
			toDisplay.offer("Account");
		}
		// set up third line
		if (currentItem.getAttributes().get(
				"ows_E-MailAddress") != null) {
			toDisplay.offer("E-MailAddress");
		} else if (currentItem.getAttributes().get(
				"ows_Status") != null) {
			toDisplay.offer("Status");
		} else if (currentItem.getAttributes().get(
				"ows_DocumentType") != null) {
			toDisplay.offer("DocumentType");
		} else if (currentItem.getAttributes().get(
				"ows_WorkCity") != null) {
			toDisplay.offer("WorkCity");
		}

		return toDisplay;

	}

	/**
	 * When no preference is stored yet, writes the defaults (call and e-mail icons, and
	 * getToDisplayFields) and then reads them back, so the in-memory lists are always the stored
	 * ones. Content-type lists keep separate preferences, keyed by list ID plus the ID of the
	 * item's ows_ContentType.
	 */
	private void initializePrefsIfNeeded() {

		String listId = listObject.getID();
		listObject.setContentSupported(isContentSupported);
		// Plain lists store one set of preferences per list ID.
		if (isContentSupported == false) {
			prefIcons = prefsManager.getShortcutIconPref(listId);
			if (prefIcons == null) {
				LinkedList<String> icons = new LinkedList<String>();
				// Set up the default
				icons.offer(getString(R.string.start_call));
				icons.offer(getString(R.string.compose_email));
				prefsManager.setShortcutIconPref(listId, icons);
				prefIcons = prefsManager.getShortcutIconPref(listId);

			}

			prefFields = prefsManager.getDisplayedFieldsPref(listId);
			if (prefFields == null) {
				LinkedList<String> fields = getToDisplayFields();
				prefsManager.setDisplayedFieldsPref(listId, fields);
				prefFields = prefsManager.getDisplayedFieldsPref(listId);

			}
		} else{
			// The content type name comes from the item, so two items of the same list can show
			// different fields and icons.
			String contenttype_Name = currentItem.getAttributes().get("ows_ContentType");
			String content_id = contentPM.getContentTypeByName(listId, contenttype_Name);
			
			prefIcons = prefsManager.getContentShortcutIconPref(listId,content_id);
			if (prefIcons == null) {
				LinkedList<String> icons = new LinkedList<String>();
				// Set up the default
				icons.offer(getString(R.string.start_call));
				icons.offer(getString(R.string.compose_email));
				prefsManager.setContentShortcutIconPref(listId, content_id,icons);
				prefIcons = prefsManager.getContentShortcutIconPref(listId, content_id);

			}

			prefFields = BPAPrefsManager.getInstance(this).getDisplayedContentFieldsPref(listId,content_id);
			if (prefFields == null) {
				LinkedList<String> fields = getToDisplayFields();
				prefsManager.setDisplayedContentFieldsPref(listId,content_id, fields);
				prefFields = prefsManager.getDisplayedContentFieldsPref(listId,content_id);
			}
			
		}
	}

	/**
	 * Lays out the header from the preferences. Fields are consumed in order, and missing second
	 * or third fields hide detail1 or detail2. A null formatted value leaves that view's existing
	 * text. Document lists hide the first two icons and show only the document icon in image3. If
	 * either preference list is null, an error dialog is shown instead.
	 */
	private void fillListItemInfo() {
		if (prefFields != null && prefIcons != null) {
			Iterator<String> field_iterator = prefFields.iterator();
			Iterator<String> icon_iterator = prefIcons.iterator();
			String f1, f2, f3;
			if (field_iterator.hasNext()) {

				f1 = field_iterator.next();
				String title = ListItemUtils.getAttributeValue(currentItem,
						f1, currentListFields);
				Field f = ListItemUtils.getAttributeField(currentItem, f1,
						currentListFields);
				title = ListItemUtils.getFormattedFieldValue(f, title);
				if (title != null) {
					titleAccount.setText(title);
				}
			}
			if (field_iterator.hasNext()) {
				f2 = field_iterator.next();
				String det1 = ListItemUtils.getAttributeValue(currentItem, f2,
						currentListFields);
				Field f = ListItemUtils.getAttributeField(currentItem, f2,
						currentListFields);
				det1 = ListItemUtils.getFormattedFieldValue(f, det1);
				if (det1 != null) {
					detail1.setText(det1);
				}

			} else
				detail1.setVisibility(View.GONE);
			if (field_iterator.hasNext()) {
				f3 = field_iterator.next();
				String det2 = ListItemUtils.getAttributeValue(currentItem, f3,
						currentListFields);
				Field f = ListItemUtils.getAttributeField(currentItem, f3,
						currentListFields);
				det2 = ListItemUtils.getFormattedFieldValue(f, det2);
				if (det2 != null) {
					detail2.setText(det2);
				}
			} else {
				detail2.setVisibility(View.GONE);
			}

			// Each icon only gets a click handler if a drawable resolves for its title; otherwise
			// it stays visible with no handler.
			if (icon_iterator.hasNext() && !isDocList) {
				Drawable img1 = listItemUtils.getIconByTitle(icon_iterator.next());
				if (img1 != null) {
					image1.setImageDrawable(img1);
					
					image1.setOnClickListener(new CustomOnClickListener(clicklistener, -1, prefIcons));		
				}

			} else {
				image1.setVisibility(View.GONE);
			}
			if (icon_iterator.hasNext() && !isDocList) {
				Drawable img2 = listItemUtils.getIconByTitle(icon_iterator.next());
				if (img2 != null) {
					image2.setImageDrawable(img2);
					image2.setOnClickListener(new CustomOnClickListener(clicklistener, -1, prefIcons));
				}
			} else {
				image2.setVisibility(View.GONE);
			}
			if (isDocList) {
				image3.setVisibility(View.VISIBLE);
				String key = ListItemUtils.getAttributeValue(currentItem,
						"DocIcon", currentListFields);
				if (key != null) {
					// image3's icon is resolved from the item's DocIcon value and is only set when
					// that value is present.
					image3.setImageResource(listItemUtils.getDocIcon(key));
					image3.setOnClickListener(new CustomOnClickListener(clicklistener, -1, prefIcons));
				}
			}

		} else {
			BPAManager.displayErrorDialog(this, "Error loading data");
		}

	}

	//Setting all the click listeners to Click manager class

	OnCustomClickListener clicklistener = new OnCustomClickListener() {
			
		// Dispatches on the clicked view's ID. The image1 and image2 entries turn the stored icon
		// title back into an action position through getIconPositionByTitle. image3 always passes
		// the fixed position 7.
		@Override
		public void OnCustomClick(View v, int position,LinkedList<String> prefIcons) {
			switch (v.getId()) {
			case R.id.image1:
				// prefIcons here is the list handed to CustomOnClickListener, which is the same
				// one that chose the icon shown on image1.
				int prefPos0 = listItemUtils.getIconPositionByTitle(prefIcons.get(0));
				listItemUtils.doImageAction(ListItemDetails.this, prefPos0, currentItem);
				break;
			case R.id.image2:
				int prefPos1 = listItemUtils.getIconPositionByTitle(prefIcons.get(1));
				listItemUtils.doImageAction(ListItemDetails.this, prefPos1, currentItem);
				break;
			case R.id.image3:
				listItemUtils.doImageAction(ListItemDetails.this, 7, currentItem);
				break;
			default:
				break;
			}
			
		}


		@Override
		public void OnCustomClick(View aView, int position,
				LinkedList<String> prefIcons,
				LinkedHashMap<String, Field> hashFields) {
			// not required
			
		}

		@Override
		public void OnCustomClick(View aView, int groupPosition,
				int childPosition, LinkedList<String> prefIcons,
				LinkedHashMap<String, Field> hashFields) {
			// not required
			
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads only when the manager flags a refresh or an updated item. The field map is
		// refetched only if it is still empty, for example after an earlier lookup that found no
		// fields.
		if (mManager.isToRefresh() || mManager.isItemToUpdate()) {

			if (currentListFields.size() == 0) {
				refreshCurrentFields(listObject.getID());
			}
			fillTask = new fillListDetails(); 
			fillTask.execute();
			// Cleared right after the task starts, so returning to this screen doesn't reload
			// again unless another screen sets the flag.
			mManager.setToRefresh(false);

		}
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mManager.removeActivity(this);
	}

	@Override
	public void onBackPressed() {
		refreshHideView(true); 
		
		// Cancelling the running load prevents onPostExecute from filling the adapter of an
		// activity that is closing.
		if (fillTask != null) {
			fillTask.cancel(true); 
		}
		super.onBackPressed();	
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}

	/**
	 * Rebuilds the expandable groups. onPreExecute resets the UI on the main thread,
	 * doInBackground builds a new list, and onPostExecute copies it into the shared group field
	 * and installs a new adapter.
	 */
	private class fillListDetails extends
			AsyncTask<Void, Void, ArrayList<IBPAItem>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Groups are collapsed before the list is cleared, while their count is still known.
			int count = group.size();
			for (int i = 0; i < count; i++) {
				expandableList.collapseGroup(i);
			}
			
			group.clear();
			loadingTxt.setText(getResources().getString(R.string.loading_child_lists));
			loader_container.setVisibility(View.VISIBLE);

		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();			
		}

		@Override
		protected ArrayList<IBPAItem> doInBackground(Void... params) {
			// After an edit, the item is reloaded from the local store by its ows_ID, so the
			// details group and the header show the saved values.
			if (mManager.isItemToUpdate()) {
				currentItem = listItemPM.checkForItem(listObject.getID(),
						currentItem.getAttributes().get(
								"ows_ID"));
			}
			// This local list shadows the outer group field; the background thread never touches
			// the shared list, which changes only on the main thread in onPreExecute and
			// onPostExecute.
			ArrayList<IBPAItem> group = new ArrayList<IBPAItem>();
			BPAItemGroup itemDetails = new BPAItemGroup("Details", currentItem);
			group.add(itemDetails);

			LinkedList<String> pref_list = prefsManager
					.getDisplayedChildListsPref(listObject.getID());
			if (!isCancelled()) {
				if (pref_list != null && pref_list.size() > 0) {
					// Each preferred child list name is resolved to a list on the currently
					// selected site, and the list's content-type and document flags are set before
					// it becomes the group's parent, which the child-click listener later opens.
					for (String child_list_name : pref_list) {
						ListObject child_list_obj = listPM.getListByName(
								child_list_name, ((Site) mManager.getSelectedItem())
										.getUrl());
						BPAGroup child_list = new BPAGroup();
						child_list.setTitle(child_list_name);
						if (!isCancelled()) {
							boolean isListContentSupported = listPM
									.isListContentSupport(child_list_obj.getID());
							boolean ischildDocList = mManager
									.isDocList(child_list_obj);
							child_list_obj
									.setContentSupported(isListContentSupported);
							child_list_obj.setDocList(ischildDocList);
							child_list.setParent(child_list_obj);

							try {
								fieldsPM.getAllListFields(child_list_obj
										.getID());
							
								// Finds the field in the child list that looks up into the current
								// list; its show field names the attribute of the current item
								// whose value links child items to it.
								Field lookup_field = fieldsPM
										.getLookupFieldByList(
												child_list_obj.getID(),
												listObject.getID());
								Log.e(TAG,	">>>> lookup_field " + lookup_field +" ... "+child_list_obj.getID() + " ... " + listObject.getID());
								Log.i(TAG,	">>>currentItem.getAttributes getShowField--------------"+ currentItem.getAttributes().get("ows_"+lookup_field.getShowField()));
								Log.i(TAG,	">>>currentItem.getAttributes getShowField--------------"+ lookup_field.getShowField());
								
							
								
								//** Load child list items when online				
								if (isCancelled()) {
									return group;
								}
								
								LinkedList<IBPAItem> items = new LinkedList<IBPAItem>();
								// Online, items are fetched over SOAP by the current item's
								// show-field value and written into the child list's local table
								// when that table exists. Offline, the local table is queried with
								// the key "<ID>;#<show value>", for example "12;#Paris".
								if (prefsManager.isOnline()) {
									String value = currentItem.getAttributes().get("ows_"+lookup_field.getShowField());
									SoapHelper.ignoreBack = true;
									items = SoapHelper.getListItemsByChildList(ListItemDetails.this,
											value, (Site) mManager.getSelectedItem(),
											child_list_obj.getID(), "",
											lookup_field);			
									// A new provider is created for each child list because
									// setTableName switches the table it works on; it shadows the
									// inherited listItemPM.
									ListItemsProviderManager listItemPM = new ListItemsProviderManager(ListItemDetails.this);
									listItemPM.setTableName(child_list_obj.getID());
									if (listItemPM.isTableExist(listItemPM.getTableName())) {
										for (IBPAItem item : items) {
											listItemPM.insertorUpdateItem(child_list_obj.getID(), (ListItem) item,fieldsPM.getAllCheckedListFields(child_list_obj.getID()));
										}
									}
									
								} else {
									//** Load child list items when offline
									String value = currentItem.getAttributes().get("ows_ID")+ ";#"+currentItem.getAttributes().get("ows_"+lookup_field.getShowField());
									ListItemsProviderManager listItemPM = new ListItemsProviderManager(ListItemDetails.this);
									listItemPM.setTableName(child_list_obj.getID());
									if (listItemPM.isTableExist(listItemPM.getTableName())) {
										items = listItemPM.getChildListItems(child_list_obj.getID(), value, lookup_field);
									}
								}
								child_list.setGroup_items(items);
								
								if(items.size() > 0) {
									
									// Seeds the child list's display preferences from its loaded
									// items, so the adapter can lay out its rows.
									ListItemUtils.initializePrefsIfNeeded(ListItemDetails.this,child_list_obj.getID(),items);
									
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							// Only child lists with at least one related item appear as groups.
							if (child_list.getGroup_items().size() > 0) {
								group.add(child_list);
							}
						} else {

							return group;
						}

					}

				}
			} else {
				return group;
			}

			return group;
		}

		@Override
		protected void onPostExecute(ArrayList<IBPAItem> result) {

			super.onPostExecute(result);
			if (!isCancelled()) {
				// The shared list was cleared in onPreExecute, so after this call it holds exactly
				// the new result.
				group.addAll(result);
				loader_container.setVisibility(View.GONE);
				adapter = new ListItemDetailsExpandableListAdapter(
						ListItemDetails.this, group, listObject,
						currentListFields, currentItem, expandableList);
				expandableList.setAdapter(adapter);
				// The header is redrawn only after an edit; on a plain refresh the header from
				// onCreate still applies.
				if (mManager.isItemToUpdate()) {
					showTitle();
					fillListItemInfo();
				}

			}

		}
	}

	ExpandableListView.OnGroupExpandListener onGroupExpandListenser = new ExpandableListView.OnGroupExpandListener() {

		// Tracks the last expanded group so that expanding a different one collapses it.
		int previousGroup = -1;

		@Override
		public void onGroupExpand(int groupPosition) {
			if (groupPosition != previousGroup)
				expandableList.collapseGroup(previousGroup);
			previousGroup = groupPosition;
		}
	};

	/**
	 * Clears the map and refills it. For a content-type list it uses the fields of the item's
	 * content type, and falls back to all list fields when that set is empty. If the map is still
	 * empty and the list ID has upper-case letters, it retries once with the lower-case ID; for
	 * example, "ABC" retries as "abc", and the recursion stops because "abc" lower-cases to
	 * itself.
	 */
	private void refreshCurrentFields(String listId) {
		this.currentListFields.clear();
	if (isContentSupported == true) {
			String contentName = currentItem.getAttributes().get("ows_ContentType");
			String contentId = contentPM.getContentTypeByName(listId, contentName);
		
			this.currentListFields.putAll(fieldsPM.getAllContentTypesFields2(listId,contentId));
		
			Log.v(TAG, ">>> contentId " + contentId + " ... contentName "+contentName);			

			if (this.currentListFields.size()==0) {
				this.currentListFields.putAll(fieldsPM.getAllListFields(listId));
				
			}
	} else {
			// List without Content type
			this.currentListFields.putAll(fieldsPM.getAllListFields(listId));
		}
	
		Log.v(TAG, ">>> " + listId + " ... currentListFields "
				+ this.currentListFields.size());

		// retry once with the lower-case list id
		if (this.currentListFields.size() == 0
				&& !listId.equals(listId.toLowerCase())) {
			refreshCurrentFields(listId.toLowerCase());
		}
	}

	/**
	 * Replaces fragment_container with the given fragment and optionally pushes it on the back
	 * stack, so Back pops it. It then shows the overlay to block the screen beneath.
	 */
	public void addFragment(Fragment frgnt, boolean addtostack, int transition) {
		fullFragment = frgnt;
		FragmentTransaction ft = ListItemDetails.this
				.getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.left_in, R.anim.left_out,
				R.anim.right_in, R.anim.right_out);
		ft.replace(R.id.fragment_container, fullFragment);
		ft.setTransition(transition);
		if (addtostack)
			ft.addToBackStack(null);
		ft.commit();
		refreshHideView(false);
		
	}
	
	/*******************
	 * Load parent item 
	 *******************/
	
	public void loadParentItem(String attribute_val, Field field) {
		// Uses this activity's own loading text and container as the progress indicator.
		new onPrepareAttValuePointedItem(loadingTxt, loader_container, attribute_val, field).execute();
		
	}
	
	/**
	 * Lets the caller supply the progress views, for example ones inside a shown fragment.
	 */
	public void loadParentItem(TextView text,LinearLayout load_container,String attribute_val, Field field) {
		new onPrepareAttValuePointedItem(text, load_container, attribute_val, field).execute();
		
	}

	
	/**
	 * Opens the item a lookup value points to. The background step looks for it in the local
	 * store, fetches missing field definitions and the item over SOAP if needed, and returns
	 * {item, pointed list}. onPostExecute then starts a new ListItemDetails when both are present.
	 */
	public class onPrepareAttValuePointedItem extends
			AsyncTask<Void, Void, Object[]> {
		

		private TextView loadingText;
        private LinearLayout load_container;
		private String attribute_val;
		private Field lookup_field;
		public onPrepareAttValuePointedItem(TextView loadingText,LinearLayout load_container,String attribute_val, Field lookup_field) {
			this.loadingText = loadingText;
            this.load_container = load_container;
			this.attribute_val = attribute_val;
			this.lookup_field = lookup_field;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingText.setText(getResources().getString(
					R.string.loading_parent));
			load_container.setVisibility(View.VISIBLE);
		}

		@Override
		protected Object[] doInBackground(Void... params) {
			
			ListItem listItem = null;
			
			// load parent list if exist and get info
			ListObject pointed_list = listPM.getListById(lookup_field.getList());
			String item_id = null, item_name = null;
			// The value has the form "<id>;#<name>". For "12;#Paris", indexOf("#") is 3, so
			// item_id is "12" (the ";" is dropped) and item_name is "Paris". An empty value leaves
			// both null, so no item is loaded and nothing opens.
			if (attribute_val.length() > 0)	{				
				item_id = attribute_val.substring(0,attribute_val.indexOf("#")-1);
				item_name = attribute_val.substring(attribute_val.indexOf("#") + 1 	);
				
				Log.v("****", "item_id: " + item_id
						+ "  and  item_name: " + item_name);
				Log.v("****", "lookup_field.getList(): "
						+ lookup_field.getList());
			}

			if (item_name != null && item_id != null) {
				listItem = listItemPM.checkForItem(lookup_field.getList(),
						item_id);

				// if null-> go sharepoint and retrieve IT!
				if (listItem == null) {

					Field shown_field;
					Log.e("ListItemDetailss", "lookup_field.getDisplayName() ="+ lookup_field.getDisplayName());
					Log.e("ListItemDetailss", "lookup_field.getList() ="+ lookup_field.getList());

					// Lookups named "Predecessors", or whose list is "Self", take their show field
					// from the parent list instead of the target list.
					boolean isParentListLookup = lookup_field.getDisplayName().equals("Predecessors") ||lookup_field.getList().equals("Self");
					if (isParentListLookup) {
						shown_field = fieldsPM.getShowFieldInfo(lookup_field.getParentList(),lookup_field.getShowField());
					} else
						shown_field = fieldsPM.getShowFieldInfo(lookup_field.getList(),lookup_field.getShowField());
						
					Log.i("",
							"shown_field from db :"
									+ ((shown_field != null) ? shown_field
											.getName() : "NULL"));
					// When the show field isn't stored locally, the target list's field
					// definitions are fetched over SOAP and saved, and the show field is looked up
					// again.
					if (shown_field == null) {
						// we don't have the fields!!! so we search for TableId
						// of parent list and bring the fields and save them!!
						HashMap<String, Field> list_fields;
						if (isParentListLookup) {
							list_fields = SoapHelper.GetList(ListItemDetails.this,
									(Site) mManager.getSelectedItem(),
									lookup_field.getParentList(), true);
						}
						else {
							list_fields = SoapHelper.GetList(ListItemDetails.this,
									(Site) mManager.getSelectedItem(),
									lookup_field.getList(), true);
						}
						

						boolean isContent = listPM
								.isListContentSupport(pointed_list.getID());
						// For content-type lists, each content type is stored and its fields are
						// tagged with that content type's ID. The loop stops at the first content
						// type that returns no fields.
						if (isContent) {
							Log.i(TAG, ">>> lookup_field ContentTypeId "
									+ lookup_field.getContentTypeId());

							ArrayList<IBPAItem> contents = SoapHelper
									.GetListContentTypes((Site) mManager.getSelectedItem(),
											pointed_list.getID());
							for (IBPAItem content_type : contents) {
								contentPM.insertOrUpdateContentType((ListContentType) content_type);
							    if (content_type.getID()!=null && !content_type.getID().equals("")) {
							    	SoapHelper.ignoreBack = true;
								    HashMap<String, Field> hashFields;
									
									hashFields = SoapHelper.GetListContentType(
											ListItemDetails.this,(Site) mManager.getSelectedItem(),
											pointed_list.getID(),content_type.getID());

								    if(hashFields.size() == 0)
								    	break;
								    
								    for(Field field: hashFields.values()){
								    	fieldsPM.setContentTypeID(field.getID(), pointed_list.getID(), content_type.getID());
								    }
							 	}
								
								}
							}
						
						SearchSettingsList.saveFieldPref(ListItemDetails.this,
								new ArrayList<Field>(list_fields.values()),
								pointed_list.getID(), true);
					
						shown_field = fieldsPM.getShowFieldInfo(isParentListLookup
								? lookup_field.getParentList() : lookup_field.getList(), lookup_field.getShowField());
					}
					if (shown_field != null) {
						SoapHelper.ignoreBack = true;
						// The item is fetched by name, matched on the show field, and cached
						// locally so the next lookup finds it without a network call.
						listItem = SoapHelper.getItemByList(
								ListItemDetails.this, item_name,
								(Site) mManager.getSelectedItem(),
								lookup_field.getList(), "", shown_field);
						if (listItem != null) {
							// inserting the pointed list item in DB just for
							// cache
							listItemPM.insertNewItem(ListItemDetails.this,
									lookup_field.getList(), listItem);
						}
					}

				}
			}

			return new Object[] { listItem, pointed_list };
		}

		@Override
		protected void onPostExecute(Object[] result) {
			super.onPostExecute(result);
			load_container.setVisibility(View.GONE);

			// pass the listItem object and the list_name
			if (result[0] != null && result[1] != null) {

				Intent intent = new Intent(ListItemDetails.this,ListItemDetails.class);
				intent.putExtra("listitem",(ListItem) result[0]);
				intent.putExtra("listobject",(ListObject) result[1]);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				overridePendingTransition(R.anim.left_in, R.anim.left_out);
			}
		}
	}
	
	/****************************************************
	 * Load Lookup Multi Fragment
	 **************************************************/
	public void loadLookupMultiFragment(String value, Field lookup_field){
		// Shows the multi-value lookup view as a fragment on the back stack, with no transition
		// animation.
		addFragment(LookupMultiView.newInstance(value, lookup_field), true, FragmentTransaction.TRANSIT_NONE);
	}
	
}

/*
 * Finds the site lists that point at the current list through a Lookup or LookupMulti field, and
 * lets the user drag them between a displayed section and an available section. Online, one
 * SingleChildAsync per site list fetches field definitions from the server in parallel. An
 * AtomicInteger set to the number of lists counts the finished tasks, and the last one to finish
 * calls initViewsIfPossible. Offline, a single task checks the locally stored lookup fields in
 * sequence. initViewsIfPossible persists any fetched fields and choices in the background, moves
 * the stored displayed lists out of the available ones and builds the sectioned adapter. onPause
 * saves the titles in the displayed section in their current order.
 */
package com.veltario.solutions.ihm;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltario.solutions.com.SoapHelper;
import com.veltario.solutions.entities.Choice;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.FieldTypeEnum;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.ListObject;
import com.veltario.solutions.entities.SectionItem;
import com.veltario.solutions.entities.Site;
import com.veltario.solutions.ihm.adapters.SectionAdapter;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public class ChildListsActivity extends BPAFragmentActivity {

	static final String TAG = ChildListsActivity.class.getSimpleName();

	private String listName, item_id;
	private DragSortListView lv;
	private ArrayList<IBPAItem> items;

	/**
	 * Lists moved here from child_lists by initPrefs, in the stored order.
	 */
	private LinkedList<IBPAItem> displayed_child_lists = new LinkedList<IBPAItem>();

	/**
	 * Found child lists keyed by title; a later list with the same title replaces an earlier one.
	 */
	private HashMap<String, ListObject> child_lists = new HashMap<String, ListObject>();

	private LinearLayout loader_container;
	private TextView loadingTxt;
	private SectionAdapter adapter;

	/**
	 * Server field maps collected by the online lookups, written to the store once all lookups
	 * have finished.
	 */
	private ArrayList<LinkedHashMap<String, Field>> toSaveFields = new ArrayList<LinkedHashMap<String, Field>>();

	private AtomicInteger executedTasksCount;

	/**
	 * Returns the index of the first section item from index 1 on, i.e. the header of the
	 * available section, or 1 if the loop finds none. E.g. [header, A, B, header, C] gives 3.
	 */
	private int getSectionPosition(ArrayList<IBPAItem> items) {
		int result = 1;
		for (int i = 1; i <= adapter.getItems().size(); i++) {
			if (items.get(i).isSection()) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Check if the current section still available when dragged or reordered
	 * 
	 * @param section_pos a position of the section item
	 * @param start the old position
	 * @param end the new position
	 * @return whether the move is allowed
	 */
	private boolean isAvailableSection(int section_pos, int start, int end) {
		// for SECTION 2
		// DRAGGED UP
		if (end <= section_pos && start > section_pos) {
			// Trace: with section_pos 4, dragging from 6 to 2 is allowed (4 + 1 is not above 5);
			// with section_pos 5 it is refused.
			if (section_pos + 1 > 5)
				return false;
		}
		// DRAGGED DOWN
		else if (start < section_pos && end >= section_pos) {
			// Dragging down across the header is refused once section_pos is 6 or more, e.g. 6 - 1
			// = 5 > 4.
			if (section_pos - 1 > 4)
				return false;
		}
		// NORMAL BEHAVIOR
		else {
			// Any other move must keep both ends strictly on the same side of the header, so
			// moving the item at section_pos itself is refused.
			if (!(start < section_pos && end < section_pos) && !(start > section_pos && end > section_pos))
				return false;
		}

		return true;
	}

	/**
	 * Get list of available child lists
	 */
	private void loadChildLists() {
		try {
			// Get all site lists
			ArrayList<IBPAItem> site_lists = listPM.getAllSiteLists(((Site) mManager.getSelectedItem()).getUrl());
			// PARALLEL Task AsyncTask
			if (prefsManager.isOnline()) {
				// Set to the full count before any task starts, so the countdown in onPostExecute
				// reaches zero only after the last task.
				executedTasksCount = new AtomicInteger(site_lists.size());
				int counter = 0;
				Log.e(" ChildListsActivity", "+++++++++ site_lists.count +++++++ " + site_lists.size());
				Log.e(" ChildListsActivity", "+++++++++ executedTasksCount +++++++ " + executedTasksCount);
				for (IBPAItem list : site_lists) {
					Log.e(" ChildListsActivity", "+++++++++ counter +++++++ " + counter);
					Log.e(" ChildListsActivity", "+++++++++ list +++++++ " + list.getTitle());
					SingleChildAsync singleAsync = new SingleChildAsync(list, counter++);
					// The thread pool runs the lookups in parallel; plain execute would run them
					// one after another.
					singleAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}

			} else {
				// Offline, one task does every check against the local store and builds the views
				// once itself.
				new loadChildLists(site_lists).execute();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run once all child lists are known, since it splits child_lists into the two sections.
	 */
	private void initViewsIfPossible() {

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Persists the fields fetched online, and their choices, while the views are
				// built; offline the list is empty.
				for (HashMap<String, Field> hashmap : toSaveFields) {
					for (Field f : hashmap.values()) {
						fieldsPM.insertOrUpdateField(f);
						// add choices
						if (f.getChoices() != null) {
							for (IBPAItem item : f.getChoices()) {
								choicesPM.insertOrUpdateFieldChoice((Choice) item);
							}
						}
					}
				}

				return null;
			}
		}.execute();

		// Init prefs !
		initPrefs();
		// initPrefs has just moved the stored lists out of child_lists, so the rows are: first
		// header, displayed lists, second header, the rest. E.g. stored [B] and found {A, B} give
		// [header, B, header, A].
		items = new ArrayList<IBPAItem>();
		items.add(new SectionItem(getResources().getString(R.string.displayed_child_lists)));
		items.addAll(displayed_child_lists);
		items.add(new SectionItem(getResources().getString(R.string.available_child_lists)));
		items.addAll(child_lists.values());
		loader_container.setVisibility(View.GONE);
		adapter = new SectionAdapter(this, R.layout.select_field_item, items);
		lv.setAdapter(adapter);
	}

	private class loadChildLists extends AsyncTask<Void, Void, Void> {

		private ArrayList<IBPAItem> site_lists;

		public loadChildLists(ArrayList<IBPAItem> site_lists) {
			this.site_lists = site_lists;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingTxt.setText(getResources().getString(R.string.loading_child_lists));
			loader_container.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			for (IBPAItem list : site_lists) {
				ListObject result = getChildList(list, false);
				if (result != null) {
					child_lists.put(result.getTitle(), result);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			initViewsIfPossible();
		}
	}

	/**
	 * ASYNC TASK WRAPPER to load ONE child list
	 *
	 */
	public class SingleChildAsync extends AsyncTask<Void, Void, ListObject> {
		private final int position;
		private final IBPAItem list;

		public SingleChildAsync(IBPAItem list, int position) {
			this.position = position;
			this.list = list;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Each task shows the loader while the countdown is above zero, which holds until the
			// last task finishes.
			if (executedTasksCount.get() > 0) {
				loadingTxt.setText(getResources().getString(R.string.loading_child_lists));
				loader_container.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected ListObject doInBackground(Void... params) {
			Log.v("", position + " >>>>>>>>>>>> list: " + list);
			int taskExecutionNumber = executedTasksCount.get();
			Log.i("", "doInBackground: entered, taskExecutionNumber = " + taskExecutionNumber);
			// The online state is re-read from prefs here, so a task takes the local path if it
			// changed since loadChildLists.
			ListObject listObj = getChildList(list, prefsManager.isOnline());
			taskExecutionNumber = executedTasksCount.get();
			Log.i("", "doInBackground: is about to finish, taskExecutionNumber = " + taskExecutionNumber);
			return listObj;
		}

		@Override
		protected void onPostExecute(ListObject result) {

			// A null result means the list is the current one or has no lookup pointing to it.
			if (result != null) {
				child_lists.put(result.getTitle(), result);
			}

			// Count down on the UI thread so the views are built once, after every result was stored
			synchronized (executedTasksCount) {
				if (executedTasksCount.decrementAndGet() == 0) {
					initViewsIfPossible();
				}
			}
		}
	}

	private ListObject getChildList(IBPAItem list, boolean isOnline) {
		// A list whose id equals listName, ignoring case, is the current list itself.
		String request_id = list.getID();
		// IGNORE THE CURRENT LIST
		if (request_id.equalsIgnoreCase(listName))
			return null;

		ArrayList<Field> fields_to_check = new ArrayList<Field>();

		if (isOnline) {
			// Fetches all field definitions of the list from the server; only Lookup and
			// LookupMulti fields are then kept for the check.
			LinkedHashMap<String, Field> linkedFields = SoapHelper.GetList(this,
					(Site) mManager.getSelectedItem(), request_id, false);
			// Online, several of these run at once on the thread pool.
			synchronized (toSaveFields) {
				toSaveFields.add(linkedFields);
			}
			Log.e(TAG, "List: " + list.getTitle() + " fields from server -- size: " + linkedFields.size());
			for (Field f : linkedFields.values()) {
				if (f.getType().equals(FieldTypeEnum.Lookup.toString())
						|| f.getType().equals(FieldTypeEnum.LookupMulti.toString())) {
					fields_to_check.add(f);
				}
			}
		} else {
			// CHECK IF FOR THIS LIST WE HAVE RELEVANT FIELDS
			int fields_number = fieldsPM.getListFieldsSize(request_id);
			// Lists with no stored fields are skipped; otherwise only their stored lookup fields
			// are checked.
			if (fields_number > 0) {
				fields_to_check.addAll(fieldsPM.getLookupFields(request_id));
			}
		}

		// Check for lookups
		for (Field field : fields_to_check) {
			Log.e(TAG, ">>> field.getList(): ****" + field.getList());
			// The first lookup field whose target list equals listName, ignoring case, makes this
			// list a child; the item is returned as a ListObject.
			if (field.getList().equalsIgnoreCase(listName)) {
				Log.e(TAG, ">>> child list: " + list.getTitle() + " and lookup field: " + field.getName() + " type: "
						+ field.getType());
				return (ListObject) list;
			}
		}

		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getExtras() != null) {
			listName = getIntent().getExtras().getString("listName");
			item_id = getIntent().getExtras().getString("item_id");
		}

		setContentView(R.layout.select_fields_list);

		loader_container = (LinearLayout) findViewById(R.id.loader_container);
		loadingTxt = (TextView) findViewById(R.id.loadingTxt);
		lv = (DragSortListView) findViewById(android.R.id.list);
		lv.setDropListener(onDrop);
		lv.setDragScrollProfile(ssProfile);
		lv.setSelector(R.drawable.list_selector);

		loadChildLists();

		// set Header title !
		TextView header_text = (TextView) findViewById(R.id.title);
		header_text.setText(getResources().getString(R.string.child_lists));

		LinearLayout back = (LinearLayout) findViewById(R.id.back_container);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	/***
	 * check the Prefs first: move the stored displayed child lists out of the available ones
	 */
	private void initPrefs() {
		// GET STORED VALUES
		LinkedList<String> pref_displayedLists = prefsManager.getDisplayedChildListsPref(listName);
		// IF ANY STORED VALUES
		if (pref_displayedLists != null && pref_displayedLists.size() > 0) {
			// Titles no longer found among the child lists are skipped, so they are not shown.
			for (String listTitle : pref_displayedLists) {
				Log.v("initPrefs..", "!!!!!!!!!!!!!!!! " + listTitle);
				IBPAItem childList = child_lists.get(listTitle);
				if (childList == null)
					continue;
				// REMOVE FROM CHILDREN LISTS
				child_lists.remove(listTitle);
				// ADD TO DISPLAYED LISTS ITEM
				displayed_child_lists.offer(childList);
			}
		}
	}

	/**
	 * Collect the titles of the displayed child lists, i.e. the items between
	 * the first and the second section item.
	 * 
	 * @return the displayed child list titles in their current order
	 */
	private LinkedList<String> getDisplayedChildListsSet() {
		LinkedList<String> displayedItems = new LinkedList<String>();
		if (adapter != null) {
			// Starts after the first header and stops at the next section, e.g. [header, A, B,
			// header, C] gives [A, B].
			for (int i = 1; i < adapter.getItems().size(); i++) {
				IBPAItem childList = adapter.getItems().get(i);
				if (childList.isSection())
					break;
				Log.v("DisplayedChildListSet", "!!" + childList.getTitle());
				displayedItems.add(childList.getTitle());
			}
		}
		return displayedItems;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Set displayed fields ! Not before the lists are shown, which would store none.
		if (adapter != null)
			prefsManager.setDisplayedChildListsPref(listName, getDisplayedChildListsSet());
		// The manager is flagged for refresh and the list for export on every pause.
		mManager.setToRefresh(true);
		listPM.setListToExport(listName, true);
	}

	/**
	 * DRAG SORT ADAPTER CALLBACK , DROP SIDE !
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int start, int end) {

			// Check list overflow, for the new assignation !
			int section_pos = getSectionPosition(adapter.getItems());

			// Nothing may be dropped above the first header at index 0.
			if (end == 0)
				return;

			// section_pos is at least 1, so any other drop moves the item from start to end.
			if (section_pos > 0) {
				IBPAItem item = adapter.getItem(start);
				adapter.remove(item);
				adapter.insert(item, end);
				adapter.notifyDataSetChanged();
			}
		}

	};
	/**
	 * DRAG SORT ADAPTER CALLBACK , DROP SPEED !
	 */
	private DragSortListView.DragScrollProfile ssProfile = new DragSortListView.DragScrollProfile() {
		@Override
		public float getSpeed(float w, long t) {
			// Near the edge the speed is the item count per millisecond, e.g. 20 items give 20000;
			// elsewhere it grows linearly, e.g. w 0.5 gives 5.
			if (w > 0.8f) {
				// Traverse all views in a millisecond
				return ((float) adapter.getCount()) / 0.001f;
			} else {
				return 10.0f * w;
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.right_in,R.anim.right_out);
	}
}

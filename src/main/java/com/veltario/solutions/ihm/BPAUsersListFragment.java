/*
 * A list fragment that lets the user pick a value for a form field from site users, the field's
 * own choices, or items of a lookup list. onActivityCreated reads the field type from the
 * arguments and the pointed list from the hosting AddUpdateItem activity, then either shows the
 * choices at once or starts fillUsersList, which fetches users or lookup items over SOAP when
 * online and from a local table when offline. Three lists are shared: all_items holds everything
 * loaded, filtered_items holds search hits, and items is what the adapter shows, refilled from one
 * of the other two by toggleData according to isSearchMode. Users and choices are filtered locally
 * on each keystroke, while lookups run SearchLocalItems on the keyboard's search action. Tapping a
 * row hands the item to the activity and navigates back.
 */
package com.veltario.solutions.ihm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.veltario.solutions.com.SoapHelper;
import com.veltario.solutions.dao.ListItemsProviderManager;
import com.veltario.solutions.dao.ListsProviderManager;
import com.veltario.solutions.entities.BPAItemBase;
import com.veltario.solutions.entities.FieldTypeEnum;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.ListItem;
import com.veltario.solutions.entities.ListObject;
import com.veltario.solutions.entities.Site;
import com.veltario.solutions.ihm.adapters.BPAUsersAdapter;
import com.veltario.solutions.utils.BPAManager;
import com.veltario.solutions.utils.BPAPrefsManager;
import com.veltario.solutions.utils.ViewHelper;

import java.util.ArrayList;
import java.util.LinkedList;

public class BPAUsersListFragment extends ListFragment {

	public static final String TAG = BPAUsersListFragment.class.getSimpleName();
	public static final String ARGUMENT_TITLE = "field_title";
	public static final String ARGUMENT_TYPE = "field_type";
	public static final String OLD_VALUE = "old_value";

	/**
	 * Every item loaded so far: each fillUsersList run appends its page here, and for choice
	 * fields the field's own choice list replaces it.
	 */
	private ArrayList<IBPAItem> all_items = new ArrayList<IBPAItem>();
	/**
	 * The list bound to the adapter; it is cleared and refilled in place so the adapter, which
	 * holds this same reference, sees new content on notifyDataSetChanged.
	 */
	private ArrayList<IBPAItem> items = new ArrayList<IBPAItem>();
	private ArrayAdapter<IBPAItem> adapter;
	/**
	 * Items matching the current search, rebuilt on each keystroke by refreshFilteredItems or
	 * filled by SearchLocalItems for lookup fields.
	 */
	private ArrayList<IBPAItem> filtered_items = new ArrayList<IBPAItem>();
	private EditText searchBar;
	private ListView listView;

	private LinearLayout loader_container;
	private LinearLayout save_container;
	private String type = "";
	private String pointed_list;
	/**
	 * When true, toggleData shows filtered_items instead of all_items; the cancel button sets it
	 * back to false.
	 */
	private boolean isSearchMode = false;
	/**
	 * Set in onDetach so a pending fillUsersList result is dropped instead of updating views of a
	 * detached fragment.
	 */
	private boolean isCanceled = false;
	/**
	 * True when the last load returned a full page, so the load-more footer should show; the
	 * cancel button uses it to restore the footer that searching hid.
	 */
	private boolean isShowMore = false;
	private View footer = null;
	private ListsProviderManager listsPM;
	private ListItemsProviderManager listItemsPM;
	protected BPAPrefsManager prefsManager;

	private String keyword = "";
	/**
	 * Page index for offline lookup reads; each offline load reads the current value and then
	 * increments it, so the first read uses page 0.
	 */
	private int pageNb = 0;

	/**
	 * The title, field type and previous value go into the arguments: onCreateView reads the
	 * title, onActivityCreated the type, and displayList passes the old value to the adapter.
	 */
	public static BPAUsersListFragment newInstance(String field_title,
			String type, String oldValue) {
		BPAUsersListFragment bpaUsersListFragment = new BPAUsersListFragment();
		Bundle argument = new Bundle();
		argument.putString(ARGUMENT_TITLE, field_title);
		argument.putString(ARGUMENT_TYPE, type);
		argument.putString(OLD_VALUE, oldValue);
		bpaUsersListFragment.setArguments(argument);
		return bpaUsersListFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listsPM = ListsProviderManager.getInstance(getActivity());
		prefsManager = BPAPrefsManager.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.items_settings,
				container, false);
		Log.e("BPAUsersListFragment ", "here ");

		TextView header_text = (TextView) root.findViewById(R.id.title);
		header_text.setText(getArguments().getString(ARGUMENT_TITLE));
		loader_container = (LinearLayout) root
				.findViewById(R.id.loader_container);
		searchBar = (EditText) root.findViewById(R.id.search);

		FrameLayout searchView = (FrameLayout) root
				.findViewById(R.id.search_bar);
		searchView.setVisibility(View.VISIBLE);

		// Consume clicks so they do not reach the views underneath
		root.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		ImageView back = (ImageView) root.findViewById(R.id.back);
		// Hides the keyboard first, then leaves through the activity's back handling, so the host
		// activity must be an AddUpdateItem.
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewHelper
						.hideKeyBoardFromWindow(getActivity(), searchBar);
				((AddUpdateItem) getActivity()).onBackPressed();
			}
		});

		save_container = (LinearLayout) root.findViewById(R.id.save_container);

		ImageView cancel = (ImageView) root.findViewById(R.id.addAccount);
		cancel.setImageResource(R.drawable.cancel_selector);
		// Leaves search mode: displayList refills items from all_items, the footer returns only if
		// more pages remain, and save_container is hidden again.
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isSearchMode = false;
				displayList();
				toggleFooterView(isShowMore);
				save_container.setVisibility(View.INVISIBLE);
				ViewHelper.hideKeyBoardFromWindow(getActivity(), searchBar);
			}
		});

		searchBar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				save_container.setVisibility(View.VISIBLE);

			}
		});
		// The save_container follows focus: it shows while the search bar has focus and hides when
		// focus leaves.
		searchBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					save_container.setVisibility(View.VISIBLE);
				else {
					save_container.setVisibility(View.INVISIBLE);
				}
			}
		});
		return root;
	}

	/**
	 * Case-insensitive substring match on the text the activity shows for each item; items whose
	 * text is null never match. Example: keyword "an" matches "Anna" because both sides are
	 * lowercased, and an empty keyword matches every item with non-null text.
	 */
	protected void refreshFilteredItems(String keyWord) {
		filtered_items.clear();
		for (IBPAItem item : all_items) {
			String textShown = ((AddUpdateItem) getActivity())
					.getTextToShow(item);
			if (textShown != null
					&& textShown.toLowerCase()
							.contains(keyWord.toLowerCase())) {
				filtered_items.add(item);
				Log.d(TAG, ".... Filter found : " + textShown);
			}
		}
	}

	/**
	 * Removing an existing footer before adding keeps at most one footer on the list; it is added
	 * as selectable so its click listener can fire.
	 */
	private void toggleFooterView(boolean isShowMore) {
		if (isShowMore) {
			if (listView.getFooterViewsCount() > 0) {
				listView.removeFooterView(footer);
			}
			listView.addFooterView(footer, null, true);
		} else {
			listView.removeFooterView(footer);
		}
	}

	/**
	 * Copies into items rather than reassigning it, which keeps the adapter bound to the same list
	 * object.
	 */
	private void toggleData() {
		items.clear();
		if (isSearchMode) {
			items.addAll(filtered_items);
		} else {
			items.addAll(all_items);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The selected field's list identifier names the local table used for offline reads and
		// the list searched online.
		pointed_list = ((AddUpdateItem) getActivity()).getSelectedField()
				.getList();
		listItemsPM = new ListItemsProviderManager(getActivity());
		listItemsPM.setTableName(pointed_list);
		type = getArguments().getString(ARGUMENT_TYPE);
		listView = getListView();
		listView.setDividerHeight(0);
		// Clicking the footer starts another fillUsersList run whose results are appended to
		// all_items.
		footer = ((LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_footer,
				null);
		footer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new fillUsersList().execute();
			}
		});

		// Users and choices are filtered locally while typing; other lists are searched on submit
		if (type.equals(FieldTypeEnum.User.toString())
				|| type.equals(FieldTypeEnum.Choice.toString())) {

			// Every text change refilters all loaded items and hides the footer, since local
			// filtering only covers what is already in all_items.
			searchBar.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

					isSearchMode = true;
					refreshFilteredItems(searchBar.getText().toString());
					toggleData();
					adapter.notifyDataSetChanged();
					toggleFooterView(false);

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		} else {
			// Lookup fields search only when the keyboard's search action is pressed; the text is
			// kept in keyword for SearchLocalItems, and returning true consumes that action.
			searchBar.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						isSearchMode = true;
						keyword = v.getText().toString();
						new SearchLocalItems().execute();
						ViewHelper.hideKeyBoardFromWindow(getActivity(),
								searchBar);
						handled = true;
					}
					return handled;
				}
			});
		}

		// Choice fields already carry their options, so nothing is fetched; every other type loads
		// through fillUsersList.
		if (type.equals(FieldTypeEnum.Choice.toString())) {

			all_items = ((AddUpdateItem) getActivity()).getSelectedField()
					.getChoices();
			displayList();
		} else {
			new fillUsersList().execute();
		}
	}

	/**
	 * The adapter is created once, on the first call with loaded data, and later calls only notify
	 * it; nothing happens while all_items is null.
	 */
	private void displayList() {
		if (all_items != null) {
			toggleData();
			if (adapter == null) {
				adapter = new BPAUsersAdapter(getActivity(), items,
						getArguments().getString(OLD_VALUE));
				listView.setAdapter(adapter);
				listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
				listView.setSelector(R.drawable.list_selector);
				listView.setItemsCanFocus(false);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		IBPAItem selected_item = items.get(position);
		// A list item gets its title from the attribute keyed "ows_" plus the field's show field
		// before it is handed over. Example: a show field "Title" reads the attribute "ows_Title".
		if (selected_item instanceof ListItem)
			((BPAItemBase) selected_item)
					.setTitle(((ListItem) selected_item)
							.getAttributes().get(
									"ows_"
											+ ((AddUpdateItem) getActivity())
													.getSelectedField()
													.getShowField()));
		// A user field receives its pick wrapped in a one-element list; every other type receives
		// the item itself.
		if (type.equals(FieldTypeEnum.User.toString())) {
			ArrayList<IBPAItem> users = new ArrayList<IBPAItem>();
			users.add(selected_item);
			((AddUpdateItem) getActivity()).setItemToadd(users);
		} else {
			((AddUpdateItem) getActivity()).setItemToadd(selected_item);
		}

		ViewHelper.hideKeyBoardFromWindow(getActivity(), searchBar);
		((AddUpdateItem) getActivity()).onBackPressed();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// After detach, isCanceled stops fillUsersList from touching the views, and for lookup
		// fields the stored pagination of the pointed list is reset to an empty string.
		isCanceled = true;
		if (type.equals(FieldTypeEnum.Lookup.toString())
				|| type.equals(FieldTypeEnum.LookupMulti.toString()))
			listsPM.setListCurrentPagination(((AddUpdateItem) getActivity())
					.getSelectedField().getList(), "");
	}

	private class fillUsersList extends
			AsyncTask<Void, Void, LinkedList<IBPAItem>> {

		/**
		 * Set in the background step when offline lookup data is missing; onPostExecute then shows
		 * a dialog asking the user to synchronize the list.
		 */
		boolean shouldSyncList = false;

		@Override
		protected void onPreExecute() {
			// The search bar stays disabled while loading so a search cannot start on a
			// half-filled list.
			setEnabled(false);
			loader_container.setVisibility(View.VISIBLE);
		}

		@Override
		protected LinkedList<IBPAItem> doInBackground(Void... params) {

			LinkedList<IBPAItem> result = new LinkedList<IBPAItem>();
			try {
				// Any exception is printed and the task returns whatever result held at that
				// moment, the empty list unless a call had already returned.
				Site current_site = (Site) BPAManager.getInstance()
						.getSelectedItem();
				if (type.equals(FieldTypeEnum.User.toString())) {
					result = SoapHelper.GetUserCollectionFromSite(current_site);
				} else if (type.equals(FieldTypeEnum.Lookup.toString())
						|| type.equals(FieldTypeEnum.LookupMulti.toString())) {
					if (prefsManager.isOnline()) {
						result = SoapHelper.GetListItems(getActivity(),
								current_site, pointed_list, "",
								SoapHelper.getRequestNumberOfListItems(), false);
					} else {
						listItemsPM.setTableName(pointed_list);
						if (listItemsPM.isTableExist(listItemsPM.getTableName())) {
							// Example: the first offline read asks for page 0 and leaves pageNb at
							// 1, so the check below can only be true for that first read.
							result = listItemsPM.getItemsByList(pointed_list,
									pageNb++);
							// An empty first page offline means the list was never synchronized
							shouldSyncList = pageNb == 1 && result.size() == 0;
						} else {
							shouldSyncList = true;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
			return result;
		}

		@Override
		protected void onPostExecute(LinkedList<IBPAItem> result) {
			if (!isCanceled) {
				// Results are appended, so repeated footer clicks accumulate pages in all_items.
				all_items.addAll(result);
				if (type.equals(FieldTypeEnum.Lookup.toString())
						|| type.equals(FieldTypeEnum.LookupMulti.toString())) {
					String pagination = listsPM
							.getListCurrentPagination(((AddUpdateItem) getActivity())
									.getSelectedField().getList());
					if (prefsManager.isOnline()) {
						// Online, more pages are offered only when a pagination value is stored
						// and the page came back full; offline, a full page is enough. Example:
						// with getNbListItem at 100, a page of 100 shows the footer and 99 hides
						// it.
						isShowMore = !pagination.equals("")
								&& result.size() == prefsManager.getNbListItem();
					} else {
						isShowMore = result.size() == prefsManager
								.getNbListItem();
					}

					toggleFooterView(isShowMore);

					if (shouldSyncList) {
						ListObject list = listsPM.getListById(pointed_list);
						if (list != null) {
							String msg = String.format(
									getString(R.string.sync_list_first),
									list.getTitle());
							ViewHelper.displayMsgInDialogWithBack(msg,
									getActivity());
						}
					}
				}
				if (!isCanceled) {
					displayList();
				}
				setEnabled(true);
				loader_container.setVisibility(View.GONE);
			}

		}
	}

	private void setEnabled(boolean isEnabled) {
		searchBar.setEnabled(isEnabled);
	}

	/**
	 * Searches the lookup list by the field's show field, over SOAP when online or in the local
	 * table when offline, and shows the hits through filtered_items.
	 */
	private class SearchLocalItems extends
			AsyncTask<String, Void, LinkedList<IBPAItem>> {
		// Taken when the search starts: the fragment may be detached before the search ends.
		private final AddUpdateItem activity = (AddUpdateItem) getActivity();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (filtered_items == null) {
				filtered_items = new ArrayList<IBPAItem>();
			} else {
				filtered_items.clear();
			}

			// The displayed rows are emptied while the search runs, and the footer is hidden
			// because search results are not paged here.
			items.clear();
			adapter.notifyDataSetChanged();
			setEnabled(false);
			loader_container.setVisibility(View.VISIBLE);
			toggleFooterView(false);
		}

		@Override
		protected LinkedList<IBPAItem> doInBackground(String... params) {
			Site site;
			LinkedList<IBPAItem> list = null;
			if (prefsManager.isOnline()) {
				site = (Site) BPAManager.getInstance().getSelectedItem();
				SoapHelper.ignoreBack = true;
				list = SoapHelper.GetListItemsForSearch(activity, site,
						pointed_list, "", keyword, null,
						activity.getSelectedField().getShowField());
			} else {
				// Offline without a local table the list stays null, and onPostExecute then shows
				// the emptied filtered list.
				if (listItemsPM.isTableExist(listItemsPM.getTableName()))
					list = listItemsPM
							.searchListItemsByShowField(activity
									.getSelectedField().getShowField(), keyword);
			}

			return list;
		}

		@Override
		protected void onPostExecute(LinkedList<IBPAItem> result) {
			super.onPostExecute(result);
			loader_container.setVisibility(View.GONE);
			// A null result still refreshes the view so the cleared rows stay empty rather than
			// showing stale items.
			if (result != null) {
				filtered_items.addAll(result);
				toggleData();
				if (adapter == null) {
					displayList();
				} else {
					adapter.notifyDataSetChanged();
				}

			} else {
				toggleData();
				adapter.notifyDataSetChanged();
			}
			setEnabled(true);
		}
	}
}

/*
 * Process-wide holder for the app's shared state, reached through getInstance. It tracks open
 * activities, the selected list and item, the favorites and login sites, the paging markers, the
 * refresh flags and the sync and internet listeners. Most members are plain getters and setters
 * that several screens read and write. InternetAvailability reads the internet listener from here
 * and writes the Wi-Fi flag. The static helpers show dialogs and enable or disable view trees, and
 * the exist checks scan a collection for a matching id, URL or name.
 */
package com.veltario.solutions.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltario.solutions.entities.BPAItemBase;
import com.veltario.solutions.entities.BPAView;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.ListItem;
import com.veltario.solutions.entities.ListObject;
import com.veltario.solutions.entities.Site;
import com.veltario.solutions.ihm.ListItemDetails;
import com.veltario.solutions.ihm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

/**
 * This class  contains all data used accross the entire application, it also 
 * checks the existence of site,list,views,lv occurenences
 *  
 */

public class BPAManager { 

	/**
	 * Created on the first getInstance call and then kept for the life of the process.
	 */
	private static BPAManager ManagerInstance = null;
	private ArrayList<IBPAItem> collectionLists;
	// selected fields of the current list
	private LinkedHashMap<String, Field> selected_list_fields;
	// this list contains already displayed fields (fields that held on lv)..it's
	// helpful to check occurrences
	private LinkedHashMap<Integer, Field> displayed_fields = new LinkedHashMap<Integer, Field>();
	/**
	 * Typed as ListObject, even though the getter and setter use IBPAItem; the setter casts on
	 * assignment.
	 */
	private ListObject selectedListObject;
	private IBPAItem selectedItem;
	private LinkedList<IBPAItem> fav_sites = new LinkedList<IBPAItem>();
	private LinkedList<IBPAItem> fav_lists = new LinkedList<IBPAItem>();
	private LinkedList<IBPAItem> fav_items = new LinkedList<IBPAItem>();
	private Map<String, BPAItemBase> favorite_sites = new HashMap<String, BPAItemBase>();
	private Map<String, ListObject> favorite_lists = new HashMap<String, ListObject>();
	private Map<String, ListItem> favorite_items = new HashMap<String, ListItem>();
	/**
	 * Both paging markers start as empty strings rather than null.
	 */
	private String current_paging = "";
	private String last_paging = "";
	private LinkedList<IBPAItem> login_sites;
	private boolean isToRefresh = false;
	private boolean isToReload = false;
	private boolean isItemToUpdate = false;
	private boolean isListItemsToRefresh = false;
	final static String TAG = BPAManager.class.getSimpleName();
	/**
	 * Static so that dismissMsgDialog can close the last dialog opened by displayMsgInDialog; each
	 * new call replaces the reference.
	 */
	private static Dialog msgDialog;
	/**
	 * Registry of activities that called addActivity, used by the exit and kill methods below.
	 */
	private final Vector<Activity> v_context = new Vector<Activity>();
	public static boolean isFirstRun = true;
	private boolean isWifiEnabled = false;
	private boolean isSyncConfigChanged = false;
	private boolean isListUpdated;

	private ISynchroListener syncNotifier;
	/**
	 * Read by InternetAvailability.reportStatus; while it is null, connectivity changes are
	 * neither reported nor copied into the Wi-Fi flag.
	 */
	private OnInternetAvailableListener internetNotifier;

	public Vector<Activity> getV_context() {
		return v_context;
	}

	public void addActivity(Activity act) {
		v_context.add(act);
	}

	public void removeActivity(Activity act) {
		v_context.remove(act);
	}

	/**
	 * Finishes every registered activity in the order it was added, then empties the registry.
	 */
	public void ExitAllActivities() {
		for (int i = 0; i < v_context.size(); i++) {
			v_context.elementAt(i).finish();
			Log.v(TAG, "Activity :" + v_context.elementAt(i).toString() + " finished...");
		}
		v_context.clear();
	}

	/**
	 * Finishes only ListItemDetails instances, but then clears the whole registry, so any other
	 * activities in it are no longer tracked.
	 */
	public void ExitAllDetailActivities() {

		for (int i = 0; i < v_context.size(); i++) {
			Activity act = v_context.elementAt(i);
			if (act instanceof ListItemDetails) {
				act.finish();
				Log.v(TAG, "Activity :" + act.toString() + " finished...");
			}

		}
		v_context.clear();
	}

	/**
	 * Compares simple class names, so the package is ignored and every match is finished. The
	 * finished activities stay in the registry.
	 */
	public void killActivity(String className) {
		for (int i = 0; i < v_context.size(); i++) {
			Activity act = v_context.elementAt(i);
			String actClass = act.getClass().getSimpleName();
			if (actClass.equals(className)) {
				v_context.elementAt(i).finish();
			}

		}

	}

	public ArrayList<IBPAItem> getCollectionLists() {
		return collectionLists;
	}

	public void setCollectionLists(ArrayList<IBPAItem> collectionLists) {
		this.collectionLists = collectionLists;
	}

	public IBPAItem getSelectedListObject() {
		return selectedListObject;
	}

	/**
	 * A non-ListObject argument throws ClassCastException here.
	 */
	public void setSelectedListObject(IBPAItem selectedListObject) {
		this.selectedListObject = (ListObject) selectedListObject;
	}

	public IBPAItem getSelectedItem() {
		return selectedItem;
	}

	public void setSelectedItem(IBPAItem selectedItem) {
		this.selectedItem = selectedItem;
	}

	public LinkedList<IBPAItem> getFav_sites() {
		return fav_sites;
	}

	public void setFav_sites(LinkedList<IBPAItem> fav_sites) {
		this.fav_sites = fav_sites;
	}

	public LinkedList<IBPAItem> getFav_lists() {
		return fav_lists;
	}

	public void setFav_lists(LinkedList<IBPAItem> fav_lists) {
		this.fav_lists = fav_lists;
	}

	public LinkedList<IBPAItem> getFav_items() {
		return fav_items;
	}

	public void setFav_items(LinkedList<IBPAItem> fav_items) {
		this.fav_items = fav_items;
	}

	public LinkedHashMap<Integer, Field> getDisplayed_fields() {
		return displayed_fields;
	}

	public void setDisplayed_fields(LinkedHashMap<Integer, Field> displayed_fields) {
		this.displayed_fields = displayed_fields;
	}

	/**
	 * Private so that instances come only from getInstance.
	 */
	private BPAManager() {

	}

	/**
	 * Synchronized so that two threads calling at once can't create two instances.
	 */
	public static synchronized BPAManager getInstance() {

		if (ManagerInstance == null) {
			ManagerInstance = new BPAManager();
		}

		return ManagerInstance;

	}

	public Map<String, BPAItemBase> getFavorite_sites() {
		return favorite_sites;
	}

	public void setFavorite_sites(Map<String, BPAItemBase> favorite_sites) {
		this.favorite_sites = favorite_sites;
	}

	public Map<String, ListObject> getFavorite_lists() {
		return favorite_lists;
	}

	public void setFavorite_lists(Map<String, ListObject> favorite_lists) {
		this.favorite_lists = favorite_lists;
	}

	public Map<String, ListItem> getFavorite_items() {
		return favorite_items;
	}

	public void setFavorite_items(Map<String, ListItem> favorite_items) {
		this.favorite_items = favorite_items;
	}

	public LinkedList<IBPAItem> getLogin_sites() {
		return login_sites;
	}

	public void setLogin_sites(LinkedList<IBPAItem> login_sites) {
		this.login_sites = login_sites;
	}

	public LinkedHashMap<String, Field> getSelected_list_fields() {
		return selected_list_fields;
	}

	public void setSelected_list_fields(LinkedHashMap<String, Field> selected_list_fields) {
		this.selected_list_fields = selected_list_fields;
	}

	// this method remove displayed fields from selected fields to avoid any
	// duplication; in other words it removes columns that are already added
	public void checkForItemsOccurs() {
		// if there is already item to display
		if (displayed_fields.size() > 0) {
			for (Field f : displayed_fields.values()) {
				Log.i(TAG, "getName: " + f.getName());
				// Removes by the field's name as the key. For example, displayed {0: Title} and
				// selected {Title, Author} leave selected as {Author}. When nothing is displayed,
				// the outer check skips the whole loop.
				selected_list_fields.remove(f.getName());
				// Logs "removed" when the key is gone after the remove call.
				Log.i(TAG, "" + ((selected_list_fields.get(f.getName()) != null) ? "not removed" : "removed"));
			}

		}

	}

	// general method to display messages in Dialog box
	public static void displayMsgInDialog(int msgToDisplay, Context context) {
		// msgToDisplay is a string resource id. The dialog can't be cancelled by back or an
		// outside tap, so only the OK button closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getResources().getString(msgToDisplay));
		builder.setCancelable(false);
		builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();

			}
		});
		msgDialog = builder.create();
		msgDialog.show();
	}

	public static void dismissMsgDialog() {
		// Does nothing when no message dialog was ever shown or the last one is already closed.
		if (msgDialog != null && msgDialog.isShowing())
			msgDialog.dismiss();
	}

	public String getCurrent_paging() {
		return current_paging;
	}

	public void setCurrent_paging(String current_paging) {
		this.current_paging = current_paging;
	}

	public String getLast_paging() {
		return last_paging;
	}

	public void setLast_paging(String last_paging) {
		this.last_paging = last_paging;
	}

	/**
	 * Walks the tree depth first, so every descendant is set before its own parent. For example, a
	 * layout holding a row that holds a button sets the button, then the row, then the layout.
	 */
	public static void setViewGroupEnabled(ViewGroup view, boolean enabled) {
		int childern = view.getChildCount();
		for (int i = 0; i < childern; i++) {
			View child = view.getChildAt(i);
			if (child instanceof ViewGroup) {
				setViewGroupEnabled((ViewGroup) child, enabled);
			}
			child.setEnabled(enabled);
		}
		view.setEnabled(enabled);
	}

	public boolean isListItemsToRefresh() {
		return isListItemsToRefresh;
	}

	public void setListItemsToRefresh(boolean isListItemsToRefresh) {
		this.isListItemsToRefresh = isListItemsToRefresh;
	}

	public boolean isToRefresh() {
		return isToRefresh;
	}

	public void setToRefresh(boolean isToRefresh) {
		this.isToRefresh = isToRefresh;
	}

	public boolean isToReload() {
		return isToReload;
	}

	public void setToReload(boolean isToReload) {
		this.isToReload = isToReload;
	}

	public boolean isItemToUpdate() {
		return isItemToUpdate;
	}

	public void setItemToUpdate(boolean isItemToUpdate) {
		this.isItemToUpdate = isItemToUpdate;
	}

	public boolean isDocList(ListObject list) {
		// Compares exact strings: true when the server template equals either of the two codes or
		// the base type equals "1".
		return (list.getServerTemplate().equals("101") || list.getServerTemplate().equals("109") || list.getBaseType().equals("1"));
	}

	public OnInternetAvailableListener getInternetNotifier() {
		return internetNotifier;
	}

	public void setInternetNotifier(OnInternetAvailableListener internetNotifier) {
		this.internetNotifier = internetNotifier;
	}

	// general method to display messages in AlternDialog box
	public static void displayErrorDialog(Context context, String error_msg) {

		// The local msgDialog shadows the static field, so dismissMsgDialog never closes this
		// dialog. The empty OK handler still closes it, because AlertDialog buttons dismiss by
		// default.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		// set dialog message
		alertDialogBuilder.setMessage(error_msg).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		Dialog msgDialog = alertDialogBuilder.create();
		// The message TextView is looked up after show(), once the dialog's views have been built,
		// so that it can be centred.
		msgDialog.show();
		((TextView) msgDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
	}

	/**
	 * Linear scan that stops at the first item whose ID matches exactly; an empty list gives
	 * false.
	 */
	public boolean isListExist(LinkedList<IBPAItem> lists, String list_id) {
		boolean response = false;
		for (IBPAItem item : lists) {
			String id = item.getID();
		if (id.equals(list_id)) {
			response = true;
			break;
		}

}return response;
}

	public boolean isSiteExist(LinkedList<IBPAItem> sites, String siteUrl) {
		boolean response = false;
		for (IBPAItem item : sites) {
			// Casts each item to Site, so a list holding any other IBPAItem throws
			// ClassCastException.
			String url = ((Site) item).getUrl();
	if (url.equals(siteUrl)) {
		response = true;
		break;
	}

}return response;
}

	/**
	 * Exact, case-sensitive name match; an empty list gives false.
	 */
	public boolean isViewExist(ArrayList<BPAView> views, String viewName) {
		boolean response = false;
		for (BPAView item : views) {
			String name = item.getName();
	if (name.equals(viewName)) {
		response = true;
		break;
	}

}return response;
}

	public ISynchroListener getSyncNotifier() {
		return syncNotifier;
	}

	public void setSyncNotifier(ISynchroListener syncNotifier) {
		this.syncNotifier = syncNotifier;
	}

	/**
	 * Set by InternetAvailability on each reported connectivity change, so it reflects the last
	 * broadcast.
	 */
	public boolean isWifiEnabled() {
		return isWifiEnabled;
	}

	public void setWifiEnabled(boolean isWifiEnabled) {
		this.isWifiEnabled = isWifiEnabled;
	}

	public boolean isSyncConfigChanged() {
		return isSyncConfigChanged;
	}

	public boolean isListUpdated() {
		return isListUpdated;
	}

	public void setListUpdated(boolean isListUpdated) {
		this.isListUpdated = isListUpdated;
	}

	public void setSyncConfigChanged(boolean isSyncConfigChanged) {
		this.isSyncConfigChanged = isSyncConfigChanged;
	}
}

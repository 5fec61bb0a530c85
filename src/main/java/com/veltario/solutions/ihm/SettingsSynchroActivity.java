/*
 * Shows and edits the synchronization settings of one list, taken from the "list" intent extra,
 * and saves them when the save icon is tapped. On creation two background tasks run side by side.
 * One loads the list's views and the other loads its fields, and each fetches from the server
 * through SoapHelper and stores the result locally when nothing is cached. Each task's
 * onPostExecute sets its own ready flag, and only the second one to finish hides the loader, fills
 * the widgets through initPrefs and enables them again. Tapping the view row swaps in
 * SettingsSynchroViews, and the isViewsFragment flag, flipped by toggleViews() on entry and on
 * back, makes the settings listeners ignore taps while that fragment is on screen.
 */
package com.veltario.solutions.ihm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.veltario.solutions.com.SoapHelper;
import com.veltario.solutions.entities.Account;
import com.veltario.solutions.entities.BPAView;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.ListContentType;
import com.veltario.solutions.entities.ListObject;
import com.veltario.solutions.entities.Site;
import com.veltario.solutions.utils.BPAFonts;
import com.veltario.solutions.utils.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The DAO and preference managers used below (listPM, viewsPM, fieldsPM, listItemPM, contentPM,
 * sitePM, prefsManager, mManager) are not declared here and come from BPAFragmentActivity or its
 * ancestors.
 */
public class SettingsSynchroActivity extends BPAFragmentActivity
{

	protected static final String	TAG					= SettingsSynchroActivity.class.getSimpleName();

	private ToggleButton 			synchronization, wifi_only, offline_change;
	private EditText 				nbr_items;
	private TextView 				syncModeTxt, viewTxt, loadingTxt, resetCache;
	private Dialog dialog;
	private LinearLayout view, syncMode, wifiOnly, offlineChange, loader_container;	
	private ImageView back, save;
	private TextView title;
	private ListObject listObject;
	/**
	 * True while SettingsSynchroViews is shown. The save, toggle, sync mode, view and reset cache
	 * listeners all check it, so the settings underneath cannot be changed or saved meanwhile.
	 */
	private boolean isViewsFragment = false;
	private LinearLayout save_container;
	/**
	 * Each is set only by its own load task's onPostExecute. Both must be true before initPrefs
	 * runs, because it reads the stored list info and views.
	 */
	private boolean isViewsReady = false, isFieldsReady  = false;
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_synchro);
		save = (ImageView) findViewById(R.id.addAccount);
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);
		loadingTxt = (TextView) findViewById(R.id.loadingTxt);
		save_container = (LinearLayout) findViewById(R.id.save_container);
		loader_container = (LinearLayout) findViewById(R.id.loader_container);

		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if(!isViewsFragment){
					setPrefs();
					onBackPressed();
				}
			}
		});
		
		save_container.setVisibility(View.VISIBLE);
		title.setTypeface(BPAFonts.getFont_segoe());
		title.setText(R.string.synchronization);
		loadingTxt.setTypeface(BPAFonts.getFont_segoe());
		loadingTxt.setText(R.string.loading);
		nbr_items = (EditText) findViewById(R.id.nbr_items);
		syncModeTxt = (TextView) findViewById(R.id.syncModeTxt);
		viewTxt = (TextView) findViewById(R.id.viewTxt);
		resetCache = (TextView) findViewById(R.id.resetCache);
		wifi_only = (ToggleButton) findViewById(R.id.wifi_only);
		offline_change = (ToggleButton) findViewById(R.id.offline_change);
		synchronization = (ToggleButton) findViewById(R.id.sychronisation);
		syncMode = (LinearLayout) findViewById(R.id.syncMode);
		view = (LinearLayout) findViewById(R.id.view);
		wifiOnly = (LinearLayout) findViewById(R.id.wifiOnly);
		offlineChange = (LinearLayout) findViewById(R.id.offlineChange);
		resetCache.setTypeface(BPAFonts.getFont_segoe());

		synchronization.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick( View arg0) {
				if(!isViewsFragment){
					toggleSettings(synchronization.isChecked());
				}
			}
		});
		

		syncMode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick( View v) {
				
				if(!isViewsFragment){
					showDialog();		
				}
			}
		});
		
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick( View v) {
				
				if(!isViewsFragment)
				{
				
					SettingsSynchroViews frag=new SettingsSynchroViews();
					Bundle args = new Bundle();
					// SettingsSynchroViews reads this "listId" argument in onViewCreated to load
					// the views and their saved selection.
					args.putString("listId", listObject.getID());
					frag.setArguments(args);
					startFragment(frag);
				}
			}
		});
		
		
		resetCache.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick( View v) {
				if(!isViewsFragment){
					showRequestClearCache();
				}
			}
		});

		// The list whose settings are edited; both load tasks and every save or delete below use
		// its ID.
		if( getIntent().getExtras() != null)
			listObject = (ListObject) getIntent().getExtras().getSerializable("list");
		
		// Both tasks use THREAD_POOL_EXECUTOR so they run concurrently instead of one after the
		// other on the default serial executor.
		LoadViewsAsync loadViewsAsync = new LoadViewsAsync();
		loadViewsAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		LoadFieldsAsync loadFieldsAsync = new LoadFieldsAsync();
		loadFieldsAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Merges the list's own fields with every content type's fields into one column list, keyed by
	 * field name. The first occurrence of a name wins, list fields come first, and content types
	 * follow in the HashMap's iteration order. Example: list fields Title and Status plus a
	 * content type with Title and Due give Title, Status, Due.
	 */
	private ArrayList<Field> getDistinctFieldToCreateTable( LinkedHashMap<String, Field> defaultFields, boolean isContentSupported, HashMap<String,LinkedHashMap<String, Field>> contentHashFields){
		
		LinkedHashMap<String, Field> distinctFields = new LinkedHashMap<String, Field>();
		for (Field field : defaultFields.values()) {
			if(!distinctFields.containsKey(field.getName()))
				distinctFields.put(field.getName(), field);
		}
		
		if(isContentSupported){
			for ( LinkedHashMap<String, Field> map : contentHashFields.values()) {
				for (Field field : map.values()) {
					if(!distinctFields.containsKey(field.getName()))
						distinctFields.put(field.getName(), field);
				}
			}
		}
		
		return new ArrayList<Field>(distinctFields.values());
	}
	
	/**
	 * Shows or hides the rows that only matter while synchronization is on, and enables the two
	 * toggles to match.
	 */
	private void toggleSettings(boolean state){
		int visibility = state? View.VISIBLE : View.GONE;
		syncMode.setVisibility(visibility);
		view.setVisibility(visibility);
		wifiOnly.setVisibility(visibility);
		offlineChange.setVisibility(visibility);
		wifi_only.setEnabled(state);
		offline_change.setEnabled(state);
	}
	
	/**
	 * Called with false from both tasks' onPreExecute to lock input during loading, and with true
	 * once both have finished.
	 */
	private void toggleViews(boolean state){
		save.setEnabled(state);
		nbr_items.setEnabled(state);
		syncModeTxt.setEnabled(state);
		viewTxt.setEnabled(state);
		resetCache.setEnabled(state);
		
		wifi_only.setEnabled(state);
		offline_change.setEnabled(state);
		
		synchronization.setEnabled(state);
	}

	/**
	 * Reads the stored sync info into listObject through listPM, then copies it into the widgets.
	 * The final toggleSettings call hides the dependent rows when synchronization is off.
	 */
	private void initPrefs(){
		
		listPM.getListSynchroInfo(listObject);
		synchronization.setChecked(listObject.isToSynchronize());
		syncModeTxt.setText(listObject.getSyncMode());
		setViewsTxt(prefsManager.getSynchroViewsPref(listObject.getID()));
		
		nbr_items.setText(listObject.getNbSyncItems()+"");
		wifi_only.setChecked(listObject.isWifiOnly());
		offline_change.setChecked(listObject.isOfflineChange());
		
		
		toggleSettings(listObject.isToSynchronize());
	}

	/**
	 * Copies the widget state back into listObject and persists it. The views are read from prefs,
	 * where SettingsSynchroViews writes the selection when it detaches.
	 */
	private void setPrefs(){
		listObject.setToSynchronize(synchronization.isChecked());
		listObject.setSyncMode(syncModeTxt.getText().toString());
		listObject.setViews(prefsManager.getSynchroViewsPref(listObject.getID()));
		try {
			listObject.setNbSyncItems(Integer.parseInt(nbr_items.getText().toString()));
		} catch (NumberFormatException e) {
			// The count read by initPrefs stays, and the other settings are still saved.
		}
		listObject.setWifiOnly(wifi_only.isChecked());
		listObject.setOfflineChange(offline_change.isChecked());
		
		//After saving we need to reset these status
		listObject.setSyncFinished(false);
		listObject.setSyncInProgress(false);
		listObject.setLastSyncDate("");
		
		// The result only affects the log message below; mManager is flagged as changed whether or
		// not the write succeeded.
		boolean isOk = listPM.setListSynchroInfo(listObject);
		
		
		Log.e(TAG, ">>>>>>>><<<<<<<<<<<< " + listObject.getTitle() + " "+(isOk? "saved": "not saved"));
		mManager.setSyncConfigChanged(true);
	}
	
	/**
	 * If no views are selected, the list's default view is stored as the selected one
	 * @param views
	 */
	public void setViewsTxt( Set<String> views ){
			
		// A null or empty set means no view is chosen. If the list also has no default view,
		// viewTxt keeps its current text and the prefs stay unchanged.
		if(views == null || views.isEmpty())
		{
			BPAView defaultView = viewsPM.getListDefaultView(listObject.getID());
			if(defaultView != null)
			{
				ArrayList<String> list = new ArrayList<String>();
				list.add(defaultView.getDisplayName());
				prefsManager.setSynchroViewsPref(listObject.getID(), new HashSet<String>(list));
				viewTxt.setText(defaultView.getDisplayName());
			}
		}
		else	
			viewTxt.setText(views.iterator().next());
	}

	private void showDialog(){ 

		// This Dialog is replaced by builder.create() below before it is shown.
		dialog = new Dialog(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.select_mode)
		.setItems(R.array.sync_mode_array, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// Index 1 of sync_mode_array maps to the background mode and any other index to
				// viewed pages; for example, which = 0 stores the viewed_pages text.
				String value = getString(R.string.viewed_pages);
				
				if(which == 1){
					value = getString(R.string.background);
				}

				syncModeTxt.setText(value);
				dialog.dismiss();
			}
		});

		dialog = builder.create();
		dialog.show();
	}

	
	/**
	 * toggleViews() runs first so isViewsFragment becomes true before the fragment appears. The
	 * transaction goes on the back stack, so back pops the fragment instead of finishing the
	 * activity.
	 */
	public void startFragment(Fragment fragment) {
		
		toggleViews();
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
		transaction.replace(R.id.fragment_view, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	

	/**
	 * Flips between the settings screen and the view selection screen, switching the title and
	 * hiding the save icon while selecting.
	 */
	public void toggleViews(){
		
		if(isViewsFragment){
			isViewsFragment = false;  
			title.setText(R.string.synchronization);
			save.setVisibility(View.VISIBLE);
		}else{
			isViewsFragment = true;
			title.setText(R.string.select_views);
			save.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Reached from the back key, the back icon and after a save. Toggling first returns
	 * isViewsFragment to false when the fragment is popped. super.onBackPressed pops the back
	 * stack, or finishes the activity when the stack is empty.
	 */
	@Override
	public void onBackPressed() {
		
		toggleViews();
		super.onBackPressed();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
		ViewHelper.hideKeyBoardFromWindow(this, nbr_items);
	}
	
	/**
	 * Not cancelable, so the user must answer. Yes deletes this list's cached items, fields and
	 * views from the local store; no does nothing.
	 */
	public void showRequestClearCache() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(R.string.cache_request).setCancelable(false)
		.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				listItemPM.deleteItemsByListId(listObject.getID());
				fieldsPM.deleteFieldsByListId(listObject.getID());
				viewsPM.deleteViewsByListId(listObject.getID());
			}
		})
		.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick( DialogInterface dialog, int which) {

			}
		});

		alertDialogBuilder.show();
	}
	
	public class LoadViewsAsync extends AsyncTask<Void, Void, ArrayList<BPAView>>
	{
		@Override
		protected void onPreExecute()
		{
			loader_container.setVisibility (View.VISIBLE);
			toggleViews(false);
		}

		@Override
		protected ArrayList<BPAView> doInBackground(Void... params)
		{
			// Local views are used when present. Otherwise they are fetched with the
			// "GetViewCollection" SOAP call using the selected site's account, and stored so that
			// later opens read them locally.
			ArrayList<BPAView> views = viewsPM.getAllListViews(listObject.getID());
			
			if(views.isEmpty())
			{
				Site site = (Site) mManager.getSelectedItem();
				Account account = sitePM.getAccountByUrl( site.getUrl());
				views = SoapHelper.getListViews(site, account, listObject.getID(), "GetViewCollection"); 
				//Lets Insert the new Views	
				for (BPAView view : views) {
					viewsPM.insertOrUpdateView(view, listObject.getID());
				}
			}
			
			return views;
		}

		@Override
		protected void onPostExecute(ArrayList<BPAView> result)
		{
			// Both tasks' onPostExecute run on the UI thread, so the two flags are never written
			// concurrently, and whichever task finishes second runs initPrefs.
			isViewsReady = true;
			
			if(isViewsReady  && isFieldsReady){
				loader_container.setVisibility (View.GONE);
				
				initPrefs();
				toggleViews(true);
			}
		}
	}
	
	public class LoadFieldsAsync extends AsyncTask<Void, Void, LinkedHashMap<String, Field>>
	{
		@Override
		protected void onPreExecute()
		{
			loader_container.setVisibility (View.VISIBLE);
			toggleViews(false);
		}

		@Override
		protected LinkedHashMap<String, Field> doInBackground(Void... params)
		{
			LinkedHashMap<String, Field> fields = fieldsPM.getAllListFields(listObject.getID());

			// The server is contacted only when no fields are stored locally and the device is
			// online. Otherwise the local fields, possibly empty, are returned as they are.
			if(fields.isEmpty() && prefsManager.isOnline()){

				try
				{
					Site site = (Site) mManager.getSelectedItem();
					//Used to store content type field
					HashMap<String, LinkedHashMap<String, Field>> contentHashFields = new HashMap<String, LinkedHashMap<String,Field>>();
					
					LinkedHashMap<String, Field> list_fields = SoapHelper.GetList(SettingsSynchroActivity.this, site, listObject.getID(), true);
					
					// After each network call a cancelled task returns early, skipping the content
					// type storage, the field prefs and the table creation.
					if(isCancelled()) return fields;
					
					
					boolean isContentSupported = listPM.isListContentSupport(listObject.getID());
					
					//Handle content type
					if(isContentSupported){
						
						//Get the list of content type
						ArrayList<IBPAItem> content_types =  SoapHelper.GetListContentTypes(site, listObject.getID());
						
						if(isCancelled()) return fields;
						
						for (IBPAItem contenty_type : content_types) { 
							
							contentPM.insertOrUpdateContentType((ListContentType) contenty_type); 
							HashMap<String, Field> hashFields = SoapHelper.GetListContentType(SettingsSynchroActivity.this, site, listObject.getID(), contenty_type.getID()); //Get the content type fields	
							
							if(isCancelled()) return fields;
							
							LinkedHashMap<String, Field> linkedHashFields = new LinkedHashMap<String, Field>();
							
							//Lets Insert the new fields	
							for (Field field : hashFields.values()) {
								linkedHashFields.put(field.getName(),  field);
								
								// Links each stored field to its content type so the field rows
								// know which content type they belong to.
								fieldsPM.setContentTypeID(field.getID() /*fieldID*/, listObject.getID()/*list id */,contenty_type.getID()/*contentTyptID*/) ;
							}
							
							// Stores a copy keyed by content type ID;
							// getDistinctFieldToCreateTable later merges these with the list
							// fields.
							contentHashFields.put(contenty_type.getID(), new LinkedHashMap<String, Field>(linkedHashFields));
						}
					}
					
					//Save fields 
					SearchSettingsList.saveFieldPref(SettingsSynchroActivity.this, list_fields.values(), listObject.getID(), true);
					
					//Create the table
					ArrayList<Field> tableFields = getDistinctFieldToCreateTable(list_fields, isContentSupported, contentHashFields);
					// Creates the local items table for this list and site with one column per
					// distinct field name.
					listItemPM.onCreateListItemsTable(listObject.getName(), site.getID(), tableFields);
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
			}
			// Returns the fields read locally at the start, not the freshly fetched ones;
			// onPostExecute ignores the result either way.
			return fields;
		}

		@Override
		protected void onPostExecute(LinkedHashMap<String, Field> result)
		{
			isFieldsReady = true;
			
			if(isViewsReady  && isFieldsReady){
				loader_container.setVisibility (View.GONE);
				
				initPrefs();
				toggleViews(true);
			}
		}
	}
}

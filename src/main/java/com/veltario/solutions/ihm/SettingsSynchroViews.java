/*
 * Lets the user choose which of a list's views are synchronized. onViewCreated reads the views
 * from the local store and checks each one whose display name is in the saved preference. Row taps
 * and the select all and deselect all buttons change the checks through SynchroViewsAdapter. On
 * detach the checked names are written back to prefs and passed to
 * SettingsSynchroActivity.setViewsTxt, which falls back to the default view when none are checked.
 */
package com.veltario.solutions.ihm;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;

import com.veltario.solutions.dao.ViewsProviderManager;
import com.veltario.solutions.entities.BPAView;
import com.veltario.solutions.entities.CheckableView;
import com.veltario.solutions.ihm.adapters.SynchroViewsAdapter;
import com.veltario.solutions.utils.BPAFonts;
import com.veltario.solutions.utils.BPAPrefsManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SettingsSynchroViews extends ListFragment {

	static final String TAG = SettingsSynchroViews.class.getSimpleName();
	private Button btn_selectall, btn_deselectall;
	private ArrayList<CheckableView> checkableItems;
	private SynchroViewsAdapter adapter;
	private String listId;
	private Set<String> checked_views;

	public SettingsSynchroViews(){
		checkableItems = new  ArrayList<CheckableView>();
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.settings_list_select_all, container, false);		
		btn_selectall= (Button) v.findViewById(R.id.selectAll);
		btn_selectall.setTypeface(BPAFonts.getFont_segoe());
		btn_deselectall= (Button) v.findViewById(R.id.deselectAll);
		btn_deselectall.setTypeface(BPAFonts.getFont_segoe());
    
	    return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);


		// Set by SettingsSynchroActivity before the fragment is started; without it this call
		// fails.
		listId = getArguments().getString("listId");
		ViewsProviderManager views_manager = new ViewsProviderManager(getActivity());
		ArrayList<BPAView> items = views_manager.getAllListViews(listId);
		checked_views = BPAPrefsManager.getInstance(getActivity()).getSynchroViewsPref(listId);
		checkableItems.clear();
		
		for (BPAView bpaview : items) {
			CheckableView cf = new CheckableView();
			// Views are matched by display name, and a null preference leaves every view
			// unchecked.
			if( checked_views != null && checked_views.contains(bpaview.getDisplayName())){
				Log.i(TAG, " views pref "+ bpaview.getDisplayName());
				cf.setChecked(true);
			}

			cf.setView(bpaview);
			checkableItems.add(cf);
		}

		adapter = new SynchroViewsAdapter(getActivity(), checkableItems);
		setListAdapter(adapter);

		getListView().setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
				adapter.toggleChecked(position);
			}
		});

		btn_selectall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick( View v) {
				adapter.toggleAll(true);
			}
		});

		btn_deselectall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick( View v) {
				adapter.toggleAll(false);
			}
		});
	}
	
	
	/**
	 * Collects the display names of the checked views; duplicate names collapse into one entry of
	 * the set.
	 */
	private Set<String> getSetViewChecked(){
		ArrayList<String> list = new ArrayList<String>();
		for( BPAView f : adapter.getCheckedViews()){
			list.add(f.getDisplayName());
		}	
		return new HashSet<String>(list);	
	}

	/**
	 * Saving happens on detach rather than through a button, so popping the fragment with back
	 * stores the selection before the activity's view text is refreshed.
	 */
	@Override
	public void onDetach() {
		
		super.onDetach();
		BPAPrefsManager.getInstance(getActivity()).setSynchroViewsPref(listId, getSetViewChecked()); 	
		((SettingsSynchroActivity)getActivity()).setViewsTxt(getSetViewChecked());
	}
}

/*
 * Lets the user pick which fields of the currently selected list are searchable, storing the
 * chosen field names per list id in preferences. onCreate reads the stored set, or first writes a
 * default set when none exists, and wraps every field in a CheckableField that is checked only if
 * its name is in that set. Clicks and the select-all and deselect-all buttons change check states
 * in the adapter only. onPause writes the adapter's checked fields back and flags the list for
 * export, so changes reach preferences only when the screen is paused.
 */
package com.veltario.solutions.ihm;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veltario.solutions.dao.FieldsProviderManager;
import com.veltario.solutions.dao.ListsProviderManager;
import com.veltario.solutions.entities.CheckableField;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.ihm.adapters.SearchSettingsAdapter;
import com.veltario.solutions.utils.BPAFonts;
import com.veltario.solutions.utils.BPAManager;
import com.veltario.solutions.utils.BPAPrefsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

public class SearchSettingsList extends ListActivity {
	
	/**
	 * Adapter rows, built once in setCheckedItems in the same order as items.
	 */
	private	ArrayList<IBPAItem> 	checkableItems = new ArrayList<IBPAItem>();
	private	ArrayList<Field>		items;
	private SearchSettingsAdapter 	adapter;
	private Set<String> 	checked_fields;
	/**
	 * Key for the preference set; stays null when the intent has no extras.
	 */
	private String			list_id;
	private static String TAG;
	private ListsProviderManager listPM; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_settings_list);
		listPM = new ListsProviderManager(this);
		TextView loadingTxt = (TextView)findViewById(R.id.loadingTxt);
		loadingTxt.setText(getResources().getString(R.string.loading_fields));
		
		
		if(getIntent().getExtras()!=null) {
			list_id = getIntent().getExtras().getString("list_id");
		}
		 //set the right title for the settings header title 
        TextView header_text = (TextView)findViewById(R.id.title);
        header_text.setText(getResources().getString(R.string.search_settings));
        LinearLayout back = (LinearLayout)findViewById(R.id.back_container);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
        
        Button btn_selectall = (Button)findViewById(R.id.selectAll);
        btn_selectall.setTypeface(BPAFonts.getFont_segoe());
        
        Button btn_deselectall = (Button)findViewById(R.id.deselectAll);
        btn_deselectall.setTypeface(BPAFonts.getFont_segoe());
        // Recuperer la liste des champs cocher dans setting
        checked_fields = BPAPrefsManager.getInstance(SearchSettingsList.this).getSearchSettingsPref(list_id);
        // recuperer les champs de ala liste courante
        HashMap<String, Field> hashFields = BPAManager.getInstance().getSelected_list_fields();
        // FileRef is dropped here, so it is never offered as a search field.
        hashFields.remove("FileRef");
        items = new ArrayList<Field>(hashFields.values());
		setCheckedItems(items);
		adapter = new SearchSettingsAdapter(SearchSettingsList.this, checkableItems);
		getListView().setSelector(R.drawable.list_selector);
		setListAdapter(adapter);
	}

	private void setCheckedItems(ArrayList<Field> items) {
		
		// First visit for this list: store the default set, then read it back so the loop below
		// has a set to test against.
		if (checked_fields == null) {
			saveFieldPref(this,items,list_id,false);
			checked_fields = BPAPrefsManager.getInstance(SearchSettingsList.this).getSearchSettingsPref(list_id);
		}
		if (checked_fields != null) {
			
			for (Field field : items) {
				
				CheckableField cf = new CheckableField(true);
				// A field starts checked and is unchecked only when its name is absent from the
				// stored set.
				if (!checked_fields.contains(field.getName())) {
					cf.setChecked(false);
				}
				cf.setField(field);
			
				checkableItems.add(cf);
			}
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Only the adapter state changes; the choice is persisted later in onPause.
		adapter.toggleChecked(position);
	}
	
	public void onButtonSelectClicked(View v) {
		
		if(v.getId() == R.id.deselectAll) {
			adapter.toggleAll(false);
		}
		else if(v.getId() == R.id.selectAll) {
			adapter.toggleAll(true);
		}
	}
	
	/**
	 * Keeps only field names; two fields with the same name give one entry.
	 */
	public static Set<String> getSetFieldChecked(Collection<Field> fields) {
		
		ArrayList<String> list = new ArrayList<String>();
		for(Field f: fields) {
			list.add(f.getName());
		}
		return new HashSet<String>(list);
	}
	
	/**
	 * Builds the default searchable fields by skipping the field shown as Edit, any field of the
	 * listed types (compared ignoring case) and any field whose name is a key of lookupFields. For
	 * example a Text field named Title is kept, while a DateTime field or a lookup field named
	 * Owner found in lookupFields is skipped.
	 */
	public static ArrayList<Field> getDefaultFields(Collection<Field> fields, LinkedHashMap<String, Field> lookupFields) {
		
		ArrayList<Field> result = new ArrayList<Field>();
		
		for(Field f: fields) {
			
			if (f.getDisplayName().equalsIgnoreCase("Edit") 
				|| f.getType().equalsIgnoreCase("Facilities") 
				|| f.getType().equalsIgnoreCase("Calculated")
				|| f.getType().equalsIgnoreCase("Counter")
				|| f.getType().equalsIgnoreCase("Boolean")
				|| f.getType().equalsIgnoreCase("Computed")
				|| f.getType().equalsIgnoreCase("Attachments")
				|| f.getType().equalsIgnoreCase("DateTime")
				|| f.getType().equalsIgnoreCase("WorkflowStatus")
				|| f.getType().equalsIgnoreCase("LookupMulti")
				|| f.getType().equalsIgnoreCase("Choice")
				|| f.getType().equalsIgnoreCase("MultiChoice")
				|| f.getType().equalsIgnoreCase("Currency")
				|| f.getType().equalsIgnoreCase("Lookup")
				|| f.getType().equalsIgnoreCase("Note")
				|| f.getType().equalsIgnoreCase("User")
				|| f.getType().equalsIgnoreCase("UserMulti")
				|| lookupFields.containsKey(f.getName()))
				continue;
			else {
				Log.e("",">>> search settings checked field :::::: " + f.getType()+ " ... " + f.getDisplayName());
				result.add(f);
			}
		}
		return result;
	}
	
	public static void saveFieldPref(Context context,Collection<Field> fields,String list_id,boolean checkBefore){

		// With checkBefore true, an existing set for this list is left untouched; with false the
		// set is always rewritten.
		if(!checkBefore || BPAPrefsManager.getInstance(context).getSearchSettingsPref(list_id) == null) {
			
			// When nothing is stored yet, the given fields are narrowed to the defaults, so the
			// first write never holds every field.
			if(BPAPrefsManager.getInstance(context).getSearchSettingsPref(list_id) == null) {
				// recuperer les champs lookup non coches de la liste
				LinkedHashMap<String,Field> uncheckedLookupFields = FieldsProviderManager.getInstance(context).getUnCheckedLookupFields(list_id);
				fields = SearchSettingsList.getDefaultFields(fields, uncheckedLookupFields);
			}

			Set<String> list = SearchSettingsList.getSetFieldChecked(fields);
			if (list != null) {
				BPAPrefsManager.getInstance(context).setSearchSettingsPref(list_id, list);
				Log.e(TAG, "DONE >>> request_id " + list_id + " list " + list.size());
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Passing false rewrites the stored set with whatever is checked when the screen leaves
		// the foreground.
		saveFieldPref(this,adapter.getCheckedFields(),list_id,false);
		// Flags this list for export after its search settings may have changed.
		listPM.setListToExport(list_id, true);
	}
	
@Override
public void onBackPressed() {
	
	super.onBackPressed();
	// Called after super so the closing screen slides out with the right-side animations.
	overridePendingTransition(R.anim.right_in, R.anim.right_out);
}

}

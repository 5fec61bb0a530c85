/*
 * Lets the user tick which fields of one list are hidden; the list is named by the "listName"
 * extra. onCreate turns each field of the list into a CheckableField, already checked when its
 * name is in the saved hidden-fields preference. The adapter toggles rows on tap or through the
 * select-all and deselect-all buttons. onPause saves the checked names as a set, asks mManager to
 * refresh and marks the list for export.
 */
package com.veltario.solutions.ihm;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veltario.solutions.entities.CheckableField;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.ihm.adapters.SearchSettingsAdapter;
import com.veltario.solutions.utils.BPAFonts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class HiddenFieldsSettings extends BPAFragmentActivity{
	
	private ListView listView;
	private ArrayList<IBPAItem> checkableItems = new ArrayList<IBPAItem>();
	
	private SearchSettingsAdapter adapter;
	
	/**
	 * Names from the saved preference; may be null when nothing was saved, hence the null check in
	 * onCreate.
	 */
	private Set<String> checked_fields ;
	
	private String list_id;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_settings_list);
		
		listView = (ListView) findViewById(android.R.id.list);
		
		if(getIntent().getExtras() != null){
			// Without extras list_id stays null and is still passed to fieldsPM and to the
			// preference calls.
			list_id = getIntent().getExtras().getString("listName");
			Log.e("listName HiddenFields = ", "" + list_id);
		}	
		
		LinkedHashMap<String, Field> items = fieldsPM.getAllListFields(list_id);	
		
		TextView header_text = (TextView) findViewById(R.id.title);
		header_text.setText(getResources().getString(R.string.hidden_fields));
		
		LinearLayout back = (LinearLayout) findViewById(R.id.back_container);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		Button btn_selectall = (Button) findViewById(R.id.selectAll);
		btn_selectall.setTypeface(BPAFonts.getFont_segoe());

		Button btn_deselectall = (Button) findViewById(R.id.deselectAll);
		btn_deselectall.setTypeface(BPAFonts.getFont_segoe());
		
		checked_fields = prefsManager.getHiddenFieldsPref(list_id);
		
		// Rows follow the LinkedHashMap's iteration order, which is the order fieldsPM put the
		// fields in.
		for (Iterator<Field> iterator = items.values().iterator(); iterator.hasNext();) {
			Field field = iterator.next();
			CheckableField cf = new CheckableField(false);
			
			if(checked_fields != null && checked_fields.contains(field.getName())){
				cf.setChecked(true);
			}
			
			cf.setField(field);
			
			checkableItems.add(cf);
		}
				
		adapter = new SearchSettingsAdapter(HiddenFieldsSettings.this, checkableItems);
		listView.setSelector(R.drawable.list_selector);

		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.toggleChecked(position);
			}
		});
	}
	
	/**
	 * Chooses the action by the clicked view's ID; any other view does nothing.
	 */
	public void onButtonSelectClicked(View v){
		if(v.getId() == R.id.deselectAll){
			adapter.toggleAll(false);
		} else if (v.getId() == R.id.selectAll){
			adapter.toggleAll(true);
		}
	}
	
	/**
	 * Collapses the field names into a HashSet, so duplicate names are kept once and order is
	 * lost; an empty list gives an empty set.
	 */
	public static Set<String> getSetFieldChecked(ArrayList<Field> fields){
		ArrayList<String> list = new ArrayList<String>();
		
		for (Iterator<Field> iterator = fields.iterator(); iterator.hasNext();) {
			Field f =  iterator.next();
			
			list.add(f.getName());
		}
		
		return new HashSet<String>(list);
	}
	
	public void saveFieldPref(ArrayList<Field> fields){
		prefsManager.setHiddenFieldsPref(list_id, getSetFieldChecked(fields));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// onPause runs each time the screen leaves the foreground, not only on back, so the
		// preference is rewritten on every pause.
		saveFieldPref(adapter.getCheckedFields());
		
		mManager.setToRefresh(true);
		
		listPM.setListToExport(list_id, true);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		overridePendingTransition(R.anim.right_in, R.anim.right_out);	
	}
}

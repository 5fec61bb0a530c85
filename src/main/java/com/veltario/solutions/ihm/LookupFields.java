/*
 * Lets the user check which lookup and people-picker fields of one list to keep, then stores those
 * choices. onCreate reads the ListObject passed as "current_list" in the intent extras and at once
 * starts loadLookupFields with its ID, so the intent must carry that object. The task loads the
 * stored fields through fieldsPM and asks SoapHelper.GetList for them only when none are stored
 * and the device is online. It then hands the map to mManager and fills checkableItems with a
 * header followed by the lookup fields, and a second header followed by the user fields. Tapping a
 * row toggles it through the adapter; the save icon runs saveFieldsState and then leaves through
 * onBackPressed.
 */
package com.veltario.solutions.ihm;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veltario.solutions.com.SoapHelper;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.ListObject;
import com.veltario.solutions.entities.SectionItem;
import com.veltario.solutions.entities.Site;
import com.veltario.solutions.ihm.adapters.LookupFieldsAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class LookupFields extends BPAFragmentActivity implements AdapterView.OnItemClickListener{

	private LookupFieldsAdapter adapter;
	private ListView lv;
	private LinearLayout loader_container;
	private TextView loadingTxt;
	/**
	 * Holds the two SectionItem headers and the Field rows after them, in display order; the
	 * adapter is built over this same list, and saveFieldsState reads the checked flags from it.
	 */
	private ArrayList<IBPAItem> checkableItems = new ArrayList<IBPAItem>();
	private ListObject current_list;
	private View searchBarLayout;
	private LinearLayout search_layout;
	/**
	 * Assigned on the background thread in doInBackground and also returned as the task result.
	 */
	private LinkedHashMap<String,Field> fields;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lookup_fields_layout);

		searchBarLayout = findViewById(R.id.search_bar);
		searchBarLayout.setVisibility(View.VISIBLE);
		search_layout = (LinearLayout)findViewById(R.id.search_layout);
		search_layout.setVisibility(View.GONE);
		loader_container = (LinearLayout)findViewById(R.id.loader_container);
		loadingTxt = (TextView)findViewById(R.id.loadingTxt);
		lv = (ListView)findViewById(android.R.id.list);
		lv.setOnItemClickListener(this);

		if(getIntent().getExtras()!=null){
			current_list = (ListObject)getIntent().getExtras().getSerializable("current_list");
		}

		TextView header_text = (TextView)findViewById(R.id.title);
		header_text.setText(getResources().getString(R.string.select_fields));

		LinearLayout save_container = (LinearLayout)findViewById(R.id.save_container);
		save_container.setVisibility(View.VISIBLE);
		
		ImageView save = (ImageView)findViewById(R.id.addAccount);
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveFieldsState();
				onBackPressed();
			}
		});
		
		LinearLayout back = (LinearLayout)findViewById(R.id.back_container);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		new loadLookupFields().execute(current_list.getID());
	}

	/**
	 * Persists the checked flag of every Field in checkableItems, keyed by list ID and field ID,
	 * and skips the section headers through the instanceof test. The list is then flagged for
	 * export whether or not any flag changed; if the load has not finished, checkableItems is
	 * empty and only that flag is written.
	 */
	private void saveFieldsState() {
		for(IBPAItem item : checkableItems){
			if(item instanceof Field){
				Log.i("", "ischecked? "+((Field) item).isChecked());
				fieldsPM.setFieldCheckedState(current_list.getID(), item.getID(), ((Field) item).isChecked());
			}
		}
		listPM.setListToExport(current_list.getID(), true);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the default back handling so the closing transition uses the right_in and
		// right_out animations.
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position is the row position in checkableItems, and that count includes the two section
		// headers.
		adapter.toggleChecked(position);	
	}

	private class loadLookupFields extends AsyncTask<String, Void, LinkedHashMap<String,Field>>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingTxt.setText(getResources().getString(R.string.loading_fields));
			loader_container.setVisibility(View.VISIBLE);
		}
		@Override
		protected LinkedHashMap<String, Field> doInBackground(String... params) {

			fields = fieldsPM.getAllListFields(params[0]);
			//no stored fields: fetch them from the server when online
			if(fields.size()==0 && prefsManager.isOnline()){
				Site site = (Site)mManager.getSelectedItem();
				fields = SoapHelper.GetList(LookupFields.this, site, params[0], true);
			}
			// When the device is offline and nothing is stored, the empty map from fieldsPM is
			// returned as is, and the screen shows the two headers plus whatever getLookupFields
			// and getUserFields return.
			return fields;
		}
		@Override
		protected void onPostExecute(LinkedHashMap<String, Field> result) {
			super.onPostExecute(result);
			loader_container.setVisibility(View.GONE);
			// The rows come from fieldsPM.getLookupFields and getUserFields, not from result,
			// which only goes to mManager; a null result leaves the list empty and no adapter is
			// set.
			if(result!=null){
				mManager.setSelected_list_fields(result);
				//Add the lookup fields to the list
				checkableItems.add(new SectionItem(getResources().getString(R.string.lookup_fields)));
				checkableItems.addAll(fieldsPM.getLookupFields(current_list.getID()));
				//Add the user fields to the list	
				checkableItems.add(new SectionItem(getResources().getString(R.string.people_picker_fields)));
				checkableItems.addAll(fieldsPM.getUserFields(current_list.getID()));

				adapter = new LookupFieldsAdapter(LookupFields.this, checkableItems, current_list.getID());
				lv.setAdapter(adapter);
			}
		}
	}
}

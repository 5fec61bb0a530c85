/*
 * Shows a list's fields as checkable rows split under section header rows, keeps each field's
 * checked flag on the Field objects themselves, and lets callers flip one, set all, or collect the
 * checked ones.
 */
package com.veltario.solutions.ihm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.SectionItem;
import com.veltario.solutions.ihm.R;

import java.util.ArrayList;

/** Custom adapter that displays checkable field names of a list,
 * grouped under section headers.
 **/

public class LookupFieldsAdapter extends ArrayAdapter<IBPAItem>{

	static final String TAG = LookupFieldsAdapter.class.getSimpleName();

	private ArrayList<IBPAItem> checkableItems = new ArrayList<IBPAItem>();

	private Context context;
	private LayoutInflater vi;
	private String list_id;


	public LookupFieldsAdapter(Context ctx, ArrayList<IBPAItem> checkbox_items, String list_id){

		// Resource id 0 is passed because getView inflates its own layouts.
		super(ctx,0, checkbox_items);
		this.context = ctx;
		this.checkableItems = checkbox_items;
		vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list_id = list_id;

	}


	@Override
	public IBPAItem getItem(int position) {
		return super.getItem(position);
	}

	public ArrayList<IBPAItem> getItems(){
		return checkableItems;
	}


	/**
	 * Returns checked fields in list order, skipping section entries; empty if none are checked.
	 */
	public ArrayList<Field> getCheckedFields(){

		ArrayList<Field> fields = new ArrayList<Field>();
		for(IBPAItem cf : checkableItems){
			if(cf instanceof Field && ((Field) cf).isChecked()){
				fields.add((Field)cf);
			}
		}
		
		return fields;
	}

	/**
	 * A new view is inflated on every call and convertView is not reused, since header and field
	 * rows use different layouts. A null entry returns convertView unchanged.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		IBPAItem i = checkableItems.get(position);

		if (i != null) {
			if(i.isSection()){

				SectionItem si = (SectionItem)i;

				v = vi.inflate(R.layout.header, null);

				v.setOnClickListener(null);
				v.setOnLongClickListener(null);
				v.setLongClickable(false);

				TextView sectionView = (TextView) v.findViewById(R.id.header);
				sectionView.setText(si.getTitle());

			}else{

				v = vi.inflate(R.layout.checktext_item_search_settings, null);

				CheckedTextView title = (CheckedTextView) v.findViewById(R.id.chech_text);

				if(title != null){
					title.setText(((Field)i).getDisplayName());
					title.setCheckMarkDrawable(context.getResources().getDrawable(R.drawable.list_checkbox_selector));
					title.setChecked(((Field)i).isChecked());
				}
			}
		}
		return v;
		
	}

	/**
	 * Section entries are ignored and cause no refresh; a field flips its flag and the list is
	 * redrawn.
	 */
	public void toggleChecked(int position) {

		if(checkableItems.get(position) instanceof Field){
			if(((Field)checkableItems.get(position)).isChecked()){
				((Field)checkableItems.get(position)).setChecked(false);
			}else{
				((Field)checkableItems.get(position)).setChecked(true);
			}
			notifyDataSetChanged();
		}


	}

	/**
	 * Sets every field to state, skipping sections; the list is redrawn even when nothing changed.
	 */
	public void toggleAll(boolean state) {

		for(int i = 0; i < checkableItems.size(); i++){
			if(checkableItems.get(i) instanceof Field){
				if(((Field)checkableItems.get(i)).isChecked() != state)
					((Field)checkableItems.get(i)).setChecked(state);
			}
		}
		notifyDataSetChanged();
	}

}

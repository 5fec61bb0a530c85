/*
 * Backs a sectioned list of search fields that the user ticks on or off. The caller's list is kept
 * as the adapter's own backing list, so getView, the toggle methods and getCheckedFields all read
 * and change the same CheckableField objects the caller holds. Section entries are drawn as
 * headers and skipped by every checked-state operation, while field entries carry the checked
 * state; after a toggle the list is refreshed so each check mark redraws from that state.
 */
package com.veltario.solutions.ihm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.veltario.solutions.entities.CheckableField;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.SectionItem;
import com.veltario.solutions.ihm.R;

import java.util.ArrayList;

public class SearchSettingsAdapter extends ArrayAdapter<IBPAItem> {

	static final String TAG = SearchSettingsAdapter.class.getSimpleName();
    private Context context;
    private LayoutInflater vi;
    private ArrayList<IBPAItem> checkableItems = new ArrayList<IBPAItem>();

    public SearchSettingsAdapter(Context c, ArrayList<IBPAItem> objects) {
        super(c, 0, objects);
        this.context = c;
        // The same list instance given to super is kept here, so items reached through getItem and
        // through this field are identical.
        this.checkableItems = objects;
        vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public IBPAItem getItem(int i) {
        return super.getItem(i);
    }
    
    public ArrayList<IBPAItem> getItems() {
        return checkableItems;
    }

    /** Retourne les champs cochés dans la liste */
    public ArrayList<Field> getCheckedFields() {
        // Walks the list in display order and skips section headers, so the result holds only
        // ticked fields and is empty when none are ticked.
        ArrayList<Field> fields = new ArrayList<Field>();
        for (IBPAItem cf : checkableItems) {
            if (cf instanceof CheckableField) {
                if (((CheckableField) cf).isChecked()) {
                    fields.add(((CheckableField) cf).getField());
                }        	
            }
        }
        return fields;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        IBPAItem i = checkableItems.get(position);

        // A new row is inflated on every call instead of reusing convertView, so a recycled header
        // layout is never bound as a field row, or the reverse.
        if (i != null) {
            if (i.isSection()) {
                SectionItem si = (SectionItem) i;
                v = vi.inflate(R.layout.header, null);
                // Clearing the listeners and long-click keeps header rows from reacting to touches
                // the way field rows do.
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);

                final TextView sectionView = (TextView) v.findViewById(R.id.header);
                sectionView.setText(si.getTitle());
            }
            else {
                v = vi.inflate(R.layout.checktext_item_search_settings, null);
                final CheckedTextView title = (CheckedTextView) v.findViewById(R.id.chech_text);
                // Any item that is not a section is taken to be a CheckableField.
                final CheckableField cf = (CheckableField) i;
                if (title != null)
                {
                	title.setText(cf.getField().getDisplayName());
                    title.setCheckMarkDrawable(context.getResources().getDrawable(R.drawable.list_checkbox_selector));
                    title.setChecked(cf.isChecked());
                }
            } 
        }
        return v;
    }
   
    /**
     * Sélectionne/déselectionne une ligne de la liste
     */
    public void toggleChecked(int position) {
    	
    	// Positions holding a section are ignored and trigger no refresh.
    	if (checkableItems.get(position) instanceof CheckableField)
    	{
	    	if (((CheckableField) checkableItems.get(position)).isChecked()) {
	    		((CheckableField) checkableItems.get(position)).setChecked(false);
	        } else {
	        	((CheckableField) checkableItems.get(position)).setChecked(true);
	        }
	        // Refreshing makes getView rebuild the rows so the check mark reflects the new state.
	        notifyDataSetChanged();
    	}
    }
    
        
    /**
     * Sets every field to state and leaves sections alone. The list is refreshed once, after the loop.
     */
    public void toggleAll(boolean state) {
    	for (int i = 0; i < checkableItems.size(); i++) {
    		if (checkableItems.get(i) instanceof CheckableField) {
		    	if (((CheckableField) checkableItems.get(i)).isChecked() != state) {
		    		((CheckableField) checkableItems.get(i)).setChecked(state);
		    	}
    		}
    	}
    	notifyDataSetChanged();
    }
}

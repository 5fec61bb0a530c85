/*
 * Shows a flat list of CheckableView entries as check-mark rows, backed by the caller's own list.
 * toggleChecked and toggleAll change the entries' flags and then refresh, and getCheckedViews
 * collects the ticked views in list order.
 */
package com.veltario.solutions.ihm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.veltario.solutions.entities.BPAView;
import com.veltario.solutions.entities.CheckableView;
import com.veltario.solutions.ihm.R;

import java.util.ArrayList;

public class SynchroViewsAdapter extends ArrayAdapter<CheckableView> {

	static final String TAG = SynchroViewsAdapter.class.getSimpleName();

    private ArrayList<CheckableView> checkableItems = new ArrayList<CheckableView>();

    private LayoutInflater vi;

    public SynchroViewsAdapter(Context c, ArrayList<CheckableView> objects) {
        super(c, 0, objects);

        // The caller's list is kept as is and is also the list given to super, so both see the
        // same entries.
        this.checkableItems = objects;
        vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
	public CheckableView getItem(int i) {
        return super.getItem(i);
    }
    
    public ArrayList<CheckableView> getItems() {
        return checkableItems;
    }
 
    /** Retourne les vues cochées dans la liste */
    public ArrayList<BPAView> getCheckedViews() {
        ArrayList<BPAView> views = new ArrayList<BPAView>();
        for (CheckableView cv : checkableItems) {
        	// The result keeps list order and is empty when nothing is ticked.
        	if (cv.isChecked()) {
        		views.add(cv.getView());
        	}
        }
        return views;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	View v = convertView;
    	// Every row uses the same layout, so a recycled view is simply rebound.
    	if (v == null) {
    		v = vi.inflate(R.layout.checktext_item_search_settings, null);
    	}
        CheckableView i = checkableItems.get(position);
        final CheckedTextView title = (CheckedTextView) v.findViewById(R.id.chech_text);
        if (title != null) {
        	// Each entry must wrap a non-null view, since its display name is read directly.
        	title.setText(i.getView().getDisplayName());
        	title.setChecked(i.isChecked());
        }
        return v;
    }
   
    /**
     * Sélectionne/déselectionne une ligne de la liste
     */
    public void toggleChecked(int position) {
    	if (checkableItems.get(position).isChecked()) {
    		checkableItems.get(position).setChecked(false);
        } else {
        	checkableItems.get(position).setChecked(true);
        }
        // The refresh makes getView redraw the row with its new check state.
        notifyDataSetChanged();
    }
        
    /**
     * Sets every view to state, then refreshes once.
     */
    public void toggleAll(boolean state) {
    	for (int i = 0; i < checkableItems.size(); i++) {
	    	if (checkableItems.get(i).isChecked() != state) {
	    		checkableItems.get(i).setChecked(state);
	    	}
    	}
    	notifyDataSetChanged();
    }
}

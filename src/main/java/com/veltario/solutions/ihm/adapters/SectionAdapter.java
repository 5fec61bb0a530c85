/*
 * Renders a mixed list of section headers and entries for the reordering screen, giving each entry
 * a title and a side icon. It keeps the caller's list as its own and exposes it through getItem,
 * getItems and removeAt, so edits made there change what getView draws once the list is refreshed.
 */
package com.veltario.solutions.ihm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.ListContentType;
import com.veltario.solutions.entities.SectionItem;
import com.veltario.solutions.ihm.R;

import java.util.ArrayList;

/**
 * Formate l'affichage de l'écran de réordonnancement des champs
 * 
 */
public class SectionAdapter extends ArrayAdapter<IBPAItem> {

    private Context context;
    private LayoutInflater vi;
    /**
     * Layout inflated for every non-section row and for null entries.
     */
    private int ressourceId;
    private ArrayList<IBPAItem> items;

    public SectionAdapter(Context c, int ressourceId, ArrayList<IBPAItem> objects) {
        super(c, ressourceId, objects);

        this.context = c;
        this.ressourceId = ressourceId;
        this.items = objects;
        vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public IBPAItem getItem(int i) {
        // Reads the held list directly, which is the same list given to super.
        return items.get(i);
    }

    public ArrayList<IBPAItem> getItems() {
        return items;
    }


    public IBPAItem removeAt(int position) {
        // Removes from the shared backing list without refreshing; the caller must call
        // notifyDataSetChanged for the list to redraw.
        return items.remove(position);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	View v;
    	IBPAItem i = items.get(position);
    	
    	if (i != null) {
    		if (i.isSection()) {
    			SectionItem si = (SectionItem) i;
    			v = vi.inflate(R.layout.header, null);
        		v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);
                final TextView sectionView = (TextView) v.findViewById(R.id.header);
                sectionView.setText(si.getTitle());
    		}
            else {
            	// Rows are inflated fresh on each call, so a header layout is never reused for an
            	// entry.
            	v = vi.inflate(ressourceId, null);
                final TextView title = (TextView) v.findViewById(R.id.chech_text);
                final ImageView icon = (ImageView) v.findViewById(R.id.drag_handle);
                if (title != null) {
                	// Field entries show their display name; any other entry shows its generic
                	// title.
                	if(i instanceof Field)
                	{
                		Field field = (Field) i;
                		title.setText(field.getDisplayName());
                	}
                	else 
                	{
	                    title.setText(i.getTitle());
                	}
                }
                if (icon != null) {
                	// ListContentType entries get the blue right arrow in the drag_handle view,
                	// all other entries the menu icon.
                	if (i instanceof ListContentType) {
	                    icon.setImageDrawable(context.getResources().getDrawable(R.drawable.fleche_right_blue));
	                }
                    else {
	                    icon.setImageDrawable(context.getResources().getDrawable(R.drawable.menu_icon));
	                }
                }
    		}
    	}
    	else {
    		// A null entry still gets the entry layout, so this branch also returns an inflated
    		// view.
    		v = vi.inflate(ressourceId, null);
    	}
        return v;
    }
}

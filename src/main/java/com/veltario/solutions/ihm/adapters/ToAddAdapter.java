/*
 * Binds a list of field and value pairs to rows that show the field name, its formatted value and
 * either a disclosure arrow or, for boolean fields, a toggle button. Rows are recycled through a
 * ViewHolder, so each bind resets every child's visibility before applying the per-field rules.
 * The adapter keeps its own copy of the caller's list: toggles write the new value into the
 * ItemToAdd object, and setItemByTag swaps an entry matched by field display name.
 */
package com.veltario.solutions.ihm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.veltario.solutions.entities.FieldTypeEnum;
import com.veltario.solutions.entities.ItemToAdd;
import com.veltario.solutions.ihm.R;
import com.veltario.solutions.utils.ListItemUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ToAddAdapter extends BaseAdapter {

    static final String TAG = ToAddAdapter.class.getSimpleName();
    private ArrayList<ItemToAdd> myItems = new ArrayList<ItemToAdd>();
    private LayoutInflater mInflater;
    private Context mContext;
    private boolean isEnabled = true;
    
    public ToAddAdapter(Context context, ArrayList<ItemToAdd> items, HashMap<String, Void> field_types,
            View.OnFocusChangeListener focusListener) {

        mContext = context;
        // The items are copied into a new list, so replacements through setItemByTag change this
        // list and not the caller's, while the ItemToAdd objects themselves are shared.
        myItems.addAll(items);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getCount()
     */
    public int getCount() {
    	return myItems.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem(int position) {
    	// Callers get the row position back, not the ItemToAdd at that position.
    	return position;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int position) {
    	return position;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

    	final ItemToAdd myItem = myItems.get(position);
    	ViewHolder holder;

        // A ViewHolder keeps references to children views to avoid unneccessary
        // calls
        // to findViewById on each row.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.add_edit_item, null);

            holder.textview = (TextView) convertView.findViewById(R.id.add_txv);
            holder.value_text = (TextView) convertView.findViewById(R.id.add_value);
            holder.caption = (EditText) convertView.findViewById(R.id.add_edt);
            holder.toggle = (ToggleButton) convertView.findViewById(R.id.add_toggle);
            holder.arrow = (ImageView) convertView.findViewById(R.id.add_arrow);

            // Every holder created here starts with isToSelect true, which enables the boolean
            // toggle branch below.
            holder.isToSelect = true;
            holder.caption.setVisibility(View.GONE);
            holder.arrow.setVisibility(View.VISIBLE);
            holder.value_text.setVisibility(View.VISIBLE);

            convertView.setTag(holder);
        }
        else {
            // get holder back...much faster than inflate
            holder = (ViewHolder) convertView.getTag();
        }

        /*  
* Set the text for the topic view
         */
        holder.textview.setText(myItem.field.getDisplayName() + " : ");
        // Formatting of the raw value is handed to ListItemUtils based on the field.
        String filteredValue = ListItemUtils.getFormattedFieldValue(myItem.field, myItem.value);
        holder.value_text.setText(filteredValue);

        // Each bind resets visibility because a recycled row may still show the toggle or the
        // hidden arrow set for a different field.
        holder.value_text.setVisibility(View.VISIBLE);
        holder.caption.setVisibility(View.GONE);
        holder.toggle.setVisibility(View.GONE);
        holder.arrow.setVisibility(View.VISIBLE);

        // Les champs Content Type et Attachments est non modifiable et n'ont
        // pas
        // besoin de s'afficher la fleche pour ouverture liste
        if (myItem.field.getName().equals("ContentType") || myItem.field.getName().equals("Attachments")) {
            holder.arrow.setVisibility(View.GONE);
            holder.caption.setEnabled(false);
        }

        // Boolean fields replace the value text and arrow with a toggle; the field type is
        // compared against the enum's string form.
        if (holder.isToSelect && myItem.field.getType().equals(FieldTypeEnum.Boolean.toString())) {
            holder.value_text.setVisibility(View.GONE);
            holder.arrow.setVisibility(View.GONE);
            holder.caption.setVisibility(View.GONE);
            holder.toggle.setVisibility(View.VISIBLE);
            // The tag carries the display name, the same key that setItemByTag matches on.
            holder.toggle.setTag(myItem.field.getDisplayName());
            // Detach the listener of a recycled row before updating the state
            holder.toggle.setOnCheckedChangeListener(null);
            // Only the value "1" counts as on. Setting the state while the old listener was still
            // attached would fire it and write this value into the previous row's item.
            holder.toggle.setChecked(myItem.value.equals("1") ? true : false);

            holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Writes "1" or "0" into both value and valueToSend of the item captured for
                    // this bind, so the value to send follows the toggle.
                    myItem.value = (isChecked) ? "1" : "0";
                    myItem.valueToSend = myItem.value;
                    // myItem is already stored at this position, so this set keeps the same object
                    // there.
                    myItems.set(position, myItem);
                }

            });

        }
        return convertView;
    }
    
    public boolean isEnabled() {
		return isEnabled;
	}
	
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

    public boolean setItemByTag(ItemToAdd itemToSet, String tagId) {

    	ItemToAdd item;
    	boolean ret = false;
    	for (int k = 0; k < myItems.size(); k++) 
    	{
    		item = myItems.get(k);
    		// Only the first entry whose display name equals tagId is replaced.
    		if (item.field.getDisplayName().equals(tagId)) 
    		{
                // The old entry is non-null here, so any match returns true; false means no
                // display name matched.
                if (myItems.set(k, itemToSet) != null) 
                	ret = true;
                break;
    		}
    	}
    	return ret;
    }
}

/*
 * Multi-select list of user names drawn with a check mark. The constructor copies the given
 * selection and builds myChecked, which maps each item string to whether it counts as selected.
 * getView reads that map and toggleChecked flips an entry and redraws. The map is keyed by the
 * exact item strings, so isChecked and toggleChecked need a string from the list. Any other string
 * returns null, and unboxing that null throws NullPointerException.
 */
package com.veltario.solutions.ihm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.veltario.solutions.ihm.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BpaMultiUsersAdapter extends ArrayAdapter<String> {
	  private ArrayList<String> items;
	  private LayoutInflater vi;
	  private ArrayList<String> selectedUsers = new ArrayList<String>();
	  private HashMap<String, Boolean> myChecked = new HashMap<String, Boolean>();

	  public BpaMultiUsersAdapter(Context context, ArrayList<String> objects, ArrayList<String> selectedUsers) {
		  super(context, 0, objects);
		  this.items = objects;
		  // Copying the selection means later changes to the caller's list do not affect which
		  // items are checked.
		  this.selectedUsers.addAll(selectedUsers);
		  vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  // selected users are stored without spaces
		  for (int i = 0; i < items.size(); i++) {
			String item = items.get(i);
			// Only the item is stripped of spaces before the lookup. The item "A B" is checked if
			// the selection holds "AB". Duplicate items share one map entry.
			if(this.selectedUsers.contains(item.replaceAll(" ", "")))
				myChecked.put(item, true);
			else
				myChecked.put(item, false);		
		}
		  
	  }

	   @Override
	   public String getItem(int position) {
	       return super.getItem(position);
	   }
	   public ArrayList<String> getItems(){
		   return  items;
	   }
	   
	 @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    
	 	 String user = items.get(position);
	 		// A new row is inflated on every call and convertView is ignored, so no state carries
	 		// over from recycled rows.
	 		View v = vi.inflate(R.layout.checktext_item,
							null);
	 	CheckedTextView title = (CheckedTextView)v.findViewById(R.id.chech_text);
	 	 if(title != null){
	 	 title.setCheckMarkDrawable(0);
	 	 title.setText(user);
	 	if(isChecked(user))
	 		title.setCheckMarkDrawable(R.drawable.selected);
	 	 }
	    return v;
	  }
	 public boolean isChecked(String selectedItem) {
		return myChecked.get(selectedItem);
	}
	 public void toggleChecked(String selectedItem) {
		if (myChecked.get(selectedItem))
			myChecked.put(selectedItem, false);
		else
			myChecked.put(selectedItem, true);
		// Redrawing makes getView show the flipped state from myChecked.
		notifyDataSetChanged();
	}
	 
}

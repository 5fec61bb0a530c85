/*
 * Lists Field objects by display name in checkable rows. It marks the field whose internal name,
 * not its display name, equals shortcut_field. getCount, getItem and getView read the list passed
 * to the constructor. A value set through setShortcut_field only shows on rows drawn after it is
 * set.
 */
package com.veltario.solutions.ihm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.veltario.solutions.entities.Field;
import com.veltario.solutions.ihm.R;

import java.util.ArrayList;

public class BasedFieldAdapter     extends ArrayAdapter<Field> {
	  private ArrayList<Field> items;
	  private LayoutInflater vi;
	  private String shortcut_field ="";
	  public BasedFieldAdapter(Context context, ArrayList<Field> objects, String fieldName) {
		  super(context, 0, objects);
		  this.items = objects;
		  this.shortcut_field = fieldName;
		  vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  }


	   @Override
	   public int getCount() {
	       return items.size();
	   }

	   @Override
	   public Field getItem(int position) {
	       return items.get(position);
	   }
	   public ArrayList<Field> getItems(){
		   return  items;
	   }
	 @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    View v = convertView;
	 	 if (v == null) {
	 			v = vi.inflate(R.layout.checktext_item, null);
	 			
	 		}
	 	 Field field = items.get(position);
	 	CheckedTextView title = (CheckedTextView)v.findViewById(R.id.chech_text);
	 	 // If the inflated layout has no chech_text view, the row is returned blank instead of
	 	 // failing.
	 	 if(title != null){
	 	 title.setText(field.getDisplayName());
	 	 // Calling equals on the field's name means a field with a null name throws here. A null
	 	 // shortcut_field just matches nothing.
	 	 if(field.getName().equals(shortcut_field)){
	 		 title.setCheckMarkDrawable(R.drawable.selected);
	 	 }else{
	 		// The mark is cleared explicitly so a recycled row does not keep the mark from another
	 		// field.
	 		title.setCheckMarkDrawable(0);
	 	 }
	 	
	 	 }
	    return v;
	  }


	public String getShortcut_field() {
		return shortcut_field;
	}


	public void setShortcut_field(String shortcut_field) {
		this.shortcut_field = shortcut_field;
	}
	
}

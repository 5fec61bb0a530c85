/*
 * Lists IBPAItem titles in rows inflated from the layout id given to the constructor. That layout
 * must contain a TextView with id text1. getItem, getItems, removeAt and getView all work directly
 * on the inherited items list.
 */
package com.veltario.solutions.ihm.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.ihm.R;

import java.util.ArrayList;

public class BPASimpleListAdapter extends BPAListAdapter {
	
	private int ressourceId;
	public BPASimpleListAdapter(Context context, int textViewResourceId, ArrayList<IBPAItem> items) {
		super(context, textViewResourceId, items);
		this.ressourceId = textViewResourceId;
	}
	
	@Override
	public IBPAItem getItem(int position){
		return items.get(position);
	}
	@Override
	public ArrayList<IBPAItem> getItems(){
		return items;
	}
	
	/**
	 * This removes from the same list that getItem and getView read, so rows after position move
	 * up by one and the removed item is returned.
	 */
	public IBPAItem removeAt(int position){
		return items.remove(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// Uses the layout id passed to the constructor rather than a fixed layout.
			v = inflater.inflate(ressourceId, null);
		}
		TextView title = (TextView) v.findViewById(R.id.text1);

		IBPAItem i = items.get(position);        
		title.setText(i.getTitle());        

		return v;
	}
}

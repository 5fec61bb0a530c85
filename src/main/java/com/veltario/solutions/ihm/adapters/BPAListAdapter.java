package com.veltario.solutions.ihm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import com.veltario.solutions.entities.IBPAItem;

import java.util.ArrayList;

/**
 * Base of the app's item lists. It keeps the list it is given, so callers may change the items in
 * place and then call notifyDataSetChanged. Subclasses draw the rows in getView.
 */
public abstract class BPAListAdapter extends ArrayAdapter<IBPAItem> {

	protected Context context;
	protected ArrayList<IBPAItem> items;
	protected LayoutInflater inflater;

	public BPAListAdapter(Context context, int textViewResourceId, ArrayList<IBPAItem> items) {
		super(context, textViewResourceId, items);
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public IBPAItem getItem(int position) {
		return items.get(position);
	}

	public ArrayList<IBPAItem> getItems() {
		return items;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}

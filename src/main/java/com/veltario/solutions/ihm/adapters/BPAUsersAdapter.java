/*
 * Shows one checkable row per item. The row text comes from the hosting AddUpdateItem's
 * getTextToShow. The row whose text equals oldValue gets the "selected" check mark. getView casts
 * the context to AddUpdateItem, so the adapter must be built with that activity as its context.
 */
package com.veltario.solutions.ihm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.ihm.AddUpdateItem;
import com.veltario.solutions.ihm.R;

import java.util.ArrayList;

public class BPAUsersAdapter extends ArrayAdapter<IBPAItem> {

	private Context context;
	private ArrayList<IBPAItem> items;
	private LayoutInflater vi;
	private String oldValue;

	public BPAUsersAdapter(Context context,
			ArrayList<IBPAItem> items,String oldValue
			) {
		super(context, 0, items);
		this.context = context;
		this.items = items;
		this.oldValue = oldValue;
		vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public IBPAItem getItem(int position) {
		return super.getItem(position);
	}
	public ArrayList<IBPAItem> getItems(){
		return items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = vi.inflate(R.layout.checktext_item,
					null);
		}
		IBPAItem i = items.get(position);
		CheckedTextView title = (CheckedTextView) v
				.findViewById(R.id.chech_text);
		// The cast throws ClassCastException if the context given to the constructor is not an
		// AddUpdateItem.
		String textToShow = ((AddUpdateItem) context).getTextToShow(i);
		title.setText(textToShow);
		// The check mark is cleared first because a recycled row may still show the mark from the
		// row it held before.
		title.setCheckMarkDrawable(0);
		// A null text never matches. With oldValue "x", only rows whose shown text is exactly "x"
		// are marked.
		if (textToShow != null && textToShow.equals(oldValue))
			title.setCheckMarkDrawable(R.drawable.selected);
		return v;
	}

}

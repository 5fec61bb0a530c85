package com.veltario.solutions.ihm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veltario.solutions.entities.SettingsItem;
import com.veltario.solutions.ihm.R;

import java.util.ArrayList;

/**
 * Action rows: the title, and an arrow on the rows that open another screen. The list is kept, so
 * a changed title shows after notifyDataSetChanged.
 */
public class BPASettingsAdapter extends ArrayAdapter<SettingsItem> {

	private ArrayList<SettingsItem> items;
	private LayoutInflater inflater;

	public BPASettingsAdapter(Context context, ArrayList<SettingsItem> items) {
		super(context, R.layout.settings_item, items);
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.settings_item, parent, false);
		}
		SettingsItem item = items.get(position);
		TextView title = (TextView) v.findViewById(R.id.text1);
		title.setText(item.getTitle());
		// Rows are recycled, so the arrow is set on every call.
		v.findViewById(R.id.arrow).setVisibility(item.isHasNext() ? View.VISIBLE : View.GONE);
		return v;
	}
}

/*
 * Shows BPAConfig entries as rows with a name and a "created by" line. getCount and getView read
 * the public items field, which is the same list handed to ArrayAdapter. Rows use a ViewHolder:
 * the first inflation finds both TextViews and stores them in the view's tag, and recycled views
 * reuse them without another lookup.
 */
package com.veltario.solutions.ihm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veltario.solutions.entities.BPAConfig;
import com.veltario.solutions.ihm.R;

import java.util.ArrayList;

public class BPAListConfigAdapter extends ArrayAdapter<BPAConfig>{
	public Context context;
	public ArrayList<BPAConfig> items;
	public LayoutInflater inflater;

	public BPAListConfigAdapter(Context context, ArrayList<BPAConfig> items){
		super(context, 0, items);
		this.context = context;
		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public BPAConfig getItem(int position) {
		return super.getItem(position);
	}
	
	public ArrayList<BPAConfig> getItems(){
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Passing parent with attachToRoot false applies the row's layout params without
			// adding the row to the list.
			convertView = inflater.inflate(R.layout.config_item, parent, false);
			holder.txv_name = (TextView)convertView.findViewById(R.id.txv_name);
			holder.txv_username = (TextView)convertView.findViewById(R.id.txv_username);
			convertView.setTag(holder);
		}
		else{
			// A recycled view always carries the holder set when it was first inflated.
			holder = (ViewHolder) convertView.getTag();
		}
		
		BPAConfig item = items.get(position);
		holder.txv_name.setText(item.getName());
		// The text is the created_by string resource, a colon, two spaces, then the user name.
		holder.txv_username.setText(context.getString(R.string.created_by)+":  "+item.getUserName());
		return convertView;
	}
	class ViewHolder{
		TextView txv_name, txv_username ;
	}
}

/*
 * Backs an autocomplete dropdown of items listed by title. The constructor uses the caller's list
 * as the first shownItems and copies it into mOriginalValues. getFilter hands out a single
 * ArrayFilter. Its performFiltering builds a new list from that copy, off the UI thread as
 * Android's Filter does, and publishResults swaps the list into shownItems and notifies the view.
 * getView casts each row to BPAItemBase, so every item in the list must be of that type.
 */
package com.veltario.solutions.ihm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.veltario.solutions.entities.BPAItemBase;
import com.veltario.solutions.entities.IBPAItem;

import java.util.ArrayList;

/**
 * Adapter for the autocomplete dropdown. Rows come from shownItems, which the filter replaces;
 * mOriginalValues keeps the full set that every filter pass starts from.
 */
public class AutoCompleteSiteAdapter extends ArrayAdapter<IBPAItem> {

	private ArrayList<IBPAItem> shownItems;
	private ArrayList<IBPAItem> mOriginalValues;
	private ArrayFilter mFilter;

	private LayoutInflater vi;
	public AutoCompleteSiteAdapter(Context c, ArrayList<IBPAItem> orig) {
		super(c, 0, orig);
		shownItems = orig;
		// The copy keeps the full set after publishResults has replaced shownItems. Items added to
		// orig after construction are not in it.
		mOriginalValues = new ArrayList<IBPAItem>(shownItems);
		vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Counts and items follow shownItems, not the list ArrayAdapter was given, so filter results
	 * drive the dropdown.
	 */
	@Override
	public int getCount() {
		return shownItems.size();
	}

	@Override
	public IBPAItem getItem(int position) {
		return shownItems.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = vi.inflate(
					android.R.layout.simple_list_item_1, null);
		}
		// The cast throws ClassCastException for any IBPAItem that is not a BPAItemBase.
		BPAItemBase objectItem = (BPAItemBase)shownItems.get(position);
		TextView title = (TextView) convertView.findViewById(android.R.id.text1);
		title.setText(objectItem.getTitle());
		return convertView;
	}

	@Override
	public Filter getFilter() {
		// The filter is created lazily and then reused, so every filter pass shares the same lock
		// object.
		if (mFilter == null) {
			mFilter = new ArrayFilter();
		}
		return mFilter;
	}

	private class ArrayFilter extends Filter {

		private Object lock = new Object();

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			Filter.FilterResults results = new Filter.FilterResults();

			if (mOriginalValues == null) {
				synchronized (lock) {
					mOriginalValues = new ArrayList<IBPAItem>(shownItems);
				}
			}
			// A null or empty prefix yields a fresh copy of the full set, so clearing the text
			// brings back every item.
			if (prefix == null || prefix.length() == 0) {
				synchronized (lock) {
					ArrayList<IBPAItem> list = new ArrayList<IBPAItem>(mOriginalValues);
					results.values = list;
					results.count = list.size();
				}
			} else {
				// For example, the prefix "Sit" becomes "sit". It matches the title "My Site"
				// because "my site" contains "sit".
				String prefixString = prefix.toString().toLowerCase();

				ArrayList<IBPAItem> values = mOriginalValues;
				int count = values.size();

				ArrayList<IBPAItem> newValues = new ArrayList<IBPAItem>(count);

				// case-insensitive "contains" match on the title
				for (int i = 0; i < count; i++) {
					IBPAItem item = values.get(i);
					if (item.getTitle().toLowerCase().contains(
							prefixString.toLowerCase())) {
						newValues.add(item);
					}
				}
				results.values = newValues;
				results.count = newValues.size();
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			if (results.values != null) {
				// publishResults runs on the UI thread; swapping shownItems here is what changes
				// getCount and getItem.
				shownItems = (ArrayList<IBPAItem>) results.values;
			} else {
				shownItems = new ArrayList<IBPAItem>();
			}
			// When no title matches, count is 0 and the list view is invalidated rather than just
			// refreshed.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}

	}



}

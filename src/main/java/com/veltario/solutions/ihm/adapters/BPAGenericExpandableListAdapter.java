/*
 * Feeds an expandable list from a list of IBPAItem groups: each group's getGroup_items() supplies
 * its child rows, read fresh on each call. Group rows show the group title. Child rows show the
 * item title and an icon chosen by the parent group's BPA type, with their count and sync views
 * hidden.
 */
package com.veltario.solutions.ihm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.ihm.R;

import java.util.ArrayList;

/**
 * Home list: IBPAItem groups (favourites, sites) with their group items as children. Children
 * may be groups themselves, so only IBPAItem members are read. Ids are positions, which lets the
 * home screen read a long-click id as a packed position.
 */
public class BPAGenericExpandableListAdapter extends BaseExpandableListAdapter {

	private Context context;
	private ArrayList<IBPAItem> groups;
	private LayoutInflater inflater;

	public BPAGenericExpandableListAdapter(Context context, ArrayList<IBPAItem> groups) {
		this.context = context;
		this.groups = groups;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each group must return a non-null getGroup_items() list, or this throws a
		// NullPointerException.
		return groups.get(groupPosition).getGroup_items().size();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getGroup_items().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups, since the first child of every group is 0, so a child is
		// identified only together with its group position.
		return childPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View v = convertView;
		// Recycled rows are reused as they are, which is why every view below is set again on each
		// bind.
		if (v == null) {
			v = inflater.inflate(R.layout.group_item, parent, false);
		}
		TextView title = (TextView) v.findViewById(R.id.group_title);
		title.setText(groups.get(groupPosition).getTitle());
		return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.child_item, parent, false);
		}
		IBPAItem item = groups.get(groupPosition).getGroup_items().get(childPosition);
		TextView title = (TextView) v.findViewById(R.id.text1);
		ImageView image = (ImageView) v.findViewById(R.id.image1);
		title.setText(item.getTitle());
		// The favourites entries have no counts to show, and neither do the sites.
		v.findViewById(R.id.items_count).setVisibility(View.GONE);
		v.findViewById(R.id.img_sync).setVisibility(View.GONE);
		v.findViewById(R.id.countOffline).setVisibility(View.GONE);
		image.setVisibility(View.VISIBLE);
		// The type must be non-null, since equals is called on it. "sites" gets the SharePoint
		// icon and any other type, such as favourites, gets the star.
		if (groups.get(groupPosition).getBPAType().equals("sites"))
			image.setImageDrawable(context.getResources().getDrawable(R.drawable.sharepoint_icon_blue));
		else
			image.setImageDrawable(context.getResources().getDrawable(R.drawable.star));
		return v;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, so they shift whenever the groups list changes and cannot be declared
		// stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child is selectable, so taps on any row reach the list's child click handling.
		return true;
	}
}

/*
 * Drives an expandable list in which each BPAGroup is a group row showing its title and its
 * group_items are the child rows. Each child shows its title and an icon chosen by the group's
 * BPAType. In "sites" groups the child gets a fixed icon. In "lists" groups it is cast to
 * ListObject and also gets its item count, an icon for its server template, its sync state and its
 * count of offline updates. Children of any other group get a star. Ids are plain positions, so
 * hasStableIds reports false.
 */
package com.veltario.solutions.ihm.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltario.solutions.dao.ListsProviderManager;
import com.veltario.solutions.entities.BPAGroup;
import com.veltario.solutions.entities.BPAItemBase;
import com.veltario.solutions.entities.ListObject;
import com.veltario.solutions.ihm.R;

import java.util.ArrayList;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
	 public LayoutInflater inflater;
	/**
	 * Replaces the Activity that later getChildView and getGroupView calls use for inflating and
	 * for resources.
	 */
	public void setContext(Activity ctx){
		context = ctx;
	}
	   private Activity context;
	   private ArrayList<BPAGroup> collections;
	   ListsProviderManager listPM ;

	   public ExpandableListAdapter(Activity ctx ,  ArrayList<BPAGroup> objects, ListsProviderManager listPM){
		   context = ctx ;
		   collections = objects;
		   this.listPM = listPM;
	   }

	   @Override
	   public Object getChild(int groupPosition, int childPosition) {
	       return collections.get(groupPosition).getGroup_items().get(childPosition);
	   }

	   @Override
	   public long getChildId(int groupPosition, int childPosition) {
	       // Ids are just positions, so they are unique only within a group and change whenever
	       // items move.
	       return childPosition;
	   }

	   @Override
	   public View getChildView(final int groupPosition, final int childPosition,
	           boolean isLastChild, View convertView, ViewGroup parent) {
	       View v = convertView;
	 	 if (v == null) {
	 			LayoutInflater inflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(R.layout.child_item, parent, false);
	 		}

	 	// Every child must be a BPAItemBase, and in "lists" groups it must also be a ListObject
	 	// (see the cast below).
	 	BPAItemBase item = (BPAItemBase) collections.get(groupPosition).getGroup_items().get(childPosition);
	 			TextView title = (TextView) v.findViewById(R.id.text1);
	 			TextView items_count =  (TextView) v.findViewById(R.id.items_count);
	 			// Views are recycled, so each optional view is hidden first and only the matching
	 			// branch shows it again.
	 			items_count.setVisibility(View.GONE);
	 			ImageView image = (ImageView) v.findViewById(R.id.image1);
	 			ImageView img_sync = (ImageView) v.findViewById(R.id.img_sync);
	 			TextView txt_sync_offline =  (TextView) v.findViewById(R.id.countOffline);
	 			// Like items_count, shown again only by the "lists" branch.
	 			img_sync.setVisibility(View.GONE);
	 			txt_sync_offline.setVisibility(View.GONE);
	 			// The image is made visible again because a recycled "lists" row may have set it
	 			// INVISIBLE.
	 			image.setVisibility(View.VISIBLE);
	 			title.setText(item.getTitle());
	 		

	 			// BPAType is compared as an exact, case-sensitive string. A null type throws
	 			// NullPointerException here.
	 			if (collections.get(groupPosition).getBPAType().equals("sites")) {
	 				image.setImageDrawable(context.getResources().getDrawable(R.drawable.sharepoint_icon_blue));

	 			}
	 			else if (collections.get(groupPosition).getBPAType().equals("lists")) {
	 				// The cast throws ClassCastException if a "lists" group holds anything other
	 				// than a ListObject.
	 				ListObject listObject = (ListObject)item;
	 				Drawable d  =getIconByListType(listObject.getServerTemplate(),listObject.getTitle());
	 			
	 				items_count.setVisibility(View.VISIBLE);
	 				items_count.setText(listObject.getItemCount());
	 				if (d != null) {

	 					image.setImageDrawable(d);
	 				} else {
	 					image.setVisibility(View.INVISIBLE);
	 				}
	 				// The sync icon is gray by default, red while a sync is in progress, and green
	 				// once it has finished. If both flags are set, in-progress wins because it is
	 				// checked first.
	 				if(listObject.isToSynchronize()){
	 					img_sync.setVisibility(View.VISIBLE);
	 					img_sync.setImageResource(R.drawable.sync_gray);
	 					if(listObject.isSyncInProgress()){
	 						img_sync.setImageResource(R.drawable.sync_red);
	 					}else if(listObject.isSyncFinished()){
	 						img_sync.setImageResource(R.drawable.sync_green);
	 					}
	 				}else{
	 					img_sync.setVisibility(View.GONE);
	 				}
	 				// With 3 updated items the row shows "3". With 0 the view stays hidden from
	 				// the reset above.
	 				if(listObject.getNumUpdated()>0){
	 					txt_sync_offline.setVisibility(View.VISIBLE);
	 					txt_sync_offline.setText(""+listObject.getNumUpdated());
	 				}

	 			}else{
	 				image.setImageDrawable(context.getResources().getDrawable(R.drawable.star));
	 			}

	 		return v;
	   }

	   @Override
	   public int getChildrenCount(int groupPosition) {
	       return collections.get(groupPosition).getGroup_items().size();
	   }

	   @Override
	   public Object getGroup(int groupPosition) {
	     return collections.get(groupPosition);
	   }

	   @Override
	   public int getGroupCount() {

	       return collections.size();
	   }

	   @Override
	   public long getGroupId(int groupPosition) {
	       return groupPosition;
	   }

	   @Override
	   public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
	           ViewGroup parent) {
	       View v = convertView;

	        if (v == null) {
	        	 LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = inflater.inflate(R.layout.group_item, parent, false);
	         }
	        TextView title = (TextView)v.findViewById(R.id.group_title);
	        title.setText(collections.get(groupPosition).getTitle());

	       return v;
	   }

	   @Override
	   public boolean hasStableIds() {
	       return false;
	   }

	   @Override
	   public boolean isChildSelectable(int groupPosition, int childPosition) {
	       return true;
	   }
	   /**
	    * Maps a server template number, passed as a string, to a list icon. Several numbers share
	    * the document library icon. Integer.parseInt throws NumberFormatException for a null or
	    * non-numeric type, and nothing here catches it, so such a list fails while its row is
	    * drawn.
	    */
	   private Drawable getIconByListType(String type, String title) {
			Drawable d = null;
			// For example, "106" gives the calendar icon and "102" the survey icon. A number with
			// no case, such as "999", leaves d null and falls through to the title check below.
			switch (Integer.parseInt(type)) {
			case 1:
				d = context.getResources().getDrawable(R.drawable.document_librarywhite);
				break;
			case 101:
				d = context.getResources().getDrawable(R.drawable.document_librarywhite);
				break;
			case 102:
				d = context.getResources().getDrawable(R.drawable.surveywhite);
				break;
			case 103:
				d = context.getResources().getDrawable(R.drawable.linkswhite);
				break;
			case 104:
				d = context.getResources().getDrawable(R.drawable.annoucementwhite);
				break;
			case 105:
				d = context.getResources().getDrawable(R.drawable.contactswhite);
				break;
			case 106:
				d = context.getResources().getDrawable(R.drawable.calendarwhite);
				break;
			case 107:
				d = context.getResources().getDrawable(R.drawable.taskwhite);
				break;
			case 108:
				d = context.getResources().getDrawable(R.drawable.discussion_boardwhite);
				break;
			case 109:
				d = context.getResources().getDrawable(R.drawable.document_librarywhite);
				break;
			case 110:
				d = context.getResources().getDrawable(R.drawable.document_librarywhite);
				break;
			case 111:
				d = context.getResources().getDrawable(R.drawable.document_librarywhite);
				break;
			case 112:
				d = context.getResources().getDrawable(R.drawable.document_librarywhite);
				break;
			case 113:
				d = context.getResources().getDrawable(R.drawable.document_librarywhite);
				break;
			case 114:
				d = context.getResources().getDrawable(R.drawable.document_librarywhite);
				break;
			case 115:
				d = context.getResources().getDrawable(R.drawable.document_librarywhite);
				break;
			case 117:
				d = context.getResources().getDrawable(R.drawable.document_librarywhite);
				break;
			case 118:
				d = context.getResources().getDrawable(R.drawable.document_librarywhite);
				break;
			case 119:
				d = context.getResources().getDrawable(R.drawable.wiki_page_librarywhite);
				break;
			case 130:
				d = context.getResources().getDrawable(R.drawable.data_connectionwhite);
				break;
			case 150:
				d = context.getResources().getDrawable(R.drawable.taskwhite);
				break;
			case 151:
				d = context.getResources().getDrawable(R.drawable.document_librarywhite);
				break;
			case 171:
				d = context.getResources().getDrawable(R.drawable.taskwhite);
				break;
			case 201:
				d = context.getResources().getDrawable(R.drawable.calendarwhite);
				break;
			case 212:
				d = context.getResources().getDrawable(R.drawable.document_librarywhite);
				break;
			case 700:
				d = context.getResources().getDrawable(R.drawable.document_librarywhite);
				break;
			case 1100:
				d = context.getResources().getDrawable(R.drawable.taskwhite);
				break;
			case 1200:
				d = context.getResources().getDrawable(R.drawable.taskwhite);
				break;
			default:
				break;
			}

			// unknown template: fall back on the list title
			if (d == null) {
				// Titles are compared exactly, case included. With no matching template, a list
				// titled "Cases" gets the task icon and "Accounts" the contacts icon, while
				// "cases" gets the custom list icon.
				if (title.equals("Accounts") || title.equals("Contacts") || title.equals("Contract")) {
					d = context.getResources().getDrawable(R.drawable.contactswhite);
				} else if (title.equals("Activities") || title.equals("Cases") || title.equals("Opportunities") || title.equals("Oportunity Stages")) {
					d = context.getResources().getDrawable(R.drawable.taskwhite);
				} else {
					d = context.getResources().getDrawable(R.drawable.costum_listwhite);
				}
			}
			return d;
		}
	  
	}

/*
 * Shows favorite items in the same child_item row layout the expandable list uses. Each item's own
 * BPAType chooses the icon. Site items get a fixed icon. List items are cast to ListObject and
 * show an item count, an icon for their template and their sync state. Anything else gets a star.
 * Template icons come from this class's own table, which has a default and no title fallback.
 */
package com.veltario.solutions.ihm.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltario.solutions.entities.BPAItemBase;
import com.veltario.solutions.entities.BPAItemEnum;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.ListObject;
import com.veltario.solutions.ihm.R;
import com.veltario.solutions.utils.BPAManager;

import java.util.ArrayList;

public class FavoritesAdapter extends BPAListAdapter {
	/**
	 * Copied once per adapter from the BPAManager singleton's displayed-field map. Changes to that
	 * map after construction are not reflected in this list.
	 */
	private ArrayList<Field> fields_todisplay = new ArrayList<Field>(BPAManager.getInstance().getDisplayed_fields().values());

	public FavoritesAdapter(Context context, ArrayList<IBPAItem> items) {
		super(context, 0, items);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			v = inflater.inflate(R.layout.child_item,  parent, false);
		}

		// Every favorite must be a BPAItemBase, and list favorites must also be a ListObject.
		final BPAItemBase fav_item = (BPAItemBase) items.get(position);

		TextView title = (TextView) v.findViewById(R.id.text1);
		TextView items_count =  (TextView) v.findViewById(R.id.items_count);
		// Recycled rows are reset to a known state before the type branches run. Only the list
		// branch shows the count and sync views again.
		items_count.setVisibility(View.GONE);
		ImageView image = (ImageView) v.findViewById(R.id.image1);
		ImageView img_sync = (ImageView) v.findViewById(R.id.img_sync);
		img_sync.setVisibility(View.GONE);
		image.setVisibility(View.VISIBLE);
		title.setText(fav_item.getTitle());
		if (fav_item.getBPAType().equals(BPAItemEnum.site.toString())) {
			image.setImageDrawable(context.getResources().getDrawable(R.drawable.sharepoint_icon_blue));
		}
		else if (fav_item.getBPAType().equals(BPAItemEnum.list.toString())) {
			// The cast throws ClassCastException if a favorite of list type is not a ListObject.
			ListObject listObject = (ListObject)fav_item;

			Drawable d  =getIconByListType(listObject.getServerTemplate());
			items_count.setVisibility(View.VISIBLE);
			items_count.setText(listObject.getItemCount());
			if (d != null) {
				image.setImageDrawable(d);
			} else {
				// INVISIBLE keeps the icon's space, so titles stay aligned with rows that do have
				// an icon.
				image.setVisibility(View.INVISIBLE);
			}
			// The sync icon is gray by default, red while syncing, and green when finished.
			// In-progress is checked first, so it wins if both flags are set.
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


		}else{
			image.setImageDrawable(context.getResources().getDrawable(R.drawable.star));
		}

		return v;
	}

	
	/**
	 * Maps a server template number, passed as a string, to a list icon. Unlike
	 * ExpandableListAdapter, a parse failure is caught: a null or non-numeric type prints a stack
	 * trace and leaves index at 0.
	 */
	private Drawable getIconByListType(String type) {

		Drawable d = null;
		int index =0;
		try{
			index =Integer.parseInt(type);
		}catch(Exception e){
			e.printStackTrace();
		}
		// Every case, default included, assigns a drawable. For example, "10003" gives the
		// document library icon, while "abc" (parsed as 0) and "999" both get the custom list
		// icon.
		switch (index) {
		case 100:
			d = context.getResources().getDrawable(R.drawable.costum_listwhite);
			break;
		case 101:
			d = context.getResources().getDrawable(R.drawable.document_librarywhite);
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
		case 109:
			d = context.getResources().getDrawable(R.drawable.picture_librarywhite);
			break;
		case 119:
			d = context.getResources().getDrawable(R.drawable.wiki_page_librarywhite);
			break;
		case 171:
			d = context.getResources().getDrawable(R.drawable.taskwhite);
			break;
		case 10000:
			d = context.getResources().getDrawable(R.drawable.contactswhite);
			break;
		case 10001:
			d = context.getResources().getDrawable(R.drawable.taskwhite);
			break;
		case 10002:
			d = context.getResources().getDrawable(R.drawable.contactswhite);
			break;
		case 10003:
			d = context.getResources().getDrawable(R.drawable.document_librarywhite);
			break;
		case 10004:
			d = context.getResources().getDrawable(R.drawable.costum_listwhite);
			break;
		case 10005:
			d = context.getResources().getDrawable(R.drawable.costum_listwhite);
			break;
		case 10006:
			d = context.getResources().getDrawable(R.drawable.taskwhite);
			break;
		default:
			d = context.getResources().getDrawable(R.drawable.costum_listwhite);
			break;
		}
		return d;
	}


}

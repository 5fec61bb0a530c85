/*
 * Binds the items of one list to site_child rows, showing up to three preferred field values and
 * two shortcut icons, or a document icon for document lists. Whether rows use per-content-type
 * preferences is fixed at construction, while the document-list flag is recomputed from the
 * providers for each row. Field maps come from BPAManager's selected list fields or, per content
 * type, from the map given to setContentHashMap. Icon taps return through CustomOnClickListener to
 * clicklistener, which runs the matching ListItemUtils action; picture icons are loaded with
 * Picasso.
 */
package com.veltario.solutions.ihm.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltario.solutions.dao.ContentTypesProviderManager;
import com.veltario.solutions.dao.ListsProviderManager;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.ListItem;
import com.veltario.solutions.ihm.R;
import com.veltario.solutions.utils.BPAManager;
import com.veltario.solutions.utils.BPAPrefsManager;
import com.veltario.solutions.utils.CustomOnClickListener;
import com.veltario.solutions.utils.ListItemUtils;
import com.veltario.solutions.utils.OnCustomClickListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**This is a custom adapter that will display the items of the selected list with the fields 
 * and icons chosen in the preferences.** 
 * 
 * **/

public class ListItemsAdapter extends BPAListAdapter {

	static final String TAG = ListItemsAdapter.class.getSimpleName();
	private BPAManager bpaManager;
	/**
	 * Field definitions keyed by content type id alone; only read when isContentSupported is true.
	 */
	private HashMap<String, LinkedHashMap<String, Field>> contentHashMap = new HashMap<String, LinkedHashMap<String,Field>>();
	
	private ListItemUtils listItemUtils;
	private BPAPrefsManager prefsManager;
	/**
	 * Overwritten by every getView call, so they hold only the last bound row's preferences.
	 */
	private LinkedList<String> prefFields, prefIcons;
	
	private ContentTypesProviderManager contentTypesPM;
	private ListsProviderManager listPM;
	
	/**
	 * The constructor's value is replaced in getView by the provider's answer for each row's list
	 * before it is read.
	 */
	private boolean isDocList;
	/**
	 * Fixed for the adapter's lifetime; picks which preference and field source every row uses.
	 */
	private boolean isContentSupported;
	
	OnCustomClickListener clicklistener = new OnCustomClickListener() {
		
		public void OnCustomClick(View aView, int position,LinkedList<String> prefIcons) {
			
		}
		
		public void OnCustomClick(View aView,int groupPosition, int childPosition,LinkedList<String> prefIcons, LinkedHashMap<String, Field> hashFields) {
			
		}
		
		// image1 and image2 resolve the first and second entries of the passed icon list to action
		// positions by title; image3 always runs action 7. The field map is set on listItemUtils
		// first so the action reads this row's fields.
		public void OnCustomClick(View v, int position,LinkedList<String> prefIcons,LinkedHashMap<String, Field> hashFields) {
			
			listItemUtils.setFields_todisplay(hashFields);
			int posIcon;
			
			switch (v.getId()) {
				case R.id.image1:
					posIcon = listItemUtils.getIconPositionByTitle(prefIcons.get(0));
					listItemUtils.doImageAction(context, posIcon, (ListItem)items.get(position));
					break;
					
				case R.id.image2:
					posIcon = listItemUtils.getIconPositionByTitle(prefIcons.get(1));
					listItemUtils.doImageAction(context, posIcon, (ListItem)items.get(position));
					break;
	
				case R.id.image3:
					listItemUtils.doImageAction(context, 7, (ListItem)items.get(position));
					break;
				default:
					break;
			}

		}
	};
	
	/**
	 * Caches the singleton managers and a ListItemUtils built over the selected list's fields.
	 */
	public ListItemsAdapter(Context context, ArrayList<IBPAItem> items, boolean isDocList, boolean isContentSupported) {
		
		super(context, R.layout.site_child, items);
		
		contentTypesPM = new ContentTypesProviderManager(context);
		listPM = new ListsProviderManager(context);
		
		bpaManager = BPAManager.getInstance();
		prefsManager = BPAPrefsManager.getInstance(context);
		listItemUtils = new ListItemUtils(context, bpaManager.getSelected_list_fields());
		
		this.isDocList = isDocList;
		this.isContentSupported = isContentSupported;
	}
	
	public void setContentHashMap(HashMap<String, LinkedHashMap<String, Field>> contentHashMap) {
		this.contentHashMap = contentHashMap;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;

		//check if we have a custom view with these elements 
		if (rowView == null) {
			//if not, inflate a new row for list view
			rowView = inflater.inflate(R.layout.site_child, parent, false);
		}

		//Get the desired elements
		TextView titleAccount = (TextView) rowView.findViewById(R.id.text1);
		TextView detail1 = (TextView) rowView.findViewById(R.id.detail1);
		TextView detail2 = (TextView) rowView.findViewById(R.id.detail2);
		ImageView image1 = (ImageView) rowView.findViewById(R.id.image1);
		ImageView image2 = (ImageView) rowView.findViewById(R.id.image2);
		ImageView image3 = (ImageView) rowView.findViewById(R.id.image3);
		
		//set a default no value found label for each one
		titleAccount.setText(R.string.not_found);
		detail1.setText(R.string.not_found);
		detail2.setText(R.string.not_found);

		// With no items the row keeps only the not_found labels.
		if(items.size() > 0){
			
			ListItem item = (ListItem) items.get(position);
			LinkedHashMap<String, Field> hashFields = new LinkedHashMap<String, Field>();

			if(!isContentSupported){
				//get fields from BPAPrefsManager
				prefFields = prefsManager.getDisplayedFieldsPref(item.getListID());
				prefIcons = prefsManager.getShortcutIconPref(item.getListID());
				// Without content types every row uses the selected list's field map from
				// BPAManager, not contentHashMap.
				hashFields.putAll(bpaManager.getSelected_list_fields());
			
			}else{
				
				// The content type is read per item, so rows of one list can use different
				// preference sets.
				String contenttype_Name = item.getAttributes().get("ows_ContentType");
				Log.e("contenttype_Name ", " contenttype_Name "+contenttype_Name);
				
				String content_id = contentTypesPM.getContentTypeByName(item.getListID(), contenttype_Name);
				
				prefFields = prefsManager.getDisplayedContentFieldsPref(item.getListID(), content_id);
				prefIcons = prefsManager.getContentShortcutIconPref(item.getListID(), content_id);
				// contentHashMap must hold an entry for this content type id; a missing key yields
				// null, which putAll rejects with a NullPointerException.
				hashFields.putAll(this.contentHashMap.get(content_id));
			}

			isDocList = listPM.isDocList(item.getListID());
			
			// Missing preferences become empty lists, leaving the title at not_found and hiding
			// the details and both shortcut icons.
			if (prefFields == null) {
				prefFields = new LinkedList<String>();
			}  
			if (prefIcons == null) {
				prefIcons = new LinkedList<String>();
			} 
			
			// Loop through the fields we want to display
			Iterator<String> field_iterator = prefFields.iterator();
			Iterator<String> icon_iterator = prefIcons.iterator();

			// Preferred fields fill title, detail1 and detail2 in order; with [A, B, C, D] D is
			// not shown, and with [A] both details are hidden.
			if (field_iterator.hasNext()) {
				String next = field_iterator.next();
				String title = ListItemUtils.getAttributeValue(item, next, hashFields);
				Field f = ListItemUtils.getAttributeField(item, next, hashFields);
				title = ListItemUtils.getFormattedFieldValue(f, title);
				// Null or empty values keep the not_found label.
				if (title != null && !title.equals("")){
					titleAccount.setText(title);
				}
			}

			if (field_iterator.hasNext()) {
				String next = field_iterator.next();
				String det1 = ListItemUtils.getAttributeValue(item, next, hashFields);
				Field f = ListItemUtils.getAttributeField(item, next, hashFields);
				det1 = ListItemUtils.getFormattedFieldValue(f, det1);
				if (det1 != null && !det1.equals("")){
					detail1.setText(det1);
				}
				detail1.setVisibility(View.VISIBLE);
			}else{
				detail1.setVisibility(View.GONE);
			}

			if (field_iterator.hasNext()) {
				String next = field_iterator.next();
				String det2 = ListItemUtils.getAttributeValue(item, next, hashFields);
				Field f = ListItemUtils.getAttributeField(item, next, hashFields);
				det2 = ListItemUtils.getFormattedFieldValue(f, det2);
				if (det2 != null && !det2.equals("")){
					detail2.setText(det2);
				}
				detail2.setVisibility(View.VISIBLE);
			}else{
				detail2.setVisibility(View.GONE);
			}

			// Shortcut icons fill image1 then image2; document lists show neither. A name with no
			// drawable leaves the slot's visibility unchanged.
			if (icon_iterator.hasNext() && !isDocList) {
				String iconName1 = icon_iterator.next();
                
				Drawable img1 = listItemUtils.getIconByTitle(iconName1);
				if(img1 != null){
					image1.setVisibility(View.VISIBLE);
					image1.setImageDrawable(img1);
					
					if(iconName1.equals(context.getString(R.string.display_picture))){
						// This slot has no action: a recycled row's listener is dropped.
						image1.setOnClickListener(null);
						// The picture attribute is a preference: formatPrefID builds this item's
						// preference key, the stored value names the field, and the attribute is
						// read with an ows_ prefix, so a stored "Photo" reads ows_Photo.
						String prefId = ListItemUtils.formatPrefID(context, item, hashFields);
						String shortcutImage = prefsManager.getShortcutFieldPref(prefId, context.getString(R.string.display_pictur_field));
						if(shortcutImage != null){
							String val = item.getAttributes().get("ows_"+shortcutImage);
							if(val != null){		
								// Only the text before the first comma is used as the URI:
								// "abc,def" loads "abc", and a value without a comma is used
								// whole.
								String uri = val.split(",")[0];											
								// The contact drawable shows until Picasso loads the image.
								Picasso.with(context).load(uri).placeholder(R.drawable.contact).into(image1);
							}
						}
					}else{
						image1.setOnClickListener( new CustomOnClickListener(clicklistener,position, prefIcons, hashFields));
					}
				}
			}else{
				image1.setVisibility(View.GONE);
			}

			if (icon_iterator.hasNext() && !isDocList) {
				String iconName2 = icon_iterator.next();
				 
				Drawable img2 = listItemUtils.getIconByTitle(iconName2);
				if(img2 != null){
					image2.setVisibility(View.VISIBLE);
					image2.setImageDrawable(img2);
					
					if(iconName2.equals(context.getString(R.string.display_picture))){
						image2.setOnClickListener(null);
						String prefId = ListItemUtils.formatPrefID(context, item, hashFields);
						String shortcutImage = prefsManager.getShortcutFieldPref(prefId, context.getString(R.string.display_pictur_field));
						if(shortcutImage != null){
							String val = item.getAttributes().get("ows_"+shortcutImage);
							if(val != null){		
								String uri = val.split(",")[0];											
								Picasso.with(context).load(uri).placeholder(R.drawable.contact).into(image2);
							}
						}
					}else{
						image2.setOnClickListener(new CustomOnClickListener(clicklistener,position, prefIcons, hashFields));
					}
				}
			}else{
				image2.setVisibility(View.GONE);
			}
			
			// Document lists show image3 with an icon derived from DocIcon, resolved against the
			// selected list's fields rather than the row's field map.
			if(isDocList){
				image3.setVisibility(View.VISIBLE);
				String key = ListItemUtils.getAttributeValue(item, "DocIcon", bpaManager.getSelected_list_fields());
				if(key != null){
					image3.setImageResource(listItemUtils.getDocIcon(key));
					image3.setOnClickListener(new CustomOnClickListener(clicklistener,position, prefIcons, hashFields));
				}
			}
			
		}
		return rowView;
	}

}

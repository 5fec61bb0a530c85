/*
 * Binds list items to site_child rows, looking up each item's own list, so one adapter can show
 * items from several lists. A row shows up to three preferred field values and up to two shortcut
 * icons, or a document icon for document lists. Preferences are keyed by list id, or by list and
 * content type, and the row's field map is copied from the map given to setContentHashMap, which
 * must be set before rows are drawn. Icon taps return through CustomOnClickListener to
 * clicklistener, which runs the matching ListItemUtils action. The constructor configures the
 * shared image loader used for picture icons.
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
import com.veltario.solutions.dao.FieldsProviderManager;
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
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class FavoritesListItemsAdapter extends BPAListAdapter {

	/**
	 * Keyed by list id for lists without content types, and by list id and content type id
	 * concatenated for lists with them.
	 */
	private HashMap<String, LinkedHashMap<String, Field>> contentHashMap = new HashMap<String, LinkedHashMap<String,Field>>();
	private ListItemUtils listItemUtils;
	/**
	 * Overwritten by every getView call, so between calls they hold the last bound row's
	 * preferences.
	 */
	private LinkedList<String> prefFields, prefIcons;
	
	private ContentTypesProviderManager contentTypesPM;
	private ListsProviderManager listPM;
	private FieldsProviderManager fieldsPM;
	
	/**
	 * Only the overload taking a field map does anything; the other two are empty.
	 */
	OnCustomClickListener clicklistener =  new OnCustomClickListener() {
		
		public void OnCustomClick(View aView, int position,LinkedList<String> prefIcons) {
			
		}
		
		public void OnCustomClick(View aView,int groupPosition, int childPosition,LinkedList<String> prefIcons, LinkedHashMap<String, Field> hashFields) {
			
		}
		
		// prefIcons here is the parameter, not the field: image1 uses its first entry and image2
		// its second, each turned into an action position by title, while image3 always runs
		// action 7. The row's field map goes to listItemUtils first so the action reads that row's
		// fields.
		public void OnCustomClick(View aView,int position,LinkedList<String> prefIcons,LinkedHashMap<String, Field> hashFields) {
			
			listItemUtils.setFields_todisplay(hashFields);
			int posIcon;
			
			switch (aView.getId()) {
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
	 * Builds the providers and a ListItemUtils over BPAManager's selected list fields, then
	 * configures and initialises the process-wide ImageLoader singleton.
	 */
	public FavoritesListItemsAdapter(Context context, ArrayList<IBPAItem> items) {
		super(context, R.layout.site_child, items);
		contentTypesPM = new ContentTypesProviderManager(context);
		listPM = new ListsProviderManager(context);
		fieldsPM = new FieldsProviderManager(context);
		listItemUtils = new ListItemUtils(context, BPAManager.getInstance().getSelected_list_fields());
		
		//init ImageLoader
		File cacheDir = StorageUtils.getCacheDirectory(context);
		
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		 .showImageOnLoading(R.drawable.contact) // resource or drawable
		 .showImageForEmptyUri(R.drawable.contact) // resource or drawable
		 .showImageOnFail(R.drawable.contact) // resource or drawable
		 .build();

		// LRU memory cache of 2 * 1024 * 1024 = 2,097,152 bytes; disk cache in the app cache
		// directory, configured with 50 * 1024 * 1024 = 52,428,800 bytes and 100 files.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		    .denyCacheImageMultipleSizesInMemory()
		    .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
		    .memoryCacheSize(2 * 1024 * 1024)
		    .diskCache(new UnlimitedDiscCache(cacheDir))
		    .diskCacheSize(50 * 1024 * 1024)
		    .diskCacheFileCount(100)
		    .writeDebugLogs()
		    .defaultDisplayImageOptions(options)
		    .build();
		
		ImageLoader.getInstance().init(config);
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

		// With no items the row is returned with only the not_found labels.
		if(items.size() > 0){

			ListItem item = (ListItem) items.get(position);
			LinkedHashMap<String, Field> hashFields = new LinkedHashMap<String, Field>();
			// The list's full field set, used only to resolve DocIcon for document lists.
			LinkedHashMap<String, Field> allFields = fieldsPM.getAllListFields(item.getListID());

			boolean isContentSupported = listPM.isListContentSupport(item.getListID());
			
			// Content type support is checked per item's list; if supported, preferences and
			// fields are chosen per content type, found from the ows_ContentType attribute.
			if(!isContentSupported){
				prefFields = BPAPrefsManager.getInstance(context).getDisplayedFieldsPref(item.getListID());
				prefIcons = BPAPrefsManager.getInstance(context).getShortcutIconPref(item.getListID());
				// contentHashMap must hold this list id; a missing key yields null, which putAll
				// rejects with a NullPointerException.
				hashFields.putAll(this.contentHashMap.get(item.getListID()));

			}else{

				String contenttype_Name = item.getAttributes().get("ows_ContentType");
				Log.i("", "contenttype_Name: "+contenttype_Name);
				
				String content_id = contentTypesPM.getContentTypeByName(item.getListID(), contenttype_Name);
				prefFields = BPAPrefsManager.getInstance(context).getDisplayedContentFieldsPref(item.getListID(), content_id);
				prefIcons = BPAPrefsManager.getInstance(context).getContentShortcutIconPref(item.getListID(), content_id);
				// Key is list id plus content type id, e.g. "L1" and "C7" give "L1C7".
				hashFields.putAll(this.contentHashMap.get(item.getListID()+content_id));	
			}

			boolean isDocList = listPM.isDocList(item.getListID());

			// Missing preferences become empty lists: the title then keeps not_found and the
			// details and both shortcut icons are hidden.
			if (prefFields == null) {
				prefFields = new LinkedList<String>();
			}  
			if (prefIcons == null) {
				prefIcons = new LinkedList<String>();
			} 
			
			// Loop through the fields we want to display
			Iterator<String> field_iterator = prefFields.iterator();
			Iterator<String> icon_iterator = prefIcons.iterator();

			// Preferred fields fill slots in order: title, detail1, detail2, and extras are
			// ignored. With [A, B] the title shows A, detail1 B, and detail2 is hidden. A null
			// formatted value keeps not_found.
			if (field_iterator.hasNext()) {
				String next = field_iterator.next();
				String title = ListItemUtils.getAttributeValue(item, next, hashFields);
				Field f = ListItemUtils.getAttributeField(item, next, hashFields);
				title = ListItemUtils.getFormattedFieldValue(f, title);
				if (title != null){
					titleAccount.setText(title);
				}
			}

			if (field_iterator.hasNext()) {
				String next = field_iterator.next();
				String det1 = ListItemUtils.getAttributeValue(item, next, hashFields);
				Field f = ListItemUtils.getAttributeField(item, next, hashFields);
				det1 = ListItemUtils.getFormattedFieldValue(f, det1);
				if (det1 != null){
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
				if (det2 != null){
					detail2.setText(det2);
				}
				detail2.setVisibility(View.VISIBLE);
			}else{
				detail2.setVisibility(View.GONE);
			}
			
			// The first two icon preferences go to image1 and image2; document lists show neither.
			// A name with no drawable leaves the slot's visibility as it was.
			if (icon_iterator.hasNext() && !isDocList) {
				String iconName1 = icon_iterator.next();
				Drawable img1 = listItemUtils.getIconByTitle(iconName1);
				if(img1 != null){
					image1.setVisibility(View.VISIBLE);
					image1.setImageDrawable(img1);

					// The picture icon loads the item's Picture value into the slot and has no
					// click listener: a recycled row's listener is dropped.
					if(iconName1.equals(context.getString(R.string.display_picture))){
						image1.setOnClickListener(null);
						// The image URI comes from the item's Picture attribute, looked up through
						// hashFields.
						String uri = ListItemUtils.getAttributeValue(item, "Picture", hashFields);
						Log.i(ListItemsAdapter.class.getSimpleName(), "URI Picture 1: "+uri);
						ImageLoader.getInstance().displayImage(uri, image1);
					}else{
						// Carries the row position, icon list and field map back to clicklistener.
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
						String uri = ListItemUtils.getAttributeValue(item, "Picture", hashFields);
						Log.i(ListItemsAdapter.class.getSimpleName(), "URI Picture 2: "+uri);
						ImageLoader.getInstance().displayImage(uri, image2);
					}else{
						image2.setOnClickListener(new CustomOnClickListener(clicklistener,position, prefIcons, hashFields));
					}
				}
			}else{
				image2.setVisibility(View.GONE);
			}

			// Document lists show image3 with an icon chosen from the DocIcon value; a null value
			// sets no icon or listener.
			if(isDocList){
				image3.setVisibility(View.VISIBLE);
				String key = ListItemUtils.getAttributeValue(item, "DocIcon", allFields);
				if(key != null){
					image3.setImageResource(listItemUtils.getDocIcon(key));
					image3.setOnClickListener(new CustomOnClickListener(clicklistener,position, prefIcons, hashFields));
				}
			}else{
				image3.setVisibility(View.GONE);
			}
		}

		return rowView;

	}
}

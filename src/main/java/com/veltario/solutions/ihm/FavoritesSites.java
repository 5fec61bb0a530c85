/*
 * Shows the user's favourite sites, lists or list items, chosen by the "type" extra, and opens the
 * matching screen when one is tapped. setFavItems empties fav_items, refills it on a background
 * thread from the provider managers and then attaches the adapter. For items it also fills
 * contentHashFields with the field maps that the click handler later looks up. A long press keeps
 * the item in selected_item and opens the contextual menu. RemoveItemFromFavorites then clears
 * that item's favourite flag and reloads the list.
 */
package com.veltario.solutions.ihm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltario.solutions.dao.ListItemsProviderManager;
import com.veltario.solutions.entities.BPAItemBase;
import com.veltario.solutions.entities.BPAItemEnum;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.ListItem;
import com.veltario.solutions.entities.ListObject;
import com.veltario.solutions.entities.Site;
import com.veltario.solutions.ihm.adapters.BPAListAdapter;
import com.veltario.solutions.ihm.adapters.FavoritesAdapter;
import com.veltario.solutions.ihm.adapters.FavoritesListItemsAdapter;
import com.veltario.solutions.utils.BPAFonts;
import com.veltario.solutions.utils.BPAManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class FavoritesSites extends BPAFragmentActivity{
	
	private LinearLayout loader_container;
	
	/**
	 * Shared by the background load, the adapter and both click handlers; a list position indexes
	 * straight into it.
	 */
	private ArrayList<IBPAItem> fav_items = new ArrayList<IBPAItem>();
	
	private BPAListAdapter adapter;
	
	/**
	 * String resource ID from the "title" extra, resolved with getResources().getString, so the
	 * intent is expected to carry a valid ID.
	 */
	private int title;
	/**
	 * Compared with the BPAItemEnum site, list and item names; it picks the data source, adapter,
	 * click target and removal path.
	 */
	private String type;
	private ListView list;
	private TextView empty;
	private IBPAItem selected_item;
	/**
	 * Keyed by list ID for lists without content types, or by list ID followed by content type ID
	 * for lists with them; written only by getAllItemsFavourite.
	 */
	private HashMap<String, LinkedHashMap<String, Field>> contentHashFields = new LinkedHashMap<String, LinkedHashMap<String,Field>>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bpa_simple_list);
		
		if(getIntent().getExtras() != null){
			title = getIntent().getExtras().getInt("title");
			type = getIntent().getExtras().getString("type");
		}
		
		loader_container = (LinearLayout) findViewById(R.id.loader_container);
		TextView loadingTxt = (TextView) findViewById(R.id.loadingTxt);
		loadingTxt.setText(getResources().getString(R.string.loading));
		
		root = (RelativeLayout) findViewById(R.id.root);	
		
		empty = (TextView) findViewById(R.id.empty);
		list = (ListView) findViewById(android.R.id.list);
		list.setSelector(R.drawable.list_selector);
		
		empty.setTypeface(BPAFonts.getFont_segoe());
		
		TextView header_text = (TextView) findViewById(R.id.title);
		header_text.setText(getResources().getString(title));
		
		((LinearLayout) findViewById(R.id.header_container)).setVisibility(View.VISIBLE);
		
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		setFavItems();
		
		
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				
				// The account is looked up again from accountPM by the site's account ID before
				// the site is put in the intent for SharepointSite.
				if(type.equals(BPAItemEnum.site.toString())){
					Site selected_site = (Site) fav_items .get(position);
					selected_site.setUser_account(accountPM.getAccountById(selected_site.getAccount_id()));
					Intent intent = new Intent(FavoritesSites.this, SharepointSite.class);
					intent.putExtra("selected_site", selected_site);
					startActivity(intent);
				} else if(type.equals(BPAItemEnum.list.toString())){
					ListObject list = (ListObject) fav_items.get(position);
					
					Log.i("", "list site url: " + list.getSite_url());
					// The parent site is found by the list's site URL and set as BPAManager's
					// selected item before ListItems opens.
					Site site = sitePM.getSiteByUrl(list.getSite_url());
					
					Log.i("", "site: " + site.getUrl() + " and name: " + site.getTitle());
						
					BPAManager.getInstance().setSelectedItem(site);
					
					Intent intent = new Intent(FavoritesSites.this, ListItems.class);
					intent.putExtra("list", list);
					startActivity(intent);
				} else if(type.equals(BPAItemEnum.item.toString())){
					
					
					ListItem item = (ListItem) fav_items.get(position);
					
					Intent intent = new Intent(FavoritesSites.this, ListItemDetails.class);
					intent.putExtra("listitem", item);
					
					ListObject list = listPM.getListById(item.getListID());
					intent.putExtra("listobject", list);
					
					// Builds the same key getAllItemsFavourite stored: list ID "A" with content
					// type ID "B" gives "AB", and without content type support the key is just
					// "A".
					String fieldsID = list.getID();
					if(list.isContentSupported()){
						// The content type name comes from the item's "ows_ContentType" attribute
						// and is turned into an ID through contentPM for this list.
						String contentName = item.getAttributes().get("ows_ContentType");
						String contentId = contentPM.getContentTypeByName(list.getID(), contentName);
						
						fieldsID += contentId;
					}
					
					mManager.setSelected_list_fields(contentHashFields.get(fieldsID));
					mManager.setSelectedListObject(list);
					mManager.setSelectedItem(sitePM.getSiteByUrl(list.getSite_url()));
					
					startActivity(intent);
				}
				
				overridePendingTransition(R.anim.left_in, R.anim.left_out);

			}
		});		
		
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Kept for RemoveItemFromFavorites and getSelectedItem; for a list item, the
				// owning list is also put on mManager while the menu is shown.
				selected_item = fav_items.get(position);
				
				if(selected_item instanceof ListItem){
					ListObject list = listPM.getListById(((ListItem)  selected_item).getListID());
					mManager.setSelectedListObject(list);
				}
				
				// Returning true consumes the long press, so the normal item click does not fire
				// as well.
				showContextualMenu(type, true);
				return true;
			}
		});
		
		
	}
	
	/**
	 * Each call starts a new AsyncTask; doInBackground both fills fav_items and builds the
	 * adapter, and onPostExecute attaches it.
	 */
	private void setFavItems(){
		
		new AsyncTask<Void, Void, Void>() {

			// onPreExecute runs on the UI thread, so the list is emptied before doInBackground
			// refills it, and taken off the screen until onPostExecute attaches the new adapter.
			protected void onPreExecute() {
				loader_container .setVisibility(View.VISIBLE);
				list.setAdapter(null);
				fav_items.clear();
			};

			@Override
			protected Void doInBackground(Void... params) {
				// If type matches none of the three names, adapter keeps its previous value, which
				// is null on the first load.
				if(type.equals(BPAItemEnum.site.toString())){
					fav_items.addAll(sitePM.getAllSiteFavourite());
					adapter = new FavoritesAdapter(FavoritesSites.this,  fav_items);
				} else if(type.equals(BPAItemEnum.list.toString())){
					fav_items.addAll(listPM.getAllListsFavourite());
					adapter = new FavoritesAdapter(FavoritesSites.this,  fav_items);
				} else if(type.equals(BPAItemEnum.item.toString())){
					fav_items.addAll(getAllItemsFavourite());
					adapter = new FavoritesListItemsAdapter(FavoritesSites.this, fav_items);
					((FavoritesListItemsAdapter) adapter).setContentHashMap(contentHashFields);
				}
				
				return null;
			}

			protected void onPostExecute(Void result) {
				loader_container .setVisibility(View.GONE);
				
				// With zero favourites the list is hidden and the empty text shown; the adapter is
				// still attached afterwards.
				if(fav_items.size() == 0){
					list.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
				}
				
				list.setAdapter(adapter);		
					
			}
		}.execute();
	}
	
	@Override
	public void RemoveItemFromFavorites() {
		 // After super, the flag is cleared by type: sites by URL, lists by the list object, and
		 // items by the key list ID followed by item ID.
		 super.RemoveItemFromFavorites();
			 if(type.equals(BPAItemEnum.site.toString())){
				 sitePM.setSiteFavouriteState( ((Site) selected_item).getUrl(), false);
			 } else if(type.equals(BPAItemEnum.list.toString())){
				 listPM.setListFavouriteState( ((ListObject) selected_item), false);
			 } else if(type.equals(BPAItemEnum.item.toString())){
				 try {
					 
					 Log.i("", "list_id: " + ((ListItem) selected_item).getListID());
					 Log.i("", "selected_item.getID(): " + selected_item.getID());
					 
					 // setTableName must come before updateFavorites so the update goes to this
					 // list's item table; any exception is printed and the reload still runs.
					 listItemPM.setTableName(((ListItem) selected_item).getListID());
					 listItemPM.updateFavorites(((ListItem) selected_item).getListID() + selected_item.getID(), false);
				} catch (Exception e) {
					e.printStackTrace();
				}				
			 }
			 
			 // Reloads fav_items from storage so the removed entry is gone once the background
			 // task finishes.
			 setFavItems();
			 adapter.notifyDataSetChanged();
		}
	
	
	
	/**
	 * Runs on the background thread and walks every list, skipping lists whose item table does not
	 * exist. It collects favourite items from each table and, as a side effect, stores the fields
	 * used to show them: one map per content type when the list supports content types, otherwise
	 * one map for the whole list.
	 */
	private ArrayList<BPAItemBase> getAllItemsFavourite(){
		ArrayList<BPAItemBase> items = new  ArrayList<BPAItemBase>();
		ArrayList<ListObject> lists = listPM.getAllLists();		
		
		ListObject list;	
		String tableName;
		
		for (Iterator<ListObject> iterator = lists.iterator(); iterator.hasNext();) {
			list = iterator.next();
			
			// The same table name is passed to isTableExist and getAllListItemsFavourites.
			tableName = ListItemsProviderManager.formatItemTableName(list.getID());
			
			if(listItemPM.isTableExist(tableName)){
				items.addAll(listItemPM.getAllListItemsFavourites(tableName));
				
				if(list.isContentSupported()){
					ArrayList<IBPAItem> contentTypeList = new ArrayList<IBPAItem>(contentPM.getListContentTypes(list.getID()));
			
					for (Iterator<IBPAItem> iterator2 = contentTypeList.iterator(); iterator2.hasNext();) {
						IBPAItem contentType = iterator2.next();
						
						String id = list.getID()+contentType.getID();
						
						contentHashFields.put(id,  fieldsPM.getAllContentTypesFields2(list.getID(), contentType.getID()));
					}
					
				} else {
					contentHashFields.put(list.getID(), fieldsPM.getAllListFieldsforSelection(list.getID()));
				}
			}
			
		}
		
		return items;
	}
	
	/**
	 * Null until the first long press.
	 */
	@Override
	public IBPAItem getSelectedItem() {
		return selected_item;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The slide-right transition is the reverse of the left_in/left_out used when opening a
		// screen from this list.
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
		
		onMenuCanceled();
	}
	
	
	
}

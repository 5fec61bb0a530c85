/*
 * Shows the action menu for one list item: toggle it as a favourite, open it for update, delete
 * it, and, for some lists, add it to contacts or the calendar. onCreate reads the item and its
 * list from the intent extras and loads that list's field definitions. It then creates the local
 * items table and builds the menu rows. The click handler maps each row position to one action, so
 * the order in which rows are added has to match the switch cases. Favourite state is read once
 * into favAction and flipped in place after each successful update.
 */
package com.veltario.solutions.ihm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veltario.solutions.dao.ListItemsProviderManager;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.ListItem;
import com.veltario.solutions.entities.ListObject;
import com.veltario.solutions.entities.SettingsItem;
import com.veltario.solutions.entities.Site;
import com.veltario.solutions.ihm.adapters.BPASettingsAdapter;
import com.veltario.solutions.utils.BPAManager;
import com.veltario.solutions.utils.ListItemUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ListItemDetailsEdition extends BPAFragmentActivity {

	private ListItem item;
	private ListObject listObject ;
	private ListView listview ;
	/**
	 * Menu rows. Each index is a case in the click handler, and row 0's title is rewritten
	 * whenever the favourite state changes.
	 */
	private ArrayList<SettingsItem> items = new ArrayList<SettingsItem>();
	private LinkedHashMap<String,Field> currentListFields;


	private LinearLayout loader_container;
	private TextView loadingTxt ;
	private ListItemUtils listItemUtils ;

	private ListItemsProviderManager listItemsPM;
	private TextView title ;
	private BPAManager bpaManager ;
	private ImageView back ;
	/**
	 * Current label of row 0. The click handler compares it with the add_favorites string to
	 * decide whether to add or remove.
	 */
	private String favAction  ;
	/**
	 * Null when getAddAction matches no rule. In that case no fourth row is added and case 3 is
	 * never reached.
	 */
	private String addAction ;
	
	private BPASettingsAdapter adapter ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.items_settings);
		listItemsPM = ListItemsProviderManager.getInstance(this);

		listview = (ListView) findViewById(android.R.id.list);

		loader_container =(LinearLayout) findViewById(R.id.loader_container);
		loadingTxt =(TextView) findViewById(R.id.loadingTxt) ;
		bpaManager = BPAManager.getInstance();
		// Registered here and removed again in onDestroy.
		bpaManager.addActivity(this);
		title = (TextView) findViewById(R.id.title);
		back = (ImageView) findViewById(R.id.back);

		// Everything below dereferences item and listObject, so callers must supply both
		// "listitem" and "listobject".
		if (getIntent().getExtras() != null) {

			item = (ListItem)getIntent().getExtras().getSerializable("listitem");
			listObject = (ListObject) getIntent().getExtras().getSerializable("listobject");
		}


		// For lists with content types, the item's ows_ContentType name is resolved to an id and
		// only that type's fields are loaded. Otherwise every field of the list is used.
		if (listObject.isContentSupported()) {

			String content_name = item.getAttributes().get("ows_ContentType");
			String content_id = contentPM.getContentTypeByName(listObject.getID(), content_name);
			currentListFields = fieldsPM.getAllContentTypesFields2(listObject.getID(), content_id);
		}else {

			currentListFields = fieldsPM.getAllListFields(listObject.getID());
		}
		// Runs after the branch above because showTitle looks up "Title" through
		// currentListFields.
		this.showTitle();
		this.listItemUtils = new ListItemUtils(this,currentListFields);

		// The selected item in bpaManager is cast to Site, so a site must already be selected when
		// this screen opens.
		this.listItemsPM.onCreateListItemsTable(listObject.getID(), ((Site)bpaManager.getSelectedItem()).getID(), currentListFields.values());

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


				onBackPressed();

			}
		});



		favAction = getFavoriteText();
		addAction = getAddAction();


		// Rows are added in the order favourite, update, delete, then the optional contacts or
		// calendar action.
		items = new ArrayList<SettingsItem>() ;
		items.add(new SettingsItem(favAction, false 
				));
		items.add(new SettingsItem(getString(R.string.update_item), true));
		items.add(new SettingsItem(getString(R.string.delete_item),false));
		if (addAction != null) {
			items.add(new SettingsItem(addAction,true));
		}
		adapter = new BPASettingsAdapter(this, items);
		listview.setAdapter(adapter);
		listview.setSelector(R.drawable.list_selector);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {

				switch (pos) {
					case 0:
						// The favourite key is the list ID followed by the ows_ID attribute, built
						// the same way as in getFavoriteText. For example, list "L1" and ID "7"
						// give "L17".
						String itemId = item.getListID()+item.getAttributes().get("ows_ID");
						if (favAction.equals(getString(R.string.add_favorites))) {

							// The label only flips, and the item lists are only flagged for
							// refresh, when updateFavorites returns true. A failed update leaves
							// the row unchanged.
							if (listItemsPM.updateFavorites(itemId, true)) {

								favAction =  getString(R.string.remove_favorites);
								items.get(0).setTitle(favAction);
								adapter.notifyDataSetChanged();
								bpaManager.setListItemsToRefresh(true);
							}

						}else {
							///REMOVE FROM FAVORITES///
							if (listItemsPM.updateFavorites(itemId, false)) {
								favAction =  getString(R.string.add_favorites);
								items.get(0).setTitle(favAction);
								adapter.notifyDataSetChanged();
								bpaManager.setListItemsToRefresh(true);

							} 

						}


						break;
					case 1:
						// Opens AddUpdateItem in "Update" mode with the item and the list ID.
						Intent i = new Intent(ListItemDetailsEdition.this,AddUpdateItem.class);
						i.putExtra("listitem", item);
						i.putExtra("mode", "Update");
						i.putExtra("listname", listObject.getID());
						startActivity(i);
						overridePendingTransition(R.anim.left_in, R.anim.left_out);

						break;
					case 2:

						// Deletion is delegated to DeleteListItem, which reuses this screen's
						// loader views and asks for confirmation first.
						DeleteListItem deleteListItem = new DeleteListItem(ListItemDetailsEdition.this, item, listObject.getID(),loader_container
								,loadingTxt,null,currentListFields);
						deleteListItem.showRequestDeleteDialog();


						break;
					case 3:
						// Action code 4 is passed for the contacts label and 2 for the calendar
						// label.
						if(addAction.equals(getString(R.string.add_to_contacts))){
							listItemUtils.doImageAction(ListItemDetailsEdition.this, 4, item);

						}else {

							listItemUtils.doImageAction(ListItemDetailsEdition.this, 2, item);
						}
	
						break;
				}
			}
		});

	}



	private String getFavoriteText(){

		String itemId = item.getListID()+item.getAttributes().get("ows_ID");
		return (listItemsPM.isFavorites(itemId))? getString(R.string.remove_favorites) : getString(R.string.add_favorites) ;
	}


	/**
	 * The contacts rule is tested first, so a list matching both rules, such as template "105"
	 * titled "Activities", gets add_to_contacts.
	 */
	private String getAddAction(){

		if((listObject.getServerTemplate().equals("105") || listObject.getTitle().equalsIgnoreCase("Contacts") || listObject.getTitle().equalsIgnoreCase("Contracts"))){
			return getString(R.string.add_to_contacts);
		}else if((listObject.getServerTemplate().equals("107") || listObject.getServerTemplate().equals("106") 
				|| listObject.getTitle().equalsIgnoreCase("Activities") || listObject.getTitle().equalsIgnoreCase("Cases")|| listObject.getTitle().equalsIgnoreCase("Opportunity Stages"))){
			return getString(R.string.add_to_calendar);

		} else {
			return null;
		}
	}


	@Override
	protected void onDestroy() {

		super.onDestroy();
		bpaManager.removeActivity(this);
	}


	@Override
	public void onBackPressed() {

		super.onBackPressed();
		// The transition is overridden after super.onBackPressed so that it applies to the closing
		// animation.
		overridePendingTransition(R.anim.up_in,R.anim.up_out);
	}


	/**
	 * Falls back to the not_found string when the item has no Title value.
	 */
	private void showTitle(){

		String title =  ListItemUtils.getAttributeValue(item, "Title", currentListFields);
		if (title != null) {
			this.title.setText(title);
		}else {
			this.title.setText(R.string.not_found);
		}

	}

}

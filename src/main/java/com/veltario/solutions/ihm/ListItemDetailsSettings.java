/*
 * Shows two settings entries for one list item, child lists and hidden fields, and opens the
 * matching screen when one is tapped. The "listitem" and "listName" extras are read once in
 * onCreate. listName is forwarded to both screens; the child lists screen receives only the item's
 * ID, while hidden fields receives the whole item.
 */
package com.veltario.solutions.ihm;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltario.solutions.entities.ListItem;

public class ListItemDetailsSettings extends ListActivity {
	
	
	private ListItem item ;
	private String listName ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.items_settings);
		
		if (getIntent().getExtras() != null) {
			
			item = (ListItem) getIntent().getExtras().getSerializable("listitem");
			listName = getIntent().getExtras().getString("listName");

		}
		
		TextView header_text = (TextView) findViewById(R.id.title);
		header_text.setText(getResources().getString(R.string.settings));
		
		LinearLayout back = (LinearLayout) findViewById(R.id.back_container);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


				onBackPressed();

			}
		});
		
		// Array order must match the switch cases below: 0 for child lists, 1 for hidden fields.
		String[] items = {getResources().getString(R.string.child_list),getResources().getString(R.string.hidden_fields)};


		getListView().setAdapter(new ArrayAdapter<String>(this, R.layout.settings_item, R.id.text1,items));
		getListView().setSelector(R.drawable.list_selector);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				
				
				switch (pos) {
					case 0:
						Intent i = new Intent(ListItemDetailsSettings.this,ChildListsActivity.class);
						i.putExtra("listName", listName);
						// Dereferences item, so this screen must have been started with the
						// "listitem" extra.
						i.putExtra("item_id", item.getID());
						startActivity(i);
						
						break;
					case 1:
						Intent intent = new Intent(ListItemDetailsSettings.this,HiddenFieldsSettings.class);
						intent.putExtra("listName", listName);
						intent.putExtra("listitem", item);
						startActivity(intent);

						break;
					default:
						break;
				}
				// Applied after every tap, including the default case where no activity is
				// started.
				overridePendingTransition(R.anim.left_in, R.anim.left_out);
								
			}
		});
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Overridden after super.onBackPressed so the up animation plays on close.
		this.overridePendingTransition(R.anim.up_in,R.anim.up_out);
	}

}

/*
 * Lists four settings screens for a list: displayed fields, shortcut icons, shortcut fields and
 * search settings. Each tap opens the chosen screen with the same list context. onCreate reads the
 * list ID from the extras and asks ListsProviderManager whether the list supports content types.
 * The content type ID is only taken from the extras when it does. Whether content_id ended up set
 * decides both the extras forwarded and the back transition.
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

import com.veltario.solutions.dao.ListsProviderManager;

public class ListItemsSettings  extends ListActivity {

	/**
	 * Looked up from the provider, not taken from the intent.
	 */
	private boolean isContentSupported = false;
	private String list_id ;
	/**
	 * Stays null unless the list supports content types and the caller sent "content_id".
	 */
	private String content_id = null ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.items_settings);
		if (getIntent().getExtras() != null) {

			list_id = getIntent().getExtras().getString("list_id");
			isContentSupported = ListsProviderManager.getInstance(this).isListContentSupport(list_id);
			if (isContentSupported) {
				content_id = getIntent().getExtras().getString("content_id");
			}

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

		// Positions 0 to 3 here match the switch cases below.
		String[] items = {getResources().getString(R.string.displayed_fields),getResources().getString(R.string.shortcut_icons),
				getResources().getString(R.string.shortcut_fields),getResources().getString(R.string.search_settings)};


		getListView().setAdapter(new ArrayAdapter<String>(this, R.layout.settings_item, R.id.text1,items));
		getListView().setSelector(R.drawable.list_selector);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {


				Intent i = null ;
				switch (pos) {
					case 0:
						i = new Intent(ListItemsSettings.this,SelectFields.class);
						break;
					case 1:
						i = new Intent(ListItemsSettings.this,ShortCutIconsList.class);
						break;

					case 2:
						i = new Intent(ListItemsSettings.this,ShortcutFields.class);

						break;

					case 3:
						i = new Intent(ListItemsSettings.this,SearchSettingsList.class);

						break;
				}

				// i stays null for any position outside 0 to 3, and then nothing is started.
				if (i != null) {
					// isContentSupported is only forwarded together with content_id. When
					// content_id is null, target screens receive only "list_id".
					if (content_id != null) {
						i.putExtra("content_id", content_id);
						i.putExtra("isContentSupported", isContentSupported);
					}
					i.putExtra("list_id",list_id);
					startActivity(i);
					overridePendingTransition(R.anim.left_in, R.anim.left_out);
				}

			}
		});



	}


	@Override
	public void onBackPressed() {

		super.onBackPressed();

		// Closes sideways when reached with a content type and upward otherwise.
		if (content_id != null) {

			overridePendingTransition(R.anim.right_in,R.anim.right_out);

		}else {
			overridePendingTransition(R.anim.up_in,R.anim.up_out);
		}

	}




}

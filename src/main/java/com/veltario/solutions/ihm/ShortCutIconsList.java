/*
 * Shows the shortcut icon titles as a multiple-choice list and preselects the choices saved for
 * the list named in the launching intent, or for one content item of that list when content is
 * supported. The saved choices come from initPrefs when the adapter is built. Clicks only toggle
 * the adapter's state, so nothing is stored until onPause writes the checked set back. Doc lists
 * skip that save.
 */
package com.veltario.solutions.ihm;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veltario.solutions.ihm.adapters.ShortCatIconsAdapter;

import java.util.LinkedList;

public class ShortCutIconsList extends BPAFragmentActivity implements AdapterView.OnItemClickListener{

	private ListView listView;
	private String[] icons_titles;
	private ShortCatIconsAdapter adapter;
	private String list_id;
	private  boolean isContentSupported = false, isDocList = false;
	private String content_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bpa_simple_list);
		
		listView = (ListView) findViewById(android.R.id.list);
		icons_titles = getResources().getStringArray(R.array.shortcut_icons_array);
		TextView header_text = (TextView) findViewById(R.id.title);
		header_text.setText(getResources().getString(R.string.select_icons));
		
		LinearLayout header = (LinearLayout)findViewById(R.id.header_container);
		header.setVisibility(View.VISIBLE);

		LinearLayout back = (LinearLayout)findViewById(R.id.back_container);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		if(getIntent().getExtras() != null){
			list_id = getIntent().getExtras().getString("list_id");
			isContentSupported = getIntent().getExtras().getBoolean("isContentSupported");
		}

		// The extras are known to exist here, because isContentSupported can only have become true
		// inside the check above.
		if(isContentSupported) 
			content_id = getIntent().getExtras().getString("content_id");
		
		// initPrefs reads list_id and content_id, so it must run after both are taken from the
		// extras.
		adapter = new ShortCatIconsAdapter(this, 0, icons_titles, initPrefs());
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setSelector(R.drawable.list_selector);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		isDocList = listPM.isDocList(list_id);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		adapter.toggleChecked(position);
	}

	private LinkedList<String> initPrefs(){
		if(isContentSupported && content_id != null)
			return prefsManager.getContentShortcutIconPref(list_id,content_id);
		else
			return prefsManager.getShortcutIconPref(list_id);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// For doc lists nothing is saved and no refresh or export is flagged, so choices made
		// there are dropped on leaving.
		if(!isDocList){
			LinkedList<String> selected_shortcuts = adapter.getCheckedItems();
			// This uses the same test as initPrefs, so the selection goes back to the store it was
			// loaded from.
			if(isContentSupported && content_id != null)
				prefsManager.setContentShortcutIconPref(list_id, content_id, selected_shortcuts);
			else
				prefsManager.setShortcutIconPref(list_id, selected_shortcuts);

			mManager.setToRefresh(true);
			listPM.setListToExport(list_id, true);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
}

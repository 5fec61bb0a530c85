/*
 * Shows a list's fields in two sections, "Displayed Fields" and "Available Fields", so the user
 * can drag fields between them and save which ones are displayed. The backing list always starts
 * with the displayed header at index 0, followed by the displayed fields, then the available
 * header, then the remaining fields. For a plain list the fields come from the manager's
 * selection; for a content type they load in a background task, from local storage first and the
 * SOAP service if none are stored. initPrefs must run after the field map is filled and before the
 * item list is built. On pause, the fields above the second header are saved as preferences.
 */
package com.veltario.solutions.ihm;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltario.solutions.com.SoapHelper;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.SectionItem;
import com.veltario.solutions.entities.Site;
import com.veltario.solutions.ihm.adapters.SectionAdapter;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
* Select Fields activity
* 
*/
public class SelectFields extends BPAFragmentActivity {

	private DragSortListView lv;
	private HashMap<String, Field> fields;
	private SectionAdapter adapter;
	private LinearLayout loader_container;
	private TextView loadingTxt;
	/**
	 * Preferred fields in saved order, filled by initPrefs; the fields map then holds only the
	 * rest.
	 */
	private LinkedList<Field> displayed_fields = new LinkedList<Field>();
	private String list_id;
	private String content_id;
	private boolean isContentSupported = false;
	private ArrayList<IBPAItem> items;

	/**
	 * Finds the index of the second header by scanning indices 1 to 4. Index 0 is the first
	 * header, so with three displayed fields it returns 4. Falls back to 1.
	 */
	private int getSectionPosition(ArrayList<IBPAItem> items) {
		for (int i = 1; i <= 4; i++) {
			if (items.get(i) != null) {
				if (items.get(i).isSection())
					return i;
			}
		}
		return 1;

	}

	/**
	 * Decides whether a drag may happen, given the header index. The last branch rejects moves
	 * that start or end on the header itself: with section 3, from 3 to 1 gives (3>=3)&&(3<=3), so
	 * the result is false.
	 */
	private boolean isAvailableSection(int section, int from, int to) {

		boolean value = true;
		if (to <= section && from > section) {
			if (section + 1 > 5)
				value = false;
		} else if (from < section && to >= section) {
			if (section - 1 > 4)
				value = false;
		} else {
			if ((from >= section || to >= section)
					&& (from <= section || to <= section))
				value = false;
		}
		return value;
	}

	/**
	 * Moves a dropped item within the adapter. Index 0 is refused so nothing can go above the
	 * first header.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {

			int sec = getSectionPosition(adapter.getItems());
			if (to != 0) {
				if (isAvailableSection(sec, from, to)) {
					IBPAItem item = adapter.getItem(from);
					IBPAItem item_to = adapter.getItem(to);
					adapter.remove(item);
					adapter.insert(item, to);

					if (to >= sec && from < sec)
						Log.i("", "from displayed to available....");
					else if (to <= sec && from > sec)
						Log.i("", "from available to displayed....");

					else {
						Log.i("", "in same section...to: " + to + " and from: "
								+ from);
						Log.i("",
								"in same section...item: " + ((Field) item).getName()
										+ " and item_to: "
										+ ((Field) item_to).getName());
					}

					//When the displayed section is already full and a field is dropped into it,
					//a neighbouring field is moved to the dropped field's old position.

					if ((sec == 4) && (to <= sec && from > sec)) {
						int auxPos = (to == 4) ? to - 1 : to + 1;
						IBPAItem aux = items.get(auxPos);
						adapter.remove(aux);
						adapter.insert(aux, from);
						Log.i("", "*********** to and from position: "+to+" and "+from);
						
					} 
					// Redraws once, after every move, including the neighbour move.
					adapter.notifyDataSetChanged();

				}
			}

		}
	};

	/**
	 * At the list edge (w above 0.8) the speed is the item count times 1000. Below that it grows
	 * linearly, so w = 0.5 gives 5.
	 */
	private DragSortListView.DragScrollProfile ssProfile = new DragSortListView.DragScrollProfile() {
		@Override
		public float getSpeed(float w, long t) {
			return (w > 0.8f) ? (adapter.getCount() / 0.001f) : (10.0f * w);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_fields_list);

		loader_container = (LinearLayout) findViewById(R.id.loader_container);
		loadingTxt = (TextView) findViewById(R.id.loadingTxt);

		lv = (DragSortListView) findViewById(android.R.id.list);
		lv.setDropListener(onDrop);
		lv.setDragScrollProfile(ssProfile);

		lv.setSelector(R.drawable.list_selector);

		if (getIntent().getExtras() != null) {
			list_id = getIntent().getExtras().getString("list_id");
			isContentSupported = getIntent().getExtras().getBoolean(
					"isContentSupported");
		}
		// Without content-type support the fields are already in memory, so the adapter is built
		// straight away. Otherwise it is built in onPostExecute.
		if (!isContentSupported) {
			fields = new HashMap<String, Field>(mManager.getSelected_list_fields());
			// FileRef is never offered as a choice.
			fields.remove("FileRef");
			initPrefs();

			items = new ArrayList<IBPAItem>();

			items.add(new SectionItem("Displayed Fields"));
			items.addAll(displayed_fields);
			items.add(new SectionItem("Available Fields"));
			items.addAll(fields.values());

			adapter = new SectionAdapter(this, R.layout.select_field_item, items);
			lv.setAdapter(adapter);
		} else {
			loadingTxt.setText(getResources().getString(R.string.loading_fields));
			if (getIntent().getExtras() != null) {
				content_id = getIntent().getExtras().getString("content_id");
			}
			new loadContentTypeFields().execute(list_id, content_id);
		}

		TextView header_text = (TextView) findViewById(R.id.title);
		header_text.setText(getResources().getString(R.string.select_fields));

		LinearLayout back = (LinearLayout) findViewById(R.id.back_container);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	/**
	 * Moves each preferred field name found in the map into displayed_fields, in preference order.
	 * Names missing from the map are skipped, and a null preference list leaves every field
	 * available.
	 */
	private void initPrefs() {

		LinkedList<String> pref_list = new LinkedList<String>();

		if (!isContentSupported)
			pref_list = prefsManager.getDisplayedFieldsPref(list_id);
		else
			pref_list = prefsManager.getDisplayedContentFieldsPref(list_id,
					content_id);

		if (pref_list != null)
			for (int i = 0; i < pref_list.size(); i++) {
				String fieldName = pref_list.get(i);
				Field f = fields.get(fieldName);
				if (f != null) {
					fields.remove(fieldName);
					displayed_fields.offer(f);
				}
			}
	}

	/**
	 * Reads indices 1 to 3 until the second header, so at most three names are returned. Returns
	 * null while the adapter does not exist yet, for example while loading is still running.
	 */
	private LinkedList<String> getDisplayedFieldSet() {
		if (adapter != null) {
			LinkedList<String> list = new LinkedList<String>();
			
			for (int i = 1; i < 4; i++) {
				IBPAItem f = adapter.getItems().get(i);
				if (f != null) {
					if (f.isSection())
						return list;
					list.offer(((Field) f).getName());
				} else
					break;
			}
			return list;
		}

		return null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		LinkedList<String> list = getDisplayedFieldSet();
		// Nothing is saved or flagged if loading never finished.
		if (list != null) {
			if (isContentSupported)
				prefsManager.setDisplayedContentFieldsPref(list_id, content_id, list);
			else
				prefsManager.setDisplayedFieldsPref(list_id, list);

			mManager.setToRefresh(true);
			listPM.setListToExport(list_id, true);
		}

	}

	/*
	 * Loading content types fields
	 */
	private class loadContentTypeFields extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			loader_container.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(String... params) {

			// Tries fields stored for this list and content type first.
			fields = fieldsPM.getAllContentTypesFields2(params[0], params[1]);

			if (fields.size() == 0) {

				fields = SoapHelper.GetListContentType(
						SelectFields.this, (Site) mManager.getSelectedItem(),
						params[0], params[1]);

				// Each fetched field is tagged with its content type before being stored, so the
				// next lookup finds it.
				for (Field field : fields.values()) {
					field.setContentTypeId(params[1]);
					fieldsPM.insertOrUpdateField(field);
				}
			}
			fields.remove("FileRef");

			initPrefs();

			// Builds the item list on the worker thread. Only onPostExecute, on the UI thread,
			// touches the views.
			items = new ArrayList<IBPAItem>();
			items.add(new SectionItem("Displayed Fields"));
			items.addAll(displayed_fields);
			items.add(new SectionItem("Available Fields"));
			items.addAll(fields.values());

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			adapter = new SectionAdapter(SelectFields.this, R.layout.select_field_item,
					items);
			lv.setAdapter(adapter);

			loader_container.setVisibility(View.GONE);
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);

		// Marks the manager for refresh on every back navigation, not only after changes.
		mManager.setToRefresh(true);

		
	}
}

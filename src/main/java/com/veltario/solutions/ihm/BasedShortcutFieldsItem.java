/*
 * Shows the fields of one list, or of one of its content types, as a single-choice list in which
 * at most one field is marked as the shortcut field for the setting named by the title argument.
 * onActivityCreated starts a background task that reads the fields from the local store, falls
 * back to the server and stores what it gets, then resolves the current choice from prefs before
 * the adapter is built. Clicks toggle the choice in both the adapter and selectedShortcut. onPause
 * writes the choice back under a key made of the list id followed by the content type id.
 */
package com.veltario.solutions.ihm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veltario.solutions.com.SoapHelper;
import com.veltario.solutions.dao.ContentTypesProviderManager;
import com.veltario.solutions.dao.FieldsProviderManager;
import com.veltario.solutions.dao.ListItemsProviderManager;
import com.veltario.solutions.dao.ListsProviderManager;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.ListItem;
import com.veltario.solutions.entities.Site;
import com.veltario.solutions.ihm.adapters.BasedFieldAdapter;
import com.veltario.solutions.utils.BPAManager;
import com.veltario.solutions.utils.BPAPrefsManager;
import com.veltario.solutions.utils.ListItemUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the fields of one list, or of one content type of that list, and lets the user pick at
 * most one shortcut field. The choice is written to prefs on every pause once the fields are shown.
 */
public class BasedShortcutFieldsItem extends ListFragment {

	/**
	 * Bundle keys that onCreate reads back; the title is passed as a string resource id, not as
	 * text.
	 */
	public static final String ARGUMENT_TITLE = "ShortcutFields_title",
			ARGUMENT_CONTENTTYPE = "content_id",
			ARGUMENT_LIST = "list_id";
	
	private static final String TAG = BasedShortcutFieldsItem.class.getSimpleName();
	private BPAManager bpaManager;
	private FieldsProviderManager fieldsPM;
	private ListItemsProviderManager listItemsPM;
	private ContentTypesProviderManager contentPM;
	private ListsProviderManager listPM;
	private ListView lv;
	private BasedFieldAdapter adapter;
	/**
	 * selectedShortcut is set on the loading thread and by clicks, with "" meaning no shortcut; it
	 * can also be null when initPrefs finds nothing.
	 */
	private String title="",selectedShortcut="";
	private String content_id,list_id,defaultShortcut="";
	/**
	 * Filled by the loading task; click positions are used as indexes into it.
	 */
	private ArrayList<Field> items;
	private LinearLayout loader_container;
	/** The application's context, for the loading task, which may end after the fragment is detached. */
	private Context context;
	
	/**
	 * Create a new instance of BasedShortcutFieldsItem for the given
	 * title resource, content type and list.
	 */
	public static BasedShortcutFieldsItem newInstance(int title,String contentTypeId,String listId) {
		BasedShortcutFieldsItem f = new BasedShortcutFieldsItem();

		// Supply the inputs as arguments.
		Bundle args = new Bundle();
		args.putInt(ARGUMENT_TITLE, title);
		args.putString(ARGUMENT_CONTENTTYPE, contentTypeId);
		args.putString(ARGUMENT_LIST, listId);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bpaManager=BPAManager.getInstance();
		context = getActivity().getApplicationContext();
		fieldsPM=FieldsProviderManager.getInstance(getActivity());
		listItemsPM = ListItemsProviderManager.getInstance(getActivity());
		contentPM=new ContentTypesProviderManager(getActivity());
		listPM = new ListsProviderManager(getActivity());
		
		// The resolved title text also serves as the prefs key for this setting, and initPrefs
		// compares it to the compose email field string.
		title = getActivity().getResources().getString(getArguments().getInt(ARGUMENT_TITLE));
		content_id = getArguments().getString(ARGUMENT_CONTENTTYPE);
		list_id = getArguments().getString(ARGUMENT_LIST);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.items_settings,container, false);
		
		loader_container = (LinearLayout) view.findViewById(R.id.loader_container);
		TextView loadingTxt = (TextView) view.findViewById(R.id.loadingTxt);
		
		TextView header_text = (TextView) view.findViewById(R.id.title);
		header_text.setText(title);
		
		loadingTxt.setText(getResources().getString(R.string.loading_fields));
		
		ImageView back = (ImageView) view.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ShortcutFields)getActivity()).onBackPressed();
			}
		});
		
	    return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    
	    lv = getListView();
		lv.setSelector(R.drawable.list_selector);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setItemsCanFocus(false);
		//LOAD FIELDS
		new loadContentTypeFields().execute(list_id,content_id);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
		super.onListItemClick(l, v, position, id);
		String fieldName = items.get(position).getName();
		// Clicking the field that is already the shortcut clears it to ""; any other field
		// replaces it. E.g. with "Email" selected, a click on "Email" leaves none, and a click on
		// "Phone" selects "Phone".
		if(adapter.getShortcut_field()!=null && adapter.getShortcut_field().equals(fieldName)){
			adapter.setShortcut_field("");
			selectedShortcut = "";
		}
		else{
			adapter.setShortcut_field(fieldName);
			selectedShortcut=fieldName;
		}
		adapter.notifyDataSetChanged();
		
	}
	
	@Override
	public void onPause() {
		// The list is flagged for export on every pause, whether or not the fields have finished
		// loading.
		super.onPause();
		// Before the fields are loaded, selectedShortcut is not yet the stored one.
		if(adapter!=null)
			setShortcutFieldPrefs(title,list_id,content_id,selectedShortcut);
		
		//SET LIST TO EXPORT
		listPM.setListToExport(list_id, true);
	}
	
	/***
	 * check the Prefs first; if nothing is stored for the COMPOSE EMAIL FIELD,
	 * take the mail shortcut of the first matching list item
	 * @return the shortcut field, or null if none was found
	 */
	private String initPrefs(){
		// The prefs key is the list id with the content type id appended, e.g. "L1" and "C2" give
		// "L1C2", or just "L1" with no content type; setShortcutFieldPrefs builds the same key.
		String tmp_id = list_id;
		if(content_id!=null)
			tmp_id = tmp_id.concat(content_id);
		String pref_shortcutField = BPAPrefsManager.getInstance(context).getShortcutFieldPref(tmp_id, title);
		// Only the compose email setting has a fallback when nothing is stored: a mail shortcut
		// derived from list items.
		if(pref_shortcutField==null && title.equals(context.getString(R.string.compose_email_field))){
			//GET FIRST DEFAULT ITEM
			ArrayList<IBPAItem> list_items = listItemsPM.getAllListItems();
			// Items are visited in the store's order, and the first one that yields a non-null
			// mail shortcut wins; with a content type, only items whose ows_ContentType equals the
			// content type looked up for this key are used.
			for(IBPAItem item : list_items){
				ListItem listItem = (ListItem) item;
				String item_contentType_ID = listItem.getAttributes().get("ows_ContentType");
				if(content_id ==null){
					pref_shortcutField = ListItemUtils.initShortcutMail(context,tmp_id,listItem);
				}
				else{
					String str_contentType = contentPM.getContentTypeByID(tmp_id, content_id);
					if(item_contentType_ID!=null && str_contentType!=null && str_contentType.equals(item_contentType_ID))
						pref_shortcutField = ListItemUtils.initShortcutMail(context,tmp_id,listItem);
				}
				if(pref_shortcutField!=null)
					return pref_shortcutField;	
			}
		}
		// Null when nothing was stored and no fallback applied or matched.
		return pref_shortcutField;
	}
	
	/**
	 * LOAD CONTENT TYPE FIELDS
	 *
	 */
	private class loadContentTypeFields extends AsyncTask<String, Void, Void>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loader_container.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Void doInBackground(String... params) {
			
			// The local store comes first: all fields of the list, or only those of the content
			// type.
			if(content_id == null){
				items = new ArrayList<Field>(fieldsPM.getAllListFields(params[0]).values());
			}
			else{
				items = fieldsPM.getContentByFields(params[0], params[1]);
			}
			// An empty local result triggers a server fetch; each fetched field is tagged with
			// params[1], which is null for a whole list, then stored and added to items.
			if(items.size()==0){
				HashMap<String, Field> fields;
				if(content_id == null){
					fields = SoapHelper.GetList(context,(Site)bpaManager.getSelectedItem(),params[0],true);
				}
				else{
					fields = SoapHelper.GetListContentType(context, (Site)bpaManager.getSelectedItem(), params[0],params[1]);
				}
				for(Field f : fields.values()){
					f.setContentTypeId(params[1]);
					fieldsPM.insertOrUpdateField(f);
					items.add(f);
				}
			}
			// initPrefs may read every list item from the store, so it runs on this thread.
			selectedShortcut = initPrefs();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.i(TAG,">>> initPrefs... selectedShortcut "+selectedShortcut);
			// A fragment left before the fields were loaded is no longer shown.
			if(getActivity()==null)
				return;
			// selectedShortcut may be null here; onListItemClick null-checks the adapter's
			// shortcut field.
			adapter = new BasedFieldAdapter(getActivity(), items,selectedShortcut);
			lv.setAdapter(adapter);
			loader_container.setVisibility(View.GONE);
		}
		
	}
	
	private void setShortcutFieldPrefs(String shortcutField_title,String list_id,String content_id,String shortcutField){
		String tmp_id = list_id;
		if(content_id!=null)
			tmp_id = tmp_id.concat(content_id);
		BPAPrefsManager.getInstance(getActivity()).setShortcutFieldPref(tmp_id, shortcutField_title, shortcutField);
	}
	
}

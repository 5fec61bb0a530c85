/*
 * Lets the user choose a saved configuration for the site URL given to newInstance, preview it,
 * and import it into local storage. onViewCreated builds the managers and calls getConfig, whose
 * JSON response is parsed by parseConfigs or parseConfig into the shared configs list that
 * displayList binds to the ListView. A row click stores selectedPosition and shows the read-only
 * preview. The import button then calls confirmImport, then downloadConfig, then applyConfig,
 * which parses the downloaded property list on a worker thread. It writes content types and fields
 * through the provider managers and display settings through BPAPrefsManager.
 */
package com.veltario.solutions.ihm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltario.solutions.com.BPARestClient;
import com.veltario.solutions.dao.ContentTypesProviderManager;
import com.veltario.solutions.dao.FieldsProviderManager;
import com.veltario.solutions.dao.ListsProviderManager;
import com.veltario.solutions.entities.BPAConfig;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.ListContentType;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;
import com.veltario.solutions.ihm.adapters.BPAListConfigAdapter;
import com.veltario.solutions.utils.BPAFonts;
import com.veltario.solutions.utils.BPAManager;
import com.veltario.solutions.utils.BPAPrefsManager;
import com.veltario.solutions.utils.ViewHelper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class ImportConfigFragment extends Fragment {
	private static final String	TAG						= ImportConfigFragment.class.getSimpleName();
	private BPAManager			mManager;
	private BPAPrefsManager		prefsManager;
	private ListsProviderManager listPM;
	private TextView			start_export;
	private EditText			edt_name;
	private EditText			edt_desc;
	private TextView			txv_date;
	private TextView			txv_site_url;
	/**
	 * Rebuilt by displayList each time the config list is shown; it wraps the same configs list.
	 */
	private BPAListConfigAdapter	adapter;
	private View				layout_preview;
	private ListView			listView;
	/**
	 * Holds the confirmation dialog built by confirmImport so its message view can be centred
	 * after show().
	 */
	private Dialog				mDialog;
	/**
	 * Shared progress dialog: getConfig stores its request dialog here, and later applyConfig
	 * replaces it with the import dialog that onPostExecute dismisses.
	 */
	private ProgressDialog		loading;
	/**
	 * Filled by the getConfig callback with addAll; the adapter, the preview and the import button
	 * all index into this list by selectedPosition.
	 */
	private ArrayList<BPAConfig>	configs	= new ArrayList<BPAConfig>();
	private String				siteUrl;
	/**
	 * Index into configs of the last clicked row; read by displaySelectedConfig and by the import
	 * button. It stays 0 until a row is clicked.
	 */
	private int					selectedPosition;
	/**
	 * True while the preview panel replaces the list; the back button uses it to return to the
	 * list instead of leaving the screen.
	 */
	private boolean				isPreview = false;
	private FieldsProviderManager fieldPM;
	private ContentTypesProviderManager contentTypePM;
	
	/**
	 * JSON keys of each configuration object, read by parseConfig.
	 */
	private static final String	URL			= "URL";
	private static final String	PATH		= "Path";
	private static final String	CONFIG_DATE	= "ConfigDate";
	private static final String	CONFIG_NAME	= "ConfigName";
	private static final String	USERNAME	= "UserName";
	private static final String	DESCRIPTION	= "Description";

	/**
	 * Stores the site URL in the arguments bundle under "siteUrl", the same key onViewCreated
	 * reads back, so the value survives fragment recreation by the framework.
	 */
	public static ImportConfigFragment newInstance(String siteUrl) {
		ImportConfigFragment fragment = new ImportConfigFragment();

		Bundle argument = new Bundle();
		argument.putString("siteUrl", siteUrl);

		fragment.setArguments(argument);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching because the fragment manager adds the returned view to the
		// container.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.import_config, container, false);

		TextView header_text = (TextView) root.findViewById(R.id.title);
		header_text.setText(R.string.import_config);

		listView = (ListView) root.findViewById(android.R.id.list);

		layout_preview = root.findViewById(R.id.layout_preview);
		txv_site_url =  (TextView) root.findViewById(R.id.txv_site_url);
		txv_date =  (TextView) root.findViewById(R.id.txv_date);
		
		edt_name =  (EditText) root.findViewById(R.id.edt_name);
		edt_desc =  (EditText) root.findViewById(R.id.edt_desc);
		start_export = (TextView) root.findViewById(R.id.start_export);

		// Name and description are shown for reading only in the preview; the user can't edit them
		// before import.
		edt_name.setEnabled(false);
		edt_desc.setEnabled(false);
		
		header_text.setTypeface(BPAFonts.getFont_segoe());
		start_export.setTypeface(BPAFonts.getFont_segoe());

		// Apply custom typeface
		header_text.setTypeface(BPAFonts.getFont_segoe());
		start_export.setTypeface(BPAFonts.getFont_segoe());

		// Back Button Listener
		ImageView back = (ImageView) root.findViewById(R.id.back);
		// In preview mode back returns to the list; otherwise it forwards to the activity's back
		// handling.
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isPreview) {
					displayListConfig();
				} else {
					getActivity().onBackPressed();
				}
			}
		});

		// The position is stored first because displaySelectedConfig reads the config through
		// selectedPosition.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedPosition = position;
				displaySelectedConfig();
			}
		});

		start_export.setText(R.string.import_config);
		start_export.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Imports the configuration at selectedPosition by passing its Path value to the
				// confirmation dialog.
				confirmImport(configs.get(selectedPosition).getPath());
			}
		});

		return root;
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The managers and siteUrl are set here, before getConfig, which needs prefsManager for
		// the user name and online check and siteUrl for the query.
		mManager = BPAManager.getInstance();
		prefsManager = BPAPrefsManager.getInstance(getActivity());
		listPM = new ListsProviderManager(getActivity());
		fieldPM = new FieldsProviderManager(getActivity());
		contentTypePM = new ContentTypesProviderManager(getActivity());

		siteUrl = getArguments().getString("siteUrl");

		getConfig();
	}

	/**
	 * Swaps the list for the preview panel and fills it from configs at selectedPosition: URL,
	 * date, name and description.
	 */
	private void displaySelectedConfig() {
		isPreview = true;
		
		listView.setVisibility(View.GONE);
		layout_preview.setVisibility(View.VISIBLE);
		BPAConfig config = configs.get(selectedPosition);
		
		txv_site_url.setText(config.getUrl());
		txv_date.setText(config.getDate());
		edt_name.setText(config.getName());
		edt_desc.setText(config.getDescription());
	}

	/**
	 * Returns from preview to the list; the preview fields keep their text until the next
	 * selection overwrites them.
	 */
	private void displayListConfig() {
		isPreview = false;
		listView.setVisibility(View.VISIBLE);
		layout_preview.setVisibility(View.GONE);
	}

	/**
	 * Requests the configurations saved for siteUrl and the logged-in user, then shows them; does
	 * nothing but show a message when the app is offline.
	 */
	private void getConfig() {

		String mail = prefsManager.getUsername();

		// Values are placed as-is by String.format; for site S and mail M the query is
		// "?mode=json&action=GetConfig&ConfigSiteUrl=S&Mail=M".
		String params = "?mode=json&action=GetConfig&ConfigSiteUrl=%s&Mail=%s";
		params = String.format(params, siteUrl, mail);

		if (prefsManager.isOnline()) {

			// The dialog is created before the request, shown in onStart and dismissed in
			// onFinish, so it covers the whole request.
			loading = new ProgressDialog(getActivity());
			loading.setMessage(getString(R.string.import_in_progress));
			loading.setCancelable(false);

			BPARestClient.get(params, new JsonHttpResponseHandler() {
				@Override
				public void onStart() {
					super.onStart();
					loading.show();
				}

				@Override
				public void onFinish() {
					super.onFinish();
					loading.dismiss();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					// response.result may be a JSON array of configurations or one object. The
					// array form is tried first, and a JSONException falls back to reading it as
					// an object. Either way results are appended to configs, and displayList runs
					// even when both parses fail, showing whatever configs holds.
					JSONObject jObj = null;
					JSONArray result;
					try {
						jObj = response.getJSONObject("response");
						result = jObj.getJSONArray("result");
						configs.addAll(parseConfigs(result));
					} catch (JSONException e) {
						Log.e(TAG, "Error getConfig as JSONArray : " + e.getMessage());

						JSONObject resultObject;
						try {
							resultObject = response.getJSONObject("response").getJSONObject("result");
							configs.addAll(parseConfig(resultObject));
						} catch (JSONException e1) {
							Log.e(TAG, "Error getConfig as JSONObject : " + e1.getMessage());
						}
					} catch (Exception e) {
						Log.e(TAG, "Error getConfig : " + e.getMessage());
					}

					displayList();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
					// Shows the server's response text as the error; only a null body gets the
					// fixed fallback message.
					String errorMessage = responseBody;
					if (errorMessage == null)
						errorMessage = "Faild getting Config ! Try again later ";
					ViewHelper.displayMsgInDialog(errorMessage, getActivity());
				}
			});
		} else {
			ViewHelper.displayMsgInDialog(getString(R.string.activate_online), getActivity());
		}
	}

	/**
	 * Returns a list of zero or one config. Any missing key or wrong value type raises
	 * JSONException, and the whole object is dropped, leaving the list empty. Default counts as
	 * true only when its int value is 1; for example 0 or 2 give false.
	 */
	private ArrayList<BPAConfig> parseConfig(JSONObject result) {
		ArrayList<BPAConfig> configs = new ArrayList<BPAConfig>();
		try {
			BPAConfig c = new BPAConfig();

			c.setDate(result.getString(CONFIG_DATE));
			c.setName(result.getString(CONFIG_NAME));
			c.setDefault(result.getInt(DEFAULT) == 1 ? true : false);
			c.setDescription(result.getString(DESCRIPTION));
			c.setPath(result.getString(PATH));
			c.setUrl(result.getString(URL));
			c.setUserName(result.getString(USERNAME));

			configs.add(c);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return configs;
	}

	/**
	 * Parses each array element with parseConfig and joins the results; an element that is not a
	 * JSON object, or that parseConfig rejects, is left out, so three elements with one bad one
	 * yield two configs.
	 */
	private ArrayList<BPAConfig> parseConfigs(JSONArray result) {
		ArrayList<BPAConfig> configs = new ArrayList<BPAConfig>();

		for (int i = 0; i < result.length(); i++) {
			try {
				configs.addAll(parseConfig(result.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return configs;
	}

	/**
	 * Keys of the list dictionaries in the imported property list, read by applyConfig.
	 */
	private static final String	ID						= "ID";
	private static final String	NAME					= "Name";
	private static final String	DEFAULT					= "Default";
	private static final String	EMAIL_KEY				= "EmailKey";
	private static final String	PHONE_KEY				= "PhoneKey";
	private static final String	ORDER_CHILDS			= "ORDERCHILDS";
	private static final String	OPTIONS_LIST			= "OptionsList";
	private static final String	LIST_ID					= "ListID";
	private static final String	PICTURE_KEY				= "PictureKey";
	private static final String	SEARCH_KEYS				= "SearchKeys";
	private static final String	SHORT_CUT				= "ShortCut";
	private static final String	CONTENT_TYPES			= "ContentTypes";
	private static final String	CONTENT_TYPE			= "ContentType";
	private static final String	CONTENT_TYPE_IS_ACTIVE	= "ContentTypeIsActive";
	private static final String	LOOKUP_SELECTED			= "LookupSelected";
	private static final String	FIELDS					= "Fields";
	private static final String	SELECTED_FIELDS			= "SelectedFields";
	private static final String	KEY_NAME_FIELD			= "KeyNameField";
	private static final String	FIELDS_STRING			= "FieldsString";

	public void displayList() {
		adapter = new BPAListConfigAdapter(getActivity(), configs);
		listView.setAdapter(adapter);
	}

	/**
	 * Downloads the config file at the given path and passes the raw bytes to applyConfig.
	 */
	private void downloadConfig(String filePath) {
		// Fetches the file at the selected Path as raw bytes with its own local progress dialog,
		// then hands the bytes to applyConfig; offline it only shows a message.
		if (prefsManager.isOnline()) {

			final ProgressDialog loading = new ProgressDialog(getActivity());
			loading.setMessage(getString(R.string.import_in_progress));
			loading.setCancelable(false);

			BPARestClient.getFromUrl(filePath, new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
					super.onStart();
					loading.show();
				}

				@Override
				public void onFinish() {
					super.onFinish();
					loading.dismiss();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					// Dismissed here before applyConfig shows its own dialog in the loading field.
					// This one is local, so onFinish dismisses it and not the import's dialog.
					loading.dismiss();
					applyConfig(responseBody);
				}
			});
		} else {
			ViewHelper.displayMsgInDialog(getString(R.string.activate_online), getActivity());
		}
	}

	/**
	 * Optional keys of each field dictionary; a key that is absent leaves that Field property
	 * unset.
	 */
	private static final String	keyIndexed		= "keyIndexed";
	private static final String	keyRequired		= "keyRequired";
	private static final String	keySealed		= "keySealed";
	private static final String	keySourceID		= "keySourceID";
	private static final String	keyStaticName	= "keyStaticName";
	private static final String	keyHidden		= "keyHidden";
	private static final String	keyColName		= "keyColName";
	private static final String	keyType			= "keyType";
	private static final String	keyDisplayName	= "keyDisplayName";
	private static final String	keyID			= "keyID";
	private static final String	keyName			= "keyName";
	private static final String	keyFromBaseType	= "keyFromBaseType";
	private static final String	keyDescription	= "keyDescription";
	private static final String	CanToggleHidden	= "CanToggleHidden";

	/**
	 * Parses the downloaded property list off the UI thread. onPreExecute and onPostExecute run on
	 * the UI thread and own the progress dialog, while doInBackground does all parsing and storage
	 * writes. The result is true only when every list dictionary is processed; it is false when a
	 * list lacks ListID or the parser throws a checked exception.
	 */
	private void applyConfig(final byte[] bytes) {
		new AsyncTask<byte[], Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				// Kept in loading. The download dialog is already dismissed by then.
				loading = new ProgressDialog(getActivity());
				loading.setMessage(getString(R.string.import_in_progress));
				loading.setCancelable(false);
				loading.show();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				loading.dismiss();

				// On success the message dialog is the one that also navigates back; on failure
				// the user stays on this screen.
				if (result) {
					ViewHelper.displayMsgInDialogWithBack(getString(R.string.config_imported), getActivity());
				} else {
					ViewHelper.displayMsgInDialog(getString(R.string.config_not_imported), getActivity());
				}
			}

			@Override
			protected Boolean doInBackground(byte[]... params) {

				try {
					// The root dictionary maps each list URL to that list's settings dictionary;
					// every entry is imported in turn with the same steps.
					NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(params[0]);

					for (String listUrl : rootDict.getHashMap().keySet()) {
						// Strips this fragment's siteUrl from the key; the result is used only for
						// the log line.
						String siteUrl = listUrl.replace(ImportConfigFragment.this.siteUrl, "");
						Log.e(TAG, ">>>>>>>>>>>>>> IMPORING... " + siteUrl);

						ArrayList<ListContentType> contentTypes = new ArrayList<ListContentType>();
						String list_id;

						// get list dict
						NSDictionary listDict = (NSDictionary) rootDict.getHashMap().get(listUrl);
						// A list without ListID ends the whole import with false. Lists handled
						// earlier in the loop keep the rows and preferences already written.
						if (listDict.containsKey(LIST_ID)) {
							list_id = ((NSString) listDict.objectForKey(LIST_ID)).toString();
							Log.i(TAG, ">>> ListID  " + list_id);
						} else {
							return false;
						}

						// Content Type
						boolean isContentSupported = ((NSNumber) listDict.objectForKey(CONTENT_TYPE_IS_ACTIVE))
								.boolValue();
						Log.i(TAG, ">>> ContentTypeIsActive  " + isContentSupported);

						NSObject[] contentArray = ((NSArray) listDict.objectForKey(CONTENT_TYPES)).getArray();
						if (isContentSupported) {
							// Each entry holds a ContentType dictionary with ID and Name plus its
							// own Fields array; the content type is stored before its fields so
							// they can refer to its ID.
							for (NSObject cObj : contentArray) {
								NSDictionary cDict = (NSDictionary) cObj;
								NSDictionary contentDict = (NSDictionary) cDict.objectForKey(CONTENT_TYPE);

								ListContentType content = new ListContentType();
								content.setID(contentDict.objectForKey(ID).toString());
								content.setTitle(contentDict.objectForKey(NAME).toString());
								content.setListId(list_id);
								contentTypes.add(content);

								contentTypePM.insertOrUpdateContentType(content);

								// Fields
								NSObject[] fieldsArray = ((NSArray) cDict.objectForKey(FIELDS)).getArray();
								for (NSObject fObj : fieldsArray) {
									NSDictionary f = (NSDictionary) fObj;
									Field field = new Field();

									// Every field key is checked before it is read, so partial
									// field dictionaries still import, with missing properties
									// left unset.
									if (f.containsKey(CanToggleHidden)) {
										field.setCanToggleHidden(f.objectForKey(CanToggleHidden).toString());
									}

									if (f.containsKey(keyColName)) {
										field.setColName(f.objectForKey(keyColName).toString());
									}

									if (f.containsKey(keyDescription)) {
										field.setDescription(f.objectForKey(keyDescription).toString());
									}

									if (f.containsKey(keyDisplayName)) {
										field.setDisplayName(f.objectForKey(keyDisplayName).toString());
									}

									if (f.containsKey(keyFromBaseType)) {
										field.setFromBaseType(f.objectForKey(keyFromBaseType).toString());
									}

									if (f.containsKey(keyHidden)) {
										field.setHidden(f.objectForKey(keyHidden).toString());
									}

									if (f.containsKey(keyID)) {
										field.setID(f.objectForKey(keyID).toString());
									}

									if (f.containsKey(keyIndexed)) {
										field.setIndexed(f.objectForKey(keyIndexed).toString());
									}

									if (f.containsKey(keyName)) {
										field.setName(f.objectForKey(keyName).toString());
									}

									if (f.containsKey(keyRequired)) {
										field.setRequired(f.objectForKey(keyRequired).toString());
									}

									if (f.containsKey(keySealed)) {
										field.setSealed(f.objectForKey(keySealed).toString());
									}

									if (f.containsKey(keySourceID)) {
										field.setSourceID(f.objectForKey(keySourceID).toString());
									}

									if (f.containsKey(keyStaticName)) {
										field.setStaticName(f.objectForKey(keyStaticName).toString());
									}

									if (f.containsKey(keyType)) {
										field.setType(f.objectForKey(keyType).toString());
									}
									// Links the field to both its content type and its list before
									// insertOrUpdateField stores it.
									field.setContentTypeId(content.getID());
									field.setParentList(list_id);
									fieldPM.insertOrUpdateField(field);
								}
							}
						} else {
							// Without content types only the first ContentTypes entry is read, and
							// its fields are linked to the list alone, with no content type ID.
							NSDictionary fDict = (NSDictionary) contentArray[0];

							// Fields
							NSObject[] fieldsArray = ((NSArray) fDict.objectForKey(FIELDS)).getArray();
							for (NSObject fObj : fieldsArray) {
								NSDictionary f = (NSDictionary) fObj;
								Field field = new Field();

								if (f.containsKey(CanToggleHidden)) {
									field.setCanToggleHidden(f.objectForKey(CanToggleHidden).toString());
								}

								if (f.containsKey(keyColName)) {
									field.setColName(f.objectForKey(keyColName).toString());
								}

								if (f.containsKey(keyDescription)) {
									field.setDescription(f.objectForKey(keyDescription).toString());
								}

								if (f.containsKey(keyDisplayName)) {
									field.setDisplayName(f.objectForKey(keyDisplayName).toString());
								}

								if (f.containsKey(keyFromBaseType)) {
									field.setFromBaseType(f.objectForKey(keyFromBaseType).toString());
								}

								if (f.containsKey(keyHidden)) {
									field.setHidden(f.objectForKey(keyHidden).toString());
								}

								if (f.containsKey(keyID)) {
									field.setID(f.objectForKey(keyID).toString());
								}

								if (f.containsKey(keyIndexed)) {
									field.setIndexed(f.objectForKey(keyIndexed).toString());
								}

								if (f.containsKey(keyName)) {
									field.setName(f.objectForKey(keyName).toString());
								}

								if (f.containsKey(keyRequired)) {
									field.setRequired(f.objectForKey(keyRequired).toString());
								}

								if (f.containsKey(keySealed)) {
									field.setSealed(f.objectForKey(keySealed).toString());
								}

								if (f.containsKey(keySourceID)) {
									field.setSourceID(f.objectForKey(keySourceID).toString());
								}

								if (f.containsKey(keyStaticName)) {
									field.setStaticName(f.objectForKey(keyStaticName).toString());
								}

								if (f.containsKey(keyType)) {
									field.setType(f.objectForKey(keyType).toString());
								}

								field.setParentList(list_id);
								fieldPM.insertOrUpdateField(field);
							}
						}

						// LookupSelected lists display names to check. Every lookup and user field
						// stored for this list is set checked if its display name is in that array
						// and unchecked otherwise. For example, with ["Owner"] and fields Owner
						// and Manager, Owner becomes true and Manager false. This runs after the
						// field inserts, so the query sees the fields just imported.
						NSObject lookup_obj = listDict.objectForKey(LOOKUP_SELECTED);
						if (lookup_obj != null) {
							NSObject[] lookup_selected_array = ((NSArray) lookup_obj).getArray();

							ArrayList<String> lookup_displayNames = new ArrayList<String>();

							for (NSObject nsObject : lookup_selected_array) {
								lookup_displayNames.add(nsObject.toString());
							}

							ArrayList<Field> lookupUserFields = new ArrayList<Field>();
							lookupUserFields.addAll(fieldPM.getLookupFields(list_id));
							lookupUserFields.addAll(fieldPM.getUserFields(list_id));

							boolean checkedState;

							for (Field lookupUserField : lookupUserFields) {
								checkedState = lookup_displayNames.contains(lookupUserField.getDisplayName());
								fieldPM.setFieldCheckedState(list_id, lookupUserField.getID(), checkedState);
							}
						}

						// The child list order from OptionsList is kept in a LinkedList and stored
						// per list ID in preferences.
						NSDictionary childsDict = (NSDictionary) listDict.objectForKey(ORDER_CHILDS);
						if (childsDict != null) {
							NSObject child_obj = childsDict.objectForKey(OPTIONS_LIST);

							NSObject[] childs_array = ((NSArray) child_obj).getArray();

							LinkedList<String> linked_childs = new LinkedList<String>();

							for (NSObject cObj : childs_array) {
								linked_childs.add(cObj.toString());
							}

							prefsManager.setDisplayedChildListsPref(list_id, linked_childs);
						}

						NSObject shortcut_obj;

						// Each search entry contributes its Name. The names are stored as a
						// HashSet, so duplicates collapse and their order is not kept.
						NSObject search_obj = listDict.objectForKey(SEARCH_KEYS);
						if (search_obj != null) {
							NSObject[] search_array = ((NSArray) search_obj).getArray();
							ArrayList<String> search_names = new ArrayList<String>();

							for (NSObject nsObject : search_array) {
								NSDictionary sDict = (NSDictionary) nsObject;

								String field_name = sDict.objectForKey(NAME).toString();
								search_names.add(field_name);
							}

							prefsManager.setSearchSettingsPref(list_id, new HashSet<String>(search_names));
						}

						// A missing SelectedFields section becomes an empty dictionary, so the
						// lookups below return null and no displayed-field preference is written.
						NSDictionary selected_fields_root = listDict.containsKey(SELECTED_FIELDS)
								? (NSDictionary) listDict.objectForKey(SELECTED_FIELDS) : new NSDictionary();

						// With content types the selected fields are found under each content
						// type's title and stored per list and content type ID; otherwise they
						// come from OptionsList and are stored per list.
						if (isContentSupported) {
							for (ListContentType contentType : contentTypes) {
								NSObject selected_obj = selected_fields_root.objectForKey(contentType.getTitle());
								if (selected_obj != null) {
									NSObject[] selected_array = ((NSArray) selected_obj).getArray();

									LinkedList<String> selected_fields = new LinkedList<String>();
									for (NSObject sObj : selected_array) {
										NSDictionary sDict = (NSDictionary) sObj;
										String field_name = sDict.objectForKey(KEY_NAME_FIELD).toString();
										selected_fields.add(field_name);
										Log.i(TAG, ">>> SelectedFields ... " + contentType.getTitle() + " ... " + field_name);
									}

									prefsManager.setDisplayedContentFieldsPref(list_id, contentType.getID(), selected_fields);
								}
							}
						} else {
							NSObject selected_obj = selected_fields_root.objectForKey(OPTIONS_LIST);
							if (selected_obj != null) {
								NSObject[] selected_array = ((NSArray) selected_obj).getArray();

								LinkedList<String> selected_fields = new LinkedList<String>();
								for (NSObject sObj : selected_array) {
									NSDictionary sDict = (NSDictionary) sObj;
									String field_name = sDict.objectForKey(KEY_NAME_FIELD).toString();
									selected_fields.add(field_name);
									Log.i(TAG, ">>> SelectedFields ... " + field_name);
								}

								prefsManager.setDisplayedFieldsPref(list_id, selected_fields);
							}
						}

						// Shortcuts follow the same keying as selected fields; each entry must
						// parse as an int and is mapped to a label by convertToShortcutString.
						// Non-numeric entries are skipped, so ["1","x","3"] stores the labels for
						// 1 and 3 in that order.
						NSDictionary shortCutIcons = listDict.containsKey(SHORT_CUT)
								? (NSDictionary) listDict.objectForKey(SHORT_CUT) : new NSDictionary();
						if (isContentSupported) {
							for (ListContentType contentType : contentTypes) {
								shortcut_obj = shortCutIcons.objectForKey(contentType.getTitle());
								if (shortcut_obj != null) {
									NSObject[] shortcut_array = ((NSArray) shortcut_obj).getArray();

									// shortcut ids are stored as numeric strings
									LinkedList<String> shortcut_fields = new LinkedList<String>();
									for (NSObject obj : shortcut_array) {
										try {
											int shortcutID = Integer.parseInt(obj.toString());
											String shortcut_name = convertToShortcutString(shortcutID);
											shortcut_fields.add(shortcut_name);
											Log.i(TAG, ">>> ShortCut ... " + contentType.getTitle() + " ... " + shortcut_name);
										} catch (NumberFormatException e) {
											e.printStackTrace();
										}
									}

									prefsManager.setContentShortcutIconPref(list_id, contentType.getID(), shortcut_fields);
								}
							}
						} else {
							shortcut_obj = shortCutIcons.objectForKey(OPTIONS_LIST);
							if (shortcut_obj != null) {
								NSObject[] shortcut_array = ((NSArray) shortcut_obj).getArray();

								LinkedList<String> shortcut_fields = new LinkedList<String>();
								for (NSObject obj : shortcut_array) {
									try {
										int shortcutID = Integer.parseInt(obj.toString());
										String shortcut_name = convertToShortcutString(shortcutID);
										shortcut_fields.add(shortcut_name);
										Log.i(TAG, ">>> ShortCut ... " + shortcut_name);
									} catch (NumberFormatException e) {
										e.printStackTrace();
									}
								}

								prefsManager.setShortcutIconPref(list_id, shortcut_fields);
							}
						}

						// With content types the preference key is the list ID followed by the
						// content type ID; list "L1" and content type "C2" give "L1C2". Only
						// titles present in the dictionary are written.
						if (isContentSupported) {
							NSDictionary emailDict = (NSDictionary) listDict.objectForKey(EMAIL_KEY);

							if (emailDict != null) {
								String emailPref;

								for (IBPAItem content : contentTypes) {
									if (emailDict.containsKey(content.getTitle())) {
										emailPref = emailDict.objectForKey(content.getTitle()).toString();
										prefsManager.setShortcutFieldPref(list_id.concat(content.getID()), getActivity().getString(
												R.string.compose_email_field),
												emailPref);
									}
								}
							}
						} else {
							// Without content types the email field comes from the OptionsList
							// entry and is stored under the list ID alone.
							NSDictionary emailDict = (NSDictionary) listDict.objectForKey(EMAIL_KEY);

							if (emailDict != null) {
								String emailPref = emailDict.objectForKey(OPTIONS_LIST).toString();
								prefsManager.setShortcutFieldPref(list_id, getActivity().getString(R.string.compose_email_field),
										emailPref);
							}
						}

						// Same keying as the email setting, stored under the start-call field
						// label.
						if (isContentSupported) {
							NSDictionary phoneDict = (NSDictionary) listDict.objectForKey(PHONE_KEY);

							if (phoneDict != null) {
								String phonePref;

								for (IBPAItem content : contentTypes) {
									if (phoneDict.containsKey(content.getTitle())) {
										phonePref = phoneDict.objectForKey(content.getTitle()).toString();
										prefsManager.setShortcutFieldPref(list_id.concat(content.getID()), getActivity().getString(
												R.string.start_call_field),
												phonePref);
									}
								}
							}
						} else {
							NSDictionary phoneDict = (NSDictionary) listDict.objectForKey(PHONE_KEY);

							if (phoneDict != null) {
								String phonePref = phoneDict.objectForKey(OPTIONS_LIST).toString();
								prefsManager.setShortcutFieldPref(list_id, getActivity().getString(R.string.start_call_field),
										phonePref);
							}

						}

						// Same keying as the email setting, stored under the display-picture field
						// label.
						if (isContentSupported) {
							NSDictionary picDict = (NSDictionary) listDict.objectForKey(PICTURE_KEY);

							if (picDict != null) {
								String picPref;

								for (IBPAItem content : contentTypes) {
									if (picDict.containsKey(content.getTitle())) {
										picPref = picDict.objectForKey(content.getTitle()).toString();
										prefsManager.setShortcutFieldPref(list_id.concat(content.getID()), getActivity().getString(
												R.string.display_pictur_field),
												picPref);
									}
								}
							}
						} else {
							NSDictionary picDict = (NSDictionary) listDict.objectForKey(PICTURE_KEY);

							if (picDict != null) {
								String picPref = picDict.objectForKey(OPTIONS_LIST).toString();
								prefsManager.setShortcutFieldPref(list_id, getActivity().getString(R.string.display_pictur_field),
										picPref);
							}
						}
					}
					// Reached only after every list in the root dictionary has been processed
					// without returning early.
					return true;
				} catch (IOException e) {
					e.printStackTrace();
				} catch (PropertyListFormatException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				}
				return false;
			}

		}.execute(bytes);
	}

	/**
	 * Non-cancelable yes/no dialog. "Yes" closes it and starts downloadConfig with the given path,
	 * and "No" only closes it.
	 */
	private void confirmImport(final String filePath) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(R.string.confirm_import);
		builder.setCancelable(false);

		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				downloadConfig(filePath);
			}
		});

		this.mDialog = builder.create();
		this.mDialog.show();

		// Center Alert Message
		TextView textView = (TextView) this.mDialog.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	/**
	 * Maps a stored shortcut number to its localized label. The numbers 0 to 6 each have a label,
	 * and any other value, for example 9 or -1, falls to the default and gives the same label as
	 * 0.
	 */
	private String convertToShortcutString(int id) {
		String name;

		switch (id) {
		case 0:
			name = getString(R.string.start_call);
			break;

		case 1:
			name = getString(R.string.compose_email);
			break;

		case 2:
			name = getString(R.string.add_to_calendar);
			break;

		case 3:
			name = getString(R.string.open_map);
			break;

		case 4:
			name = getString(R.string.add_to_contacts);
			break;

		case 5:
			name = getString(R.string.display_picture);
			break;

		case 6:
			name = getString(R.string.open_link);
			break;

		default:
			name = getString(R.string.start_call);
			break;
		}

		return name;
	}
}

/*
 * Builds a plist file describing how the lists of one site are set up on this device, then uploads
 * it with a name, description and user details to a REST service. newInstance stores the site URL
 * in the arguments. onViewCreated creates the providers and looks up the site. The export button
 * calls exportConfig, which checks the inputs, writes the file through writeConfigToPlist and
 * formats the query string. If the device is online, it posts both from an AsyncTask. The file and
 * parameters fields carry the result of the UI-thread work into that task, and focus tracking lets
 * onPause hide the keyboard.
 */
package com.veltario.solutions.ihm;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltario.solutions.com.BPARestClient;
import com.veltario.solutions.dao.ContentTypesProviderManager;
import com.veltario.solutions.dao.FieldsProviderManager;
import com.veltario.solutions.dao.ListsProviderManager;
import com.veltario.solutions.dao.SiteProviderManager;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.ListObject;
import com.veltario.solutions.entities.Site;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.veltario.solutions.utils.BPAFonts;
import com.veltario.solutions.utils.BPAManager;
import com.veltario.solutions.utils.BPAPrefsManager;
import com.veltario.solutions.utils.Utils;
import com.veltario.solutions.utils.ViewHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ExportConfigFragment extends Fragment implements View.OnFocusChangeListener {

	private static final String TAG = ExportConfigFragment.class.getSimpleName();
	private ProgressDialog loading;
	private BPAManager mManager;
	private BPAPrefsManager prefsManager;
	/**
	 * Holds the edit text that currently has focus, or null when neither has it; onPause hides the
	 * keyboard only when this is set.
	 */
	private View focusedView;
	private TextView txv_site_url, txv_date, start_export;
	private EditText edt_name, edt_desc;

	private ContentTypesProviderManager contentTypePM;
	private SiteProviderManager sitePM;
	private ListsProviderManager listPM;
	private FieldsProviderManager fieldPM;
	private Site selectedSite;
	/**
	 * Set by exportConfig before the task starts and read in doInBackground; null when writing the
	 * plist failed, in which case nothing is posted.
	 */
	File file;
	/**
	 * Fully formatted query string, built on the UI thread and read by the background post.
	 */
	String parameters;
	/**
	 * Read from the arguments in onViewCreated; writeConfigToPlist uses it to pick the lists to
	 * export and to prefix each list's key in the root dictionary.
	 */
	private String siteUrl;
	/**
	 * Format with one placeholder; for a field named Title, formatFieldsString produces <FieldRef
	 * Name='Title'/> followed by a newline.
	 */
	String ligne = "<FieldRef Name='%s'/>\n";

	/*
	 * List G Parent keys
	 */
	private static final String ID = "ID";
	/**
	 * Keys of the per-list dictionary written into the plist; the reader of the file must use the
	 * same strings.
	 */
	private static final String NAME = "Name";
	private static final String NAME_FIELD = "NameField";
	private static final String CONTENT_TYPE = "ContentType";
	private static final String CONTENT_TYPES = "ContentTypes";
	private static final String FIELDS = "Fields";
	private static final String FIELDS_STRING = "FieldsString";
	private static final String LIST_ID = "ListID";
	private static final String ORDER_CHILDS = "ORDERCHILDS";
	private static final String KEY_NAME_FIELD = "KeyNameField";
	private static final String SELECTED_FIELDS = "SelectedFields";
	private static final String SHORT_CUT = "ShortCut";
	private static final String EMAIL_KEY = "EmailKey";
	private static final String PHONE_KEY = "PhoneKey";
	private static final String PICTURE_KEY = "PictureKey";
	private static final String SEARCH_KEYS = "SearchKeys";
	private static final String OPTIONS_LIST = "OptionsList";
	private static final String LOOKUP_SELECTED = "LookupSelected";
	private static final String CONTENT_TYPE_IS_ACTIVE = "ContentTypeIsActive";
	private static final String CanToggleHidden = "CanToggleHidden";

	/*
	 * list F keys
	 */
	private static final String keyColName = "keyColName";
	/**
	 * Keys of each field dictionary inside a content type's Fields array.
	 */
	private static final String keyDescription = "keyDescription";
	private static final String keyDisplayName = "keyDisplayName";
	private static final String keyFromBaseType = "keyFromBaseType";
	private static final String keyHidden = "keyHidden";
	private static final String keyID = "keyID";
	private static final String keyIndexed = "keyIndexed";
	private static final String keyName = "keyName";
	private static final String keyRequired = "keyRequired";
	private static final String keySealed = "keySealed";
	private static final String keySourceID = "keySourceID";
	private static final String keyStaticName = "keyStaticName";
	private static final String keyType = "keyType";

	/**
	 * Passes the site URL through the arguments bundle under "siteUrl", the same key onViewCreated
	 * reads back, so the value survives the fragment being recreated.
	 */
	public static ExportConfigFragment newInstance(String siteUrl) {
		ExportConfigFragment exportConfigFragment = new ExportConfigFragment();

		Bundle argument = new Bundle();
		argument.putString("siteUrl", siteUrl);
		exportConfigFragment.setArguments(argument);

		return exportConfigFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment manager attaches the returned view
		// itself.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.export_config, container, false);

		TextView header_text = (TextView) root.findViewById(R.id.title);
		header_text.setText(R.string.export_config);

		txv_site_url = (TextView) root.findViewById(R.id.txv_site_url);
		txv_date = (TextView) root.findViewById(R.id.txv_date);
		start_export = (TextView) root.findViewById(R.id.start_export);

		header_text.setTypeface(BPAFonts.getFont_segoe());
		start_export.setTypeface(BPAFonts.getFont_segoe());

		edt_name = (EditText) root.findViewById(R.id.edt_name);
		edt_desc = (EditText) root.findViewById(R.id.edt_desc);

		// Both fields report focus changes to onFocusChange so focusedView stays current.
		edt_name.setOnFocusChangeListener(this);
		edt_desc.setOnFocusChangeListener(this);

		/*
		 * back
		 */
		ImageView back = (ImageView) root.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		/*
		 * start export config
		 */
		start_export.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
						// Validation, file writing and the upload all start from this one click.
						exportConfig();
			}
		});

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The providers and prefs manager must exist before the export button is used, since
		// exportConfig and writeConfigToPlist use them all.
		mManager = BPAManager.getInstance();
		prefsManager = BPAPrefsManager.getInstance(getActivity());
		listPM = new ListsProviderManager(getActivity());
		fieldPM = new FieldsProviderManager(getActivity());
		contentTypePM = new ContentTypesProviderManager(getActivity());
		sitePM = new SiteProviderManager(getActivity());

		siteUrl = getArguments().getString("siteUrl");

		txv_site_url.setText(siteUrl);
		txv_date.setText(Utils.onlyDateAsString());
		// The stored site supplies the URL and title sent as ConfigSiteUrl and configSiteName.
		selectedSite = sitePM.getSiteByUrl(siteUrl);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes the keyboard only if an edit text held focus when the fragment paused.
		if (focusedView != null)
			ViewHelper.hideKeyBoardFromWindow(getActivity(), focusedView);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

		if (hasFocus) {
			focusedView = v;
		} else {
			focusedView = null;
		}
	}

	/*
	 * Start Exporting...
	 */
	private void exportConfig() {

		// The name is checked before the description, so at most one missing-value message is
		// shown per click.
		String name = edt_name.getText().toString();
		if (name.equals("")) {

			ViewHelper.displayMsgInDialog("The Configuration Name is Missing", getActivity());

		} else {

			String description = edt_desc.getText().toString();
			if (description.equals("")) {

				ViewHelper.displayMsgInDialog("The Configuration Description is Missing", getActivity());

			} else {

				// These values go into the query string, so they are encoded.
				name = Uri.encode(name);
				description = Uri.encode(description);
				String mail = prefsManager.getUsername();
				// Only the part before the first "@" is sent as UserName, so name@domain gives
				// name; a value with no "@" is sent whole.
				String[] mailSplit = mail.split("@");
				String userName = mailSplit[0];
				String date = Utils.onlyDateAsString();
				String siteUrl = selectedSite.getUrl();
				String siteName = selectedSite.getTitle();
				siteName = Uri.encode(siteName);
				// file name = device unique id + date
				String fileName = Utils.getUDID(getActivity()) + Utils.dateAsLong(Utils.todayAsString());

				// The plist is written on the UI thread before the online check, so it is created
				// even when the upload is not attempted.
				file = writeConfigToPlist(getActivity(), fileName + ".plist");

				parameters = "?mode=json" + "&action=SendConfig" + "&ConfigDate=%s" + "&ConfigDescription=%s"
						+ "&ConfigName=%s" + "&ConfigSiteUrl=%s" + "&UserName=%s" + "&configSiteName=%s"
						+ "&FileName=%s" + "&Mail=%s";

				// Argument order must match the placeholders: date, description, name, site URL,
				// user name, site name, file name, mail; only the name, description and site name
				// were Uri-encoded above.
				parameters = String.format(parameters, date, description, name, siteUrl, userName, siteName, fileName,
						mail);

				Log.i(TAG, ">>> params: " + parameters);

				// When offline, only a message is shown; no task runs and the written file is left
				// in place.
				if (prefsManager.isOnline()) {
					new AsyncTask<Void, Void, JSONObject>() {

						/*
						 * (non-Javadoc)
						 * 
						 * @see android.os.AsyncTask#onPreExecute()
						 */
						@Override
						protected void onPreExecute() {
							// The dialog cannot be cancelled, so the user stays on the screen
							// until onPostExecute dismisses it.
							loading = new ProgressDialog(getActivity());
							loading.setMessage(getString(R.string.export_in_progress));
							loading.setCancelable(false);
							loading.show();
						}

						/*
						 * (non-Javadoc)
						 * 
						 * @see android.os.AsyncTask#doInBackground(Params[])
						 */
						@Override
						protected JSONObject doInBackground(Void... params) {
							// A null file yields a null result, which onPostExecute reports as a
							// failed export.
							return file != null ? BPARestClient.post(parameters, file) : null;
						}

						/*
						 * (non-Javadoc)
						 * 
						 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
						 */
						@Override
						protected void onPostExecute(JSONObject resultObj) {
							// A fragment detached meanwhile (device turned) has no screen to answer on.
							if (getActivity() == null)
								return;
							loading.dismiss();

							if (resultObj != null)

								try {
									// Expects a body shaped like
									// {"response":{"code":...,"status":...}}; a missing key throws
									// JSONException, which is only logged, so no dialog appears in
									// that case.
									JSONObject jObj = resultObj.getJSONObject("response");
									final String code = jObj.getString("code");
									final String status = jObj.getString("status");

									Log.i(TAG, ">>> code " + code);
									Log.i(TAG, ">>> status " + status);

									// Code "24" is treated as success and shows a dialog that also
									// goes back; any other code shows the server's status text as
									// a plain message.
									if (code.equals("24"))
										ViewHelper.displayMsgInDialogWithBack(getString(R.string.config_exported),
												status, getActivity());
									else
										ViewHelper.displayMsgInDialog(status, getActivity());

								} catch (JSONException e) {
									e.printStackTrace();
								}
							else
								ViewHelper.displayMsgInDialog(getString(R.string.config_not_exported), getActivity());
						}
					}.execute();
				} else
					ViewHelper.displayMsgInDialog(getString(R.string.activate_online), getActivity());
			}
		}
	}

	/*
	 * Write config to plist file
	 */
	public File writeConfigToPlist(Context context, String fileName) {

		try {

			// Stays null when external storage is unavailable, and the method then falls through
			// to return null.
			File file = null;

			// App-specific external directory; it returns null when shared storage is not
			// available.
			final File mediaStorageDir = context.getExternalFilesDir(null);

			if (mediaStorageDir != null) {

				String directoryPath = mediaStorageDir.getAbsolutePath() + File.separator;

				file = new File(directoryPath, fileName);

				// Root dictionary keyed by the site URL followed by the list title; each value is
				// that list's dictionary.
				NSDictionary root = new NSDictionary();

				for (IBPAItem item : listPM.getListsToExport(siteUrl)) {

					ListObject listObject = (ListObject) item;

					// All list fields are kept separately because FieldsString is built from them
					// for every list, and lists without content types export them directly.
					ArrayList<Field> allFields = new ArrayList<Field>(fieldPM.getAllListFields(listObject.getID())
							.values());
					ArrayList<IBPAItem> contentTypes = new ArrayList<IBPAItem>();

					/*
					 * content hashmap
					 */
					LinkedHashMap<String, ArrayList<Field>> hashContents = new LinkedHashMap<String, ArrayList<Field>>();

					if (listObject.isContentSupported()) {

						contentTypes = contentTypePM.getListContentTypes(listObject.getID());

						for (IBPAItem contentType : contentTypes) {

							ArrayList<Field> fields = fieldPM.getAllContentTypesFields(listObject.getID(),
									contentType.getID());

							hashContents.put(contentType.getTitle(), fields);
						}
					}

					/*
					 * List dictionary
					 */
					NSDictionary root_list = new NSDictionary();
					root_list.put(LIST_ID, listObject.getID()); // LIST_ID

					/*
					 * Content Types
					 */
					root_list.put(CONTENT_TYPE_IS_ACTIVE, listObject.isContentSupported());

					NSArray contentArray;
					if (listObject.isContentSupported()) {

						// Sized to the content types and filled by counter in the same order the
						// provider returned them.
						contentArray = new NSArray(contentTypes.size());

						int counter = 0;
						for (IBPAItem contentType : contentTypes) {

							/*
							 * Content dictionary
							 */
							NSDictionary cDict = new NSDictionary();

							/*
							 * ContentType Info dictionary
							 */
							NSDictionary cInfo = new NSDictionary();
							cInfo.put(ID, contentType.getID());
							cInfo.put(NAME, contentType.getTitle());
							cDict.put(CONTENT_TYPE, cInfo);

							// FIELDS
							ArrayList<Field> fields = hashContents.get(contentType.getTitle());
							// Fields are looked up by title from the map built above; the array is
							// pre-sized and filled by index.
							NSArray array_fields = new NSArray(fields.size());

							for (int i = 0; i < fields.size(); i++) {

								Field f = fields.get(i);
								NSDictionary fDict = new NSDictionary();
								fDict.put(CanToggleHidden, f.getCanToggleHidden());
								fDict.put(keyColName, f.getColName());
								fDict.put(keyDescription, f.getDescription());
								fDict.put(keyDisplayName, f.getDisplayName());
								fDict.put(keyFromBaseType, f.getFromBaseType());
								fDict.put(keyHidden, f.getHidden());
								fDict.put(keyID, f.getID());
								fDict.put(keyIndexed, f.getIndexed());
								fDict.put(keyName, f.getName());
								fDict.put(keyRequired, f.getRequired());
								fDict.put(keySealed, f.getSealed());
								fDict.put(keySourceID, f.getSourceID());
								fDict.put(keyStaticName, f.getStaticName());
								fDict.put(keyType, f.getType());

								array_fields.getArray()[i] = fDict;
							}
							cDict.put(FIELDS, array_fields);

							contentArray.getArray()[counter++] = cDict;
						}

					} else {

						// A list without content types still gets a ContentTypes array, holding
						// one entry with an empty ContentType dictionary and all list fields, so
						// both cases share one layout.
						contentArray = new NSArray(1);

						/*
						 * Content dictionary
						 */
						NSDictionary cDict = new NSDictionary();
						cDict.put(CONTENT_TYPE, new NSDictionary());

						// FIELDS
						NSArray array_fields = new NSArray(allFields.size());

						for (int i = 0; i < allFields.size(); i++) {

							Field f = allFields.get(i);
							NSDictionary fDict = new NSDictionary();
							fDict.put(CanToggleHidden, f.getCanToggleHidden());
							fDict.put(keyColName, f.getColName());
							fDict.put(keyDescription, f.getDescription());
							fDict.put(keyDisplayName, f.getDisplayName());
							fDict.put(keyFromBaseType, f.getFromBaseType());
							fDict.put(keyHidden, f.getHidden());
							fDict.put(keyID, f.getID());
							fDict.put(keyIndexed, f.getIndexed());
							fDict.put(keyName, f.getName());
							fDict.put(keyRequired, f.getRequired());
							fDict.put(keySealed, f.getSealed());
							fDict.put(keySourceID, f.getSourceID());
							fDict.put(keyStaticName, f.getStaticName());
							fDict.put(keyType, f.getType());

							array_fields.getArray()[i] = fDict;
						}
						cDict.put(FIELDS, array_fields);
						contentArray.getArray()[0] = cDict;
					}

					root_list.put(CONTENT_TYPES, contentArray);

					/*
					 * Fields string
					 */
					root_list.put(FIELDS_STRING, formatFieldsString(allFields));

					/*
					 * Lookup
					 */
					ArrayList<Field> lookupFields = fieldPM.getAllCheckedLookupAndUserFields(listObject.getID());

					if (lookupFields.size() > 0) {
						NSArray lookupArray = new NSArray(lookupFields.size());

						for (int i = 0; i < lookupFields.size(); i++) {
							NSString lookupName = new NSString(lookupFields.get(i).getDisplayName());
							lookupArray.getArray()[i] = lookupName;
						}

						root_list.put(LOOKUP_SELECTED, lookupArray);
					}

					/*
					 * Option list > ORDER CHILD
					 */
					NSDictionary oDict = new NSDictionary();
					LinkedList<String> orderedChilds = prefsManager.getDisplayedChildListsPref(listObject.getID());
					if (orderedChilds != null && orderedChilds.size() > 0) {

						NSArray childArray = new NSArray(orderedChilds.size());

						for (int i = 0; i < orderedChilds.size(); i++) {
							NSString childName = new NSString(orderedChilds.get(i));
							childArray.getArray()[i] = childName;
						}

						oDict.put(OPTIONS_LIST, childArray);
						root_list.put(ORDER_CHILDS, oDict);
					}

					/*
					 * Search Settings > Search Keys
					 */
					Set<String> storedSearchFields = prefsManager.getSearchSettingsPref(listObject.getID());
					// The search fields are stored as a Set, so their order follows the set's
					// iteration; null becomes an empty list and the key is then skipped.
					ArrayList<String> searchFields = storedSearchFields == null ? new ArrayList<String>()
							: new ArrayList<String>(storedSearchFields);

					if (searchFields.size() > 0) {
						NSArray searchArray = new NSArray(searchFields.size());

						for (int i = 0; i < searchFields.size(); i++) {
							NSDictionary sDict = new NSDictionary();
							sDict.put(NAME, searchFields.get(i));
							searchArray.getArray()[i] = sDict;
						}

						root_list.put(SEARCH_KEYS, searchArray);
					}

					/*
					 * Option list displayed fields > [SELECTED_FIELDS][OPTIONS_LIST]
					 */
					NSDictionary sDict = new NSDictionary();

					if (listObject.isContentSupported()) {
						/*
						 * Fields for each content type
						 */

						boolean isOK = false;
						for (IBPAItem contentType : contentTypes) {

							LinkedList<String> selectedFields = prefsManager.getDisplayedContentFieldsPref(
									listObject.getID(), contentType.getID());

							// isOK makes sure SelectedFields is added only when at least one
							// content type has stored fields.
							if (selectedFields != null && !selectedFields.isEmpty()) {
								NSArray selectedFieldsArray = new NSArray(selectedFields.size());

								for (int i = 0; i < selectedFields.size(); i++) {

									NSDictionary nd = new NSDictionary();
									nd.put(KEY_NAME_FIELD, new NSString(selectedFields.get(i)));

									selectedFieldsArray.getArray()[i] = nd;

								}

								sDict.put(contentType.getTitle(), selectedFieldsArray);

								isOK = true;
							}
						}
						if (isOK)
							root_list.put(SELECTED_FIELDS, sDict);
					} else {
						/*
						 * Default list fields
						 */
						LinkedList<String> selectedFields = prefsManager.getDisplayedFieldsPref(listObject.getID());
						// Only null is skipped here, so an empty stored list still writes an empty
						// array under OptionsList.
						if (selectedFields != null) {
							NSArray selectedFieldsArray = new NSArray(selectedFields.size());

							for (int i = 0; i < selectedFields.size(); i++) {

								NSDictionary nd = new NSDictionary();
								nd.put(KEY_NAME_FIELD, new NSString(selectedFields.get(i)));

								selectedFieldsArray.getArray()[i] = nd;

							}

							sDict.put(OPTIONS_LIST, selectedFieldsArray);

							root_list.put(SELECTED_FIELDS, sDict);
						}
					}

					/*
					 * Shortcut
					 */
					NSDictionary shortcutDict = new NSDictionary();
					// For content-type lists the ShortCut dictionary is always added, even if
					// empty; for other lists it is added only when icons exist.
					if (listObject.isContentSupported()) {

						for (IBPAItem content : contentTypes) {

							LinkedList<String> shortcutIcons = prefsManager.getContentShortcutIconPref(
									listObject.getID(), content.getID());

							if (shortcutIcons != null && !shortcutIcons.isEmpty()) {

								NSArray iconsArray = new NSArray(shortcutIcons.size());

								for (int i = 0; i < shortcutIcons.size(); i++) {

									// Each stored icon label becomes its numeric position as a
									// string; for example, the compose-email label becomes "1".
									iconsArray.getArray()[i] = new NSString("" + convertToShortcutID(shortcutIcons.get(i)));

								}

								shortcutDict.put(content.getTitle(), iconsArray);

							}
						}

						root_list.put(SHORT_CUT, shortcutDict);

					} else {
						LinkedList<String> shortcutIcons = prefsManager.getShortcutIconPref(listObject.getID());

						if (shortcutIcons != null && !shortcutIcons.isEmpty()) {

							NSArray iconsArray = new NSArray(shortcutIcons.size());

							for (int i = 0; i < shortcutIcons.size(); i++) {

								iconsArray.getArray()[i] = new NSString("" + convertToShortcutID(shortcutIcons.get(i)));

							}
							shortcutDict.put(OPTIONS_LIST, iconsArray);

							root_list.put(SHORT_CUT, shortcutDict);
						}
					}

					/*
					 * Email key
					 */
					if (listObject.isContentSupported()) {

						NSDictionary emailDict = new NSDictionary();

						boolean isOK = false;
						for (IBPAItem content : contentTypes) {

							// The preference key joins the list ID and content type ID, and the
							// second argument picks which shortcut field is read; the phone and
							// picture sections below use the same scheme.
							String emailPref = prefsManager.getShortcutFieldPref(
									listObject.getID().concat(content.getID()),
									context.getString(R.string.compose_email_field));
							if (emailPref != null) {
								emailDict.put(content.getTitle(), new NSString(emailPref));
								isOK = true;
							}
						}
						if (isOK)
							root_list.put(EMAIL_KEY, emailDict);

					} else {
						String emailPref = prefsManager.getShortcutFieldPref(listObject.getID(),
								context.getString(R.string.compose_email_field));
						// Lists without content types store the field under OptionsList, matching
						// the other per-list dictionaries.
						if (emailPref != null) {

							NSDictionary emailDict = new NSDictionary();
							emailDict.put(OPTIONS_LIST, new NSString(emailPref));

							root_list.put(EMAIL_KEY, emailDict);
						}
					}

					/*
					 * Phone key
					 */
					if (listObject.isContentSupported()) {

						NSDictionary phoneDict = new NSDictionary();

						boolean isOK = false;
						for (IBPAItem content : contentTypes) {

							String phonePref = prefsManager.getShortcutFieldPref(
									listObject.getID().concat(content.getID()),
									context.getString(R.string.start_call_field));
							if (phonePref != null) {
								phoneDict.put(content.getTitle(), new NSString(phonePref));
								isOK = true;
							}
						}
						if (isOK)
							root_list.put(PHONE_KEY, phoneDict);

					} else {
						String phonePref = prefsManager.getShortcutFieldPref(listObject.getID(),
								context.getString(R.string.start_call_field));
						if (phonePref != null) {

							NSDictionary phoneDict = new NSDictionary();
							phoneDict.put(OPTIONS_LIST, new NSString(phonePref));

							root_list.put(PHONE_KEY, phoneDict);
						}
					}

					/*
					 * Picture key
					 */
					if (listObject.isContentSupported()) {

						NSDictionary picDict = new NSDictionary();

						boolean isOK = false;
						for (IBPAItem content : contentTypes) {

							String picPref = prefsManager.getShortcutFieldPref(
									listObject.getID().concat(content.getID()),
									context.getString(R.string.display_pictur_field));
							if (picPref != null) {
								picDict.put(content.getTitle(), new NSString(picPref));
								isOK = true;
							}
						}
						if (isOK)
							root_list.put(PICTURE_KEY, picDict);

					} else {
						String picPref = prefsManager.getShortcutFieldPref(listObject.getID(),
								context.getString(R.string.display_pictur_field));
						if (picPref != null) {

							NSDictionary picDict = new NSDictionary();
							picDict.put(OPTIONS_LIST, new NSString(picPref));

							root_list.put(PICTURE_KEY, picDict);
						}
					}

					/*
					 * Add the list to the root dictionary
					 */
					root.put(siteUrl + listObject.getTitle(), root_list);
				}

				// write
				PropertyListParser.saveAsXML(root, file);

				return file;
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Maps a localized shortcut label to its position: start call 0, compose email 1, calendar 2,
	 * map 3, contacts 4, picture 5, link 6. An unknown label also gives 0. It uses getString, so
	 * the fragment must be attached.
	 */
	private int convertToShortcutID(String shortcut) {
		int position = 0;
		if (!shortcut.equals(getString(R.string.start_call))) {
			if (shortcut.equals(getString(R.string.compose_email))) {
				position = 1;
			} else if (shortcut.equals(getString(R.string.add_to_calendar))) {
				position = 2;
			} else if (shortcut.equals(getString(R.string.open_map))) {
				position = 3;
			} else if (shortcut.equals(getString(R.string.add_to_contacts))) {
				position = 4;
			} else if (shortcut.equals(getString(R.string.display_picture))) {
				position = 5;
			} else if (shortcut.equals(getString(R.string.open_link))) {
				position = 6;
			}
		}

		return position;
	}

	/**
	 * Joins one FieldRef line per field in list order; an empty list yields an empty string.
	 */
	private String formatFieldsString(ArrayList<Field> allFields) {
		StringBuilder sb = new StringBuilder();

		for (Field field : allFields) {
			sb.append(String.format(ligne, field.getName()));
		}

		return sb.toString();
	}
}

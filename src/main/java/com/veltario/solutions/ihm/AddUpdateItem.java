/*
 * Builds an editable form for one list item from the list's stored field definitions, prefilled
 * from an existing item when editing, and saves it in the background through
 * SoapHelper.UpdateListItems, also writing to local storage when updating or when adding offline.
 * Each displayed field keeps two values: a display value in the form model and a raw wire value in
 * currentValueToSend. Picker fields open a fragment or a date slider after a click sets
 * selected_key, and the setItemToadd overloads or the date listener then write both values for
 * that key. On document lists a photo attachment flow runs source choice, name, size and a scaled
 * upload, then loads the uploaded item and switches the form to updating it.
 */
package com.veltario.solutions.ihm;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltario.solutions.com.SoapHelper;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.FieldTypeEnum;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.ItemToAdd;
import com.veltario.solutions.entities.ItemToUpload;
import com.veltario.solutions.entities.ListItem;
import com.veltario.solutions.entities.ListObject;
import com.veltario.solutions.entities.Site;
import com.veltario.solutions.ihm.datetimeslider.DateSlider;
import com.veltario.solutions.ihm.datetimeslider.DateTimeSlider;
import com.veltario.solutions.ihm.form.ClickableElement;
import com.veltario.solutions.ihm.form.ToggleElement;
import com.veltario.solutions.utils.BPAFonts;
import com.veltario.solutions.utils.ListItemUtils;
import com.veltario.solutions.utils.Utils;
import com.veltario.solutions.utils.ViewHelper;
import com.github.dkharrat.nexusdialog.controllers.EditTextController;
import com.github.dkharrat.nexusdialog.controllers.FormSectionController;
import com.github.dkharrat.nexusdialog.controllers.ValueController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Implements OnFocusChangeListener so it can remember the focused view in captionView, which
 * several handlers use to hide the soft keyboard.
 */
public class AddUpdateItem extends BPAFormActivity implements View.OnFocusChangeListener {

	public final static String TAG = AddUpdateItem.class.getSimpleName();

	private TextView title;
	private ImageView valider, back;

	private String mode;
	private ListItem listItem;
	private String listTitle, listname;
	private String titleParent;
	private LinearLayout loader_container, saveContainer;
	private TextView loadingTxt;

	/**
	 * One DateTimeSlider per date field, keyed by the int id that dialogKeys assigns, and reused
	 * on later opens so a field's slider is built only once.
	 */
	private HashMap<Integer, DateTimeSlider> dateDialogs = new HashMap<Integer, DateTimeSlider>();
	/**
	 * Maps a field name to its dialog id; ids come from dialogCounter, so the first date field
	 * clicked gets 0, the next one 1, and so on.
	 */
	private HashMap<String, Integer> dialogKeys = new HashMap<String, Integer>();
	private int dialogCounter = 0;
	final static int MINUTE_INTERVAL = 15;
	final static int DATE_TIME_SELECTOR_ID = 1;

	private String content_id, content_name;
	private boolean isDocList = false;
	private TextView clickable_textview;

	private Intent pictureActionIntent = null;
	protected static final int CAMERA_REQUEST = 0;
	protected static final int GALLERY_PICTURE = 1;
	private static int RESULT_LOAD_IMAGE = 1;
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private static String[] PERMISSIONS_STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/**
	 * Target size of the attachment bitmap, set by the size dialog as a fraction of the current
	 * bitmap's width and height.
	 */
	private int chosen_width, chosen_height;
	/**
	 * Set to true once a camera result arrives; the size buttons use it to choose
	 * createCameraBitmap over createGalleryBitmap.
	 */
	boolean camera = false;
	ListObject listObj_updated;
	/**
	 * Picked image shared by the result handler, the size dialog and the upload task; the upload
	 * task recycles and nulls it after encoding, and onDestroy recycles any bitmap left over.
	 */
	private Bitmap bitmap;
	private String name_of_image;
	String selectedImagePath;
	// for dynamic form
	private static HashMap<String, Void> TO_GO_FIELD_TYPES = new HashMap<String, Void>();
	/**
	 * Field types dropped by filterListFields; like TO_GO_FIELD_TYPES above, it is used as a set
	 * whose values are always null and is filled in onCreate.
	 */
	private static HashMap<String, Void> TO_NOT_DISPLAY_FIELD_TYPES = new HashMap<String, Void>();

	/**
	 * Fields shown in the form, keyed by internal name; the LinkedHashMap keeps the source order,
	 * which sets the form order and which required field checkRquiredField reports first.
	 */
	private LinkedHashMap<String, Field> currentListFields = new LinkedHashMap<String, Field>();
	/**
	 * Wire values per field name, kept beside the model's display values: for example a user field
	 * shows 'Ann' while this holds '3;#Ann', and a toggled Boolean shows 'Yes' while this holds
	 * '1'.
	 */
	private LinkedHashMap<String, String> currentValueToSend = new LinkedHashMap<String, String>();

	/**
	 * Name of the field whose picker was opened last; every setItemToadd overload and the date
	 * listener write to this key, so a click must have set it first.
	 */
	private String selected_key;
	private Field selected_field;
	private View captionView;
	private ItemToUpload itemToUpload;
	private String title_;
	private String id_;
	/**
	 * Guards initForm so the attachment link's listener and text are set up only on the first
	 * call.
	 */
	private boolean withAddAttach = true;
	/**
	 * Overlay shown while a picker fragment is on screen; see setEnabled.
	 */
	private View hideView;
	/**
	 * Builds one section with an element per remaining field, putting each field's display value
	 * into the model and its raw value into currentValueToSend. For an existing item both come
	 * from the attribute named 'ows_' plus the field name, the display side formatted by
	 * ListItemUtils; for a new item only ContentType is prefilled, with content_name, and every
	 * other field starts as an empty display value and a null wire value.
	 */
	@Override
	protected void initForm() {
		// On document lists the first call reveals the link that starts the photo attachment flow.
		if (isDocList && withAddAttach) {
			withAddAttach = false;
			clickable_textview.setVisibility(View.VISIBLE);
			clickable_textview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startDialog();

				}
			});
			clickable_textview.setText("Add attachement");

		}
		// add a section to the form model
		FormSectionController section = new FormSectionController(this, "Item Info");

		// add fields controllers
		for (Field field : currentListFields.values()) {
			boolean isRequired = false;
			if (field.getRequired() != null) {
				isRequired = field.getRequired().equalsIgnoreCase("TRUE") ? true : false;
			}
			String value = "";
			String valueToSend = null;

			if (listItem != null) {

				String val = listItem.getAttributes().get("ows_" + field.getName());
				value = ListItemUtils.getFormattedFieldValue(field, val);
				valueToSend = val;

			} else if (field.getName().equals("ContentType") && content_name != null) {

				value = content_name;
				valueToSend = content_name;
			}
			// Boolean fields become toggles; an empty value is shown as 'No'.
			if (field.getType().equals(FieldTypeEnum.Boolean.toString())) {
				if (value.equals("")) {
					value = "No";
				}

				Log.i(TAG, ">>> Toggle checked status " + value);
				ToggleElement toggleElem = new ToggleElement(this, field.getName(), field.getDisplayName(),
						new OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								// The element's tag holds the field name, which is also the model
								// key.
								String key = (String) buttonView.getTag();
								String value = (isChecked) ? "Yes" : "No";
								getModel().setValue(key, value);
								// The model gets 'Yes' or 'No' for display while the wire map gets
								// '1' or '0'.
								currentValueToSend.put(key, (isChecked) ? "1" : "0");
								Log.i(TAG, ">>> Toggle checked " + value);
							}
						});
				section.addElement(toggleElem);

			} else if (TO_GO_FIELD_TYPES.containsKey(field.getType())) {

				// Picker types get a clickable element; the click records selected_key and
				// selected_field so the picker's result, delivered later through setItemToadd or
				// the date listener, lands on this field.
				ClickableElement element = new ClickableElement(this, field.getName(), field.getDisplayName(),
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								String key = (String) v.getTag();
								if (captionView != null) {
									ViewHelper.hideKeyBoardFromWindow(AddUpdateItem.this, captionView);
								}
								selected_key = key;
								String value = (String) getModel().getValue(key);
								selected_field = currentListFields.get(key);
								// oldValue is the formatted current value, handed to the picker as
								// its starting selection.
								String oldValue = ListItemUtils.getFormattedFieldValue(selected_field, value);
								Log.e(TAG, "item type*****************: " + selected_field.getType() + " ... " + value
										+ " ... " + oldValue);
								if (selected_field.getType().equals(FieldTypeEnum.User.toString())) {

									addFragment(BPAUsersListFragment.newInstance(selected_field.getDisplayName(),
											FieldTypeEnum.User.toString(), oldValue), true, FragmentTransaction.TRANSIT_NONE);

								} else if (selected_field.getType().equals(FieldTypeEnum.Lookup.toString())) {
									addFragment(BPAUsersListFragment.newInstance(selected_field.getDisplayName(),
											FieldTypeEnum.Lookup.toString(), oldValue), true, FragmentTransaction.TRANSIT_NONE);

								} else if (selected_field.getType().equals(FieldTypeEnum.Choice.toString())) {
									addFragment(BPAUsersListFragment.newInstance(selected_field.getDisplayName(),
											FieldTypeEnum.Choice.toString(), oldValue), true, FragmentTransaction.TRANSIT_NONE);

								} else if (selected_field.getType().equalsIgnoreCase(FieldTypeEnum.DateTime.toString())) {

									// A date field gets its dialog id on its first click only, so
									// reopening it reuses the same slider.
									Integer oldDialogKey = dialogKeys.get(selected_key);
									if (oldDialogKey == null) {
										dialogKeys.put(selected_key, dialogCounter++);
									}

									// The slider starts from the raw wire value, not the display
									// string.
									manageDateTimeDialog(currentValueToSend.get(key));

								} else if (selected_field.getType().equalsIgnoreCase(FieldTypeEnum.UserMulti.toString())
										|| selected_field.getType().equals(FieldTypeEnum.LookupMulti.toString())) {
									addFragment(MultiUsersListFragment.newInstance(selected_field.getDisplayName(),
											oldValue, selected_field.getType()), true, FragmentTransaction.TRANSIT_NONE);

								} else if (!selected_field.getName().equals("ContentType")
										&& !selected_field.getName().equals("Attachments")) {
									// for Note field type means to description
									// fragment
									addFragment(AddDescriptionFragment.newInstance(selected_field.getDisplayName(),
											oldValue), true, FragmentTransaction.TRANSIT_NONE);
								}

							}
						});
				section.addElement(element);

			} else if (field.getName().equals("ContentType") || field.getName().equals("Attachments")) {

				// ContentType and Attachments, when not a picker type, are shown through a
				// ValueController with no edit field.
				section.addElement(new ValueController(this, field.getName(), field.getDisplayName()));

			} else {
				EditTextController element;
				// Number, Currency and Calculated use a numeric keyboard that allows a decimal
				// point; saveValueToSendIfNeeded later normalizes what was typed.
				if (field.getType().equals(FieldTypeEnum.Number.toString())
						|| field.getType().equals(FieldTypeEnum.Currency.toString())
						|| field.getType().equals(FieldTypeEnum.Calculated.toString())) {

					element = new EditTextController(this, field.getName(), field.getDisplayName(), null,
							isRequired, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

				} else {

					element = new EditTextController(this, field.getName(), field.getDisplayName(), null,
							isRequired);
				}
				section.addElement(element);
			}

			// Runs for every element kind, so the model and the wire map hold an entry for each
			// displayed field, the wire side possibly null.
			getModel().setValue(field.getName(), value);
			currentValueToSend.put(field.getName(), valueToSend);

			Log.i(TAG, ">>> fieldToAdd: " + field.getName() + " ... " + field.getDisplayName() + " ... " + field.getType()
					+ " ... " + field.getReadOnly() + " ... " + field.getList());
			Log.i(TAG, "fillData >>>  " + " ... " + field.getName() + "  ==> " + value + " ... " + valueToSend);

		}

		addSection(section);
	}

	/**
	 * Reloads values into the already built elements from the same sources as initForm, without
	 * adding controllers; the upload flow calls it after swapping in a fetched listItem.
	 */
	private void refreshForm() {
		// add fields controllers
		for (Field field : currentListFields.values()) {

			String value = "";
			String valueToSend = null;

			if (listItem != null) {

				String val = listItem.getAttributes().get("ows_" + field.getName());
				value = ListItemUtils.getFormattedFieldValue(field, val);
				valueToSend = val;

			} else if (field.getName().equals("ContentType") && content_name != null) {

				value = content_name;
				valueToSend = content_name;
			}

			getModel().setValue(field.getName(), value);
			currentValueToSend.put(field.getName(), valueToSend);
		}

	}

	/**
	 * Reads the launch extras, loads the field definitions, wires the header buttons, fills the
	 * type sets and finally filters the fields. Fields come from the content type's fields when
	 * the list supports content types, otherwise from all list fields.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent().getExtras() != null) {

			listname = getIntent().getExtras().getString("listname");
			mode = getIntent().getExtras().getString("mode");
			isDocList = getIntent().getExtras().getBoolean("isDocList");
			listItem = (ListItem) getIntent().getExtras().getSerializable("listitem");
			content_name = getIntent().getExtras().getString("content_name");
			content_id = getIntent().getExtras().getString("content_id");
			titleParent = getIntent().getExtras().getString("titleParent");
			title_ = getIntent().getExtras().getString("title_");
			id_ = getIntent().getExtras().getString("id_");

		}

		// listname serves as the list id here; listObj_updated keeps the same object for offline
		// change counting.
		ListObject listObj = listPM.getListById(listname);
		listObj_updated = listObj;
		listTitle = listObj.getTitle();

		if (listObj.isContentSupported()) {

			// When no content type id was passed, the name comes from the extras or else from the
			// item's ows_ContentType attribute, and the id is then looked up by that name.
			if (content_id == null) {
				if (content_name == null) {

					content_name = listItem.getAttributes().get("ows_ContentType");

				}

				content_id = contentPM.getContentTypeByName(listname, content_name);

			}

			currentListFields.putAll(fieldsPM.getAllContentTypesFields2(listname, content_id));

		} else {

			currentListFields.putAll(fieldsPM.getAllListFields(listname));
		}

		mManager.addActivity(this);

		
		// An empty click listener makes the overlay clickable, so while it is visible it consumes
		// taps meant for the form beneath.
		hideView = findViewById(R.id.hideView);
	    hideView.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	
	        }
	    });
		

		loader_container = (LinearLayout) findViewById(R.id.loader_container);
		loadingTxt = (TextView) findViewById(R.id.loadingTxt);
		title = (TextView) findViewById(R.id.title);
		valider = (ImageView) findViewById(R.id.addAccount);
		back = (ImageView) findViewById(R.id.back);
		saveContainer = (LinearLayout) findViewById(R.id.save_container);
		saveContainer.setVisibility(View.VISIBLE);
		clickable_textview = (TextView) findViewById(R.id.clickable_textview);

		title.setTypeface(BPAFonts.getFont_segoe());

		// An existing item switches the header title to the update string.
		if (listItem != null) {
			title.setText(getString(R.string.update_item));
		}

		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Save: hide the keyboard, then validate in order, required fields first and then the
		// parent title field when titleParent was passed, and start the background save only when
		// both pass; the first failure shows a centered message.
		valider.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (captionView != null) {
					ViewHelper.hideKeyBoardFromWindow(AddUpdateItem.this, captionView);
					captionView.clearFocus();
				}

				String emptyRequiredField = checkRquiredField();
				if (emptyRequiredField != null) {
					showMsgInDialog(emptyRequiredField + " " + getString(R.string.is_required));

				} else {
					if (titleParent != null) {

						if (isParentTitleEmpty()) {
							showMsgInDialog(titleParent + " " + getString(R.string.is_required));
						} else {
							new updateItem().execute();
						}

					} else {

						new updateItem().execute();
					}
				}
			}
		});

		// The sets are static and refilled on every onCreate; put on an existing key just
		// overwrites, so repeats leave them unchanged.
		TO_GO_FIELD_TYPES.put(FieldTypeEnum.Lookup.toString(), null);
		TO_GO_FIELD_TYPES.put(FieldTypeEnum.LookupMulti.toString(), null);
		TO_GO_FIELD_TYPES.put(FieldTypeEnum.Choice.toString(), null);
		TO_GO_FIELD_TYPES.put(FieldTypeEnum.Note.toString(), null);
		TO_GO_FIELD_TYPES.put(FieldTypeEnum.User.toString(), null);
		TO_GO_FIELD_TYPES.put(FieldTypeEnum.UserMulti.toString(), null);
		TO_GO_FIELD_TYPES.put(FieldTypeEnum.DateTime.toString(), null);
		TO_GO_FIELD_TYPES.put(FieldTypeEnum.Document.toString(), null);

		TO_NOT_DISPLAY_FIELD_TYPES.put(FieldTypeEnum.RelatedItems.toString(), null);
		TO_NOT_DISPLAY_FIELD_TYPES.put(FieldTypeEnum.FreeBusy.toString(), null);
		TO_NOT_DISPLAY_FIELD_TYPES.put(FieldTypeEnum.CheckDoubleBooking.toString(), null);
		TO_NOT_DISPLAY_FIELD_TYPES.put(FieldTypeEnum.Facilities.toString(), null);
		TO_NOT_DISPLAY_FIELD_TYPES.put(FieldTypeEnum.BPA_CustomField.toString(), null);

		// Runs last so that from here on currentListFields holds only displayable fields.
		filterListFields();

	}

	/**
	 * Returns the display name of the first required field (Required equal to TRUE in any case)
	 * whose model value is null or empty, or null when all are filled. Only fields still in
	 * currentListFields are checked, so hidden or read-only required fields never block a save.
	 */
	private String checkRquiredField() {

		for (Field field : currentListFields.values()) {

			if (field.getRequired() != null) {
				if (field.getRequired().equalsIgnoreCase("TRUE")) {
					String value = (String) getModel().getValue(field.getName());
					if (value == null || value != null && value.equals("")) {
						return field.getDisplayName();
					}
				}

			}
		}
		return null;
	}

	/**
	 * Treats the parent as empty when a field named titleParent, or titleParent plus 's', has a
	 * null or empty model value; for example titleParent 'Project' matches 'Project' or
	 * 'Projects'. Returns false when no such field is displayed.
	 */
	private boolean isParentTitleEmpty() {

		for (Field field : currentListFields.values()) {

			if (field.getName().equals(titleParent) || field.getName().equals(titleParent + "s")) {

				String value = (String) getModel().getValue(field.getName());
				if (value == null || value != null && value.equals("")) {
					return true;
				}

			}
		}

		return false;
	}

	/**
	 * Removes fields whose type is in TO_NOT_DISPLAY_FIELD_TYPES, whose ReadOnly is TRUE in any
	 * case, or whose name is in the list's hidden-fields preference; a null preference hides
	 * nothing.
	 */
	private void filterListFields() {

		Set<String> hidden_fields = prefsManager.getHiddenFieldsPref(listname);
		// Names are collected first and removed afterwards, because removing from the map while
		// iterating its values would throw ConcurrentModificationException.
		ArrayList<String> toRemoveList = new ArrayList<String>();
		for (Field f : currentListFields.values()) {

			if (TO_NOT_DISPLAY_FIELD_TYPES.containsKey(f.getType()) || (f.getReadOnly() != null && f.getReadOnly().equalsIgnoreCase("TRUE"))
					|| (hidden_fields != null && hidden_fields.contains(f.getName()))) {
				toRemoveList.add(f.getName());
			}
		}

		for (String s : toRemoveList) {
			currentListFields.remove(s);
		}
	}

	private void showMsgInDialog(String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(AddUpdateItem.this);
		builder.setMessage(msg);
		builder.setPositiveButton("OK", null);
		AlertDialog alert = builder.show();
		// The message view exists only once the dialog is shown, so centering is applied after
		// show().
		TextView messageText = (TextView) alert.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
	}

	/**
	 * Copies the typed model value into the wire map for free-text fields only; picker types,
	 * ContentType, Attachments and Booleans already got their wire value from their handlers and
	 * are left alone. Numeric types are normalized: commas become dots, anything that is not a
	 * digit or punctuation is stripped, and a percent sign or a 'Probability' display name turns
	 * the number into a fraction. Example: '12,5 %' becomes '12.5 %', then '12.5%', then 0.125,
	 * stored as '0.125'; for Probability '40' becomes '0.4'.
	 */
	private void saveValueToSendIfNeeded(Field field, String key) {
		String savedValue = currentValueToSend.get(key);
		String modelValue = (String) getModel().getValue(key);

		if (!TO_GO_FIELD_TYPES.containsKey(field.getType()) && !field.getName().equals("ContentType")
				&& !field.getName().equals("Attachments") && !field.getType().equals(FieldTypeEnum.Boolean.toString())) {

			if (savedValue == null || (savedValue != null && !savedValue.equals(modelValue))) {

				currentValueToSend.put(key, modelValue);
			}

			if (modelValue != null
					&& (field.getType().equals(FieldTypeEnum.Number.toString()) || field.getType().equals(FieldTypeEnum.Currency.toString())
							|| field.getType().equals(FieldTypeEnum.Calculated.toString()))) {

				modelValue = modelValue.replace(",", ".").replaceAll("[^\\p{Digit}\\p{Punct}]+", "").trim();

				if (modelValue.contains("%") || field.getDisplayName().equalsIgnoreCase("Probability")) {

					// If the stripped text does not parse, such as '.' alone, the exception is
					// printed and the cleaned string, still with any '%', is stored.
					try {
						String str = modelValue.replace("%", "");
						modelValue = String.valueOf(Double.parseDouble(str) / 100);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				currentValueToSend.put(key, modelValue);
			}
		}
	}

	/**
	 * Mirrors a successful update into local storage: each entry's wire value is written into
	 * listItem under 'ows_' plus the field name, then the whole item is saved with the current
	 * fields. Entries without a field, such as the ID entry when no 'ID' field is displayed, are
	 * skipped. Offline, the list is also flagged as updated and its change count incremented.
	 * Exceptions are printed and swallowed, so a failed local write does not change the task's
	 * result.
	 */
	private void updateListItemInDB(ArrayList<ItemToAdd> listToSend) {

		try {

			for (ItemToAdd itemToAdd : listToSend) {

				if (itemToAdd.field != null) {
					listItem.getAttributes().put("ows_" + itemToAdd.field.getName(), itemToAdd.valueToSend);
				}

			}

			listItemPM.updateItem(listname, listItem, currentListFields.values());

			if (!prefsManager.isOnline()) {

				listObj_updated.setUpdated(true);
				listObj_updated.incrementNumUpdated();
				listPM.setListOfflineChangesInfo(listObj_updated);
				mManager.setListUpdated(true);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stores a newly added item locally; the save task calls it only for New mode while offline.
	 * Exceptions are printed and swallowed.
	 */
	private void insertListItemInDB(ArrayList<ItemToAdd> listToSend) {

		try {

			listItemPM.insertItem_(listname, listToSend);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Releases the bitmap's pixel memory if an attachment flow was left before the upload task
	 * recycled it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ViewHelper.dismissMsgDialog();
		mManager.removeActivity(this);
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;

		}
	}

	/**
	 * Lets getTextToShow read the field whose picker was opened last.
	 */
	public Field getSelectedField() {
		return selected_field;

	}

	/**
	 * Writes a picker result for selected_key. User, UserMulti and LookupMulti join all distinct
	 * items (by equals): display texts with ', ' and wire values as 'id;#text' pairs joined with
	 * ';#'. For example items 3 'Ann' and 7 'Bob' give 'Ann, Bob' and '3;#Ann;#7;#Bob'. Other
	 * types take only the first item's text for both values; with an empty list, users.get(0)
	 * throws IndexOutOfBoundsException.
	 */
	public void setItemToadd(ArrayList<IBPAItem> users) {

		ArrayList<IBPAItem> addedUsers = new ArrayList<IBPAItem>();
		String value = "";
		String valueToSend = null;

		Field field = currentListFields.get(selected_key);
		if (field.getType().equals(FieldTypeEnum.UserMulti.toString()) || field.getType().equals(FieldTypeEnum.User.toString())
				|| field.getType().equals(FieldTypeEnum.LookupMulti.toString())) {

			for (IBPAItem user : users) {

				if (!addedUsers.contains(user)) {
					String title = getTextToShow(user);
					value = (value.equals("") ? "" : (value + ", ")) + title;
					valueToSend = (valueToSend == null ? "" : (valueToSend + ";#")) + user.getID() + ";#" + title;

					addedUsers.add(user);
				}

			}

		} else {

			value = getTextToShow(users.get(0));
			valueToSend = getTextToShow(users.get(0));
		}

		getModel().setValue(selected_key, value);
		currentValueToSend.put(selected_key, valueToSend);

	}

	/**
	 * Single-item result: shows the title and sends 'id;#title', for example '5;#Sales'.
	 */
	public void setItemToadd(IBPAItem user) {

		String title = user.getTitle();
		String id = user.getID();

		getModel().setValue(selected_key, title);
		currentValueToSend.put(selected_key, id + ";#" + title);
	}

	/**
	 * Plain-text result, such as a choice or a description: the same text is displayed and sent.
	 */
	public void setItemToadd(String title) {

		getModel().setValue(selected_key, title);
		currentValueToSend.put(selected_key, title);
	}

	/**
	 * Saves the form: onPreExecute shows the loader on the UI thread, doInBackground builds the
	 * field list and calls the service, onPostExecute hides the loader and reports. A null result
	 * means success; any other string is an error message to show.
	 */
	private class updateItem extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// mode comes from the extras; any value other than 'Update' is shown as adding.
			if (mode.equals("Update")) {

				loadingTxt.setText(getResources().getString(R.string.updating));
			} else {

				loadingTxt.setText(getResources().getString(R.string.adding));
			}

			loader_container.setVisibility(View.VISIBLE);

		}

		@Override
		protected String doInBackground(Void... params) {

			String textError = null;
			if (listname != null) {

				ArrayList<ItemToAdd> listToSend = new ArrayList<ItemToAdd>();

				// In Update mode the list leads with an entry holding the item's ows_ID as both
				// its value and its wire value.
				if (mode.equals("Update")) {

					ItemToAdd item = new ItemToAdd();
					item.value = listItem.getAttributes().get("ows_ID");
					item.valueToSend = listItem.getAttributes().get("ows_ID");
					item.field = currentListFields.get("ID");
					listToSend.add(item);
				}

				for (Field f : currentListFields.values()) {

					ItemToAdd item = new ItemToAdd();
					item.value = (String) getModel().getValue(f.getName());

					// Syncs typed text into the wire map before reading it, so edit-text fields
					// send what is on screen.
					saveValueToSendIfNeeded(f, f.getName());
					item.valueToSend = currentValueToSend.get(f.getName());
					item.field = f;

					Log.i(TAG, ">>> toInsert ==> field " + item.field.getDisplayName() + " ... value " + item.value + " ... valueToSend "
							+ item.valueToSend);

					listToSend.add(item);
				}

				// Both branches call UpdateListItems; offline, a New item is also stored locally
				// whatever the call returned.
				if (prefsManager.isOnline()) {

					textError = SoapHelper.UpdateListItems((Site) mManager.getSelectedItem(), listname, "", listToSend, mode);

				} else {

					textError = SoapHelper.UpdateListItems((Site) mManager.getSelectedItem(), listname, "", listToSend, mode);

					if (mode.equals("New")) {
						insertListItemInDB(listToSend);
					}

				}

				// Only a successful update is mirrored locally and flagged through
				// setItemToUpdate.
				if (textError == null && mode.equals("Update")) {

					updateListItemInDB(listToSend);

					mManager.setItemToUpdate(true);
				}

			}
			return textError;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loader_container.setVisibility(View.GONE);
			// Success sets the refresh and reload flags and shows the add or update confirmation
			// through displayMsgInDialogWithBack; an error string is shown through
			// displayMsgInDialog.
			if (result == null) {

				mManager.setToRefresh(true);
				mManager.setToReload(true); // ask for reload previous list

				String msg = getString(R.string.add_item_res);
				if (mode.equals("Update")) {
					msg = getString(R.string.update_item_res);
				}
				
				ViewHelper.displayMsgInDialogWithBack(msg, AddUpdateItem.this);

			} else {

				ViewHelper.displayMsgInDialog(result, AddUpdateItem.this);
			}

		}

	}

	/**
	 * Replaces the fragment container with a picker or editor and blocks the form underneath with
	 * setEnabled(false); onBackPressed lifts the block. With addtostack the back key pops the
	 * fragment before it would close the activity.
	 */
	void addFragment(Fragment frgnt, boolean addtostack, int transiction) {

		setEnabled(false);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
		ft.replace(R.id.fragment_container, frgnt);

		ft.setTransition(transiction);
		if (addtostack)
			ft.addToBackStack(null);

		ft.commit();

	}

	/**
	 * Re-enables the form before delegating, since back is how a picker fragment is closed; the
	 * exit animation slides right when an item was being edited and up when one was being created.
	 */
	@Override
	public void onBackPressed() {

		if (captionView != null) {
			ViewHelper.hideKeyBoardFromWindow(AddUpdateItem.this, captionView);
		}
		setEnabled(true);

		super.onBackPressed();
		if (listItem != null) { // means in edit_mode

			overridePendingTransition(R.anim.right_in, R.anim.right_out);
		} else {
			overridePendingTransition(R.anim.up_in, R.anim.up_out);
		}

	}

	// ****************************************************** DIALOGS
	// *******************************************************/

	private void manageDateTimeDialog(String currentDate) {

		// Expects dialogKeys to hold selected_key already, which the click handler ensures just
		// before this call. The slider is created once per id, starting at the field's stored date
		// when it parses with the same pattern displayTimeDate writes, otherwise at the current
		// time.
		int selectedDialogKey = dialogKeys.get(selected_key);
		if (!dateDialogs.containsKey(selectedDialogKey)) {

			Calendar c = Calendar.getInstance();
			if (currentDate != null) {

				Date d = ListItemUtils.getDateFromString("yyyy-MM-dd'T'HH:mm:ssZ", currentDate);

				if (d != null) {
					c.setTime(d);
				}
			}

			dateDialogs.put(selectedDialogKey, new DateTimeSlider(AddUpdateItem.this, mDateTimeSetListener, c, null));

		}

		// showDialog builds the dialog through onCreateDialog on the first request for an id and
		// calls onPrepareDialog on every showing.
		showDialog(selectedDialogKey);
	}

	/**
	 * Ignores id and looks the slider up through selected_key, which gives the same dialog because
	 * manageDateTimeDialog passes that key's id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		return dateDialogs.get(dialogKeys.get(selected_key));
	}

	/**
	 * Sets the slider's title to the selected field's display name each time it is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		Field field = currentListFields.get(selected_key);
		((DateTimeSlider) dialog).setDialogTitle(field.getDisplayName());
	}

	/**
	 * Both the model and the wire map receive the formatted string, so a later open of the same
	 * field parses it back as its starting date.
	 */
	private DateSlider.OnDateSetListener mDateTimeSetListener = new DateSlider.OnDateSetListener() {
		public void onDateSet(DateSlider view, Calendar selectedDate) {

			String fd = displayTimeDate(selectedDate);

			getModel().setValue(selected_key, fd);
			currentValueToSend.put(selected_key, fd);
		}
	};

	/**
	 * Z writes a numeric zone offset such as +0100, and the default locale governs the formatting.
	 */
	private String displayTimeDate(Calendar c) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
		return sdf.format(new Date(c.getTimeInMillis()));
	}

	/**
	 * Bottom-anchored chooser for the attachment source, with no dimming behind: camera capture or
	 * gallery pick, each started for a result that onActivityResult handles; every button
	 * dismisses the dialog.
	 */
	private void startDialog() {
		final Dialog dialog = new Dialog(AddUpdateItem.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_photos);
		dialog.setCancelable(true);

		Window window = dialog.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams wlp = window.getAttributes();

		wlp.gravity = Gravity.BOTTOM;
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(wlp);

		Button take_photo = (Button) dialog.findViewById(R.id.take_photo);
		Button choose_gallery = (Button) dialog.findViewById(R.id.choose_gallery);
		Button cancel = (Button) dialog.findViewById(R.id.cancel);

		take_photo.setTypeface(BPAFonts.getFont_segoe());
		choose_gallery.setTypeface(BPAFonts.getFont_segoe());
		cancel.setTypeface(BPAFonts.getFont_segoe());

		take_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pictureActionIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(pictureActionIntent, CAMERA_REQUEST);
				dialog.dismiss();

			}
		});

		choose_gallery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e(TAG, ">>> choose_gallery  ");
				pictureActionIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(pictureActionIntent, RESULT_LOAD_IMAGE);
				dialog.dismiss();

			}
		});

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();

		// The full-width, wrap-height size is applied to the window after show().
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);

	}

	/**
	 * Requests both storage permissions together whenever write or read access is not granted;
	 * requestPermissions only starts the request and returns at once, and the answer arrives later
	 * through the permission callback.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void verifyStoragePermissions(Activity activity) {
		// Check if we have write permission
		int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int permission_read = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
		}
		if (permission_read != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
		}

	}

	/**
	 * Gallery results (request code 1) resolve the picked URI to a file path and decode it; camera
	 * results (request code 0) take the bitmap from the 'data' extra. Either path then asks for a
	 * file name, and a cancel or missing data shows a toast.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == RESULT_LOAD_IMAGE) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					String fileSrc = getGalleryPicturePath(data.getData());
					Log.e(TAG, ">>> fileSrc : " + fileSrc);

					verifyStoragePermissions(AddUpdateItem.this);
					bitmap = BitmapFactory.decodeFile(fileSrc);

					// On récupère le nom de l'image à l'aide de la
					// boite de dialogue
					showNameDialog(data);

				} else {
					Toast.makeText(getApplicationContext(), "Canceled", Toast.LENGTH_SHORT).show();
				}

			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(), "Canceled", Toast.LENGTH_SHORT).show();
			}

		} else if (requestCode == CAMERA_REQUEST) {
			if (resultCode == RESULT_OK) {
				if (data.hasExtra("data")) {
					camera = true;
					bitmap = (Bitmap) data.getExtras().get("data");

					showNameDialog(data);

				} else if (data.getExtras() == null) {
					Toast.makeText(getApplicationContext(), "No extras to retrieve!", Toast.LENGTH_SHORT).show();

				}
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(), "Canceled", Toast.LENGTH_SHORT).show();

			}

		}

	}

	/**
	 * Asks for the attachment name; an empty entry reopens the same dialog, while any other text,
	 * spaces included, goes on to the size choice. Cancel ends the flow with the bitmap still
	 * held.
	 */
	private void showNameDialog(final Intent data) {

		AlertDialog.Builder name_dialog = new AlertDialog.Builder(this);
		name_dialog.setTitle(null);
		name_dialog.setMessage("Please enter the file name.");

		final EditText input = new EditText(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		input.setLayoutParams(lp);
		name_dialog.setView(input);

		name_dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		name_dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				name_of_image = input.getText().toString();
				if (name_of_image.compareTo("") == 0) {
					// On relance la boite de dialogue si la saisie du nom est vide
					dialog.dismiss();
					showNameDialog(data);
				} else {
					// Dès que le bouton est ok on fait apparaître la boite de dialogue nous demandant la taille
					dialog.dismiss();
					startSizeDialog(data);
				}
			}
		});

		name_dialog.show();
	}

	// this function makes a scaling of the bitmap to capture
	private void startSizeDialog(final Intent data) {
		// Each size button scales from the current bitmap: small 1/8, medium 1/4, large 1/2,
		// actual size 1; a 4000x3000 image becomes 500x375, 1000x750, 2000x1500 or stays
		// unchanged. The int cast truncates, so an image under 8 pixels wide gets width 0 for
		// small, createScaledBitmap throws, and the catch prints it without uploading; a null
		// bitmap ends the same way.
		final Dialog dialog = new Dialog(AddUpdateItem.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_sizes);
		dialog.setCancelable(true);

		Window window = dialog.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams wlp = window.getAttributes();

		wlp.gravity = Gravity.BOTTOM;
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(wlp);

		Button small = (Button) dialog.findViewById(R.id.small);
		Button medium = (Button) dialog.findViewById(R.id.medium);
		Button large = (Button) dialog.findViewById(R.id.large);
		Button act_size = (Button) dialog.findViewById(R.id.act_size);
		Button cancel = (Button) dialog.findViewById(R.id.cancel);

		small.setTypeface(BPAFonts.getFont_segoe());
		medium.setTypeface(BPAFonts.getFont_segoe());
		large.setTypeface(BPAFonts.getFont_segoe());
		act_size.setTypeface(BPAFonts.getFont_segoe());
		cancel.setTypeface(BPAFonts.getFont_segoe());

		small.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					chosen_width = (int) (bitmap.getWidth() * 0.125);
					chosen_height = (int) (bitmap.getHeight() * 0.125);
					if (camera == true) {
						createCameraBitmap();
					} else {
						createGalleryBitmap(data);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		medium.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					chosen_width = (int) (bitmap.getWidth() * 0.25);
					chosen_height = (int) (bitmap.getHeight() * 0.25);
					if (camera == true) {
						createCameraBitmap();
					} else {
						createGalleryBitmap(data);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		large.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					chosen_width = (int) (bitmap.getWidth() * 0.5);
					chosen_height = (int) (bitmap.getHeight() * 0.5);
					if (camera == true) {
						createCameraBitmap();
					} else {
						createGalleryBitmap(data);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		act_size.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					chosen_width = bitmap.getWidth();
					chosen_height = bitmap.getHeight();
					if (camera == true) {
						createCameraBitmap();
					} else {
						createGalleryBitmap(data);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);

	}

	/**
	 * Reads the file path from the MediaStore DATA column for the picked URI; returns null when
	 * the query fails or yields no row, and the cursor is closed whenever one was opened.
	 */
	private String getGalleryPicturePath(Uri uri) {
		String picturePath = null;

		Cursor cursor = null;
		try {

			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			picturePath = cursor.getString(columnIndex);

			Log.i(TAG, ">>> Gallery picturePath " + picturePath);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return picturePath;
	}

	// these functions create a scaled bitmap from the bitmap chosen
	private void createGalleryBitmap(Intent data) {

		// Replaces bitmap with the scaled copy (filtering off) and starts the upload, which reads
		// bitmap and name_of_image.
		bitmap = Bitmap.createScaledBitmap(bitmap, chosen_width, chosen_height, false);
		new uploadAttachment().execute();

	}

	/**
	 * Same scaling and upload as createGalleryBitmap.
	 */
	private void createCameraBitmap() {
		bitmap = Bitmap.createScaledBitmap(bitmap, chosen_width, chosen_height, false);

		new uploadAttachment().execute();

	}

	/**
	 * After an upload, fetches the list item whose show_field matches the uploaded file name. On
	 * success the form switches to editing that item: mode becomes Update, the attachment link is
	 * hidden and refreshForm reloads its values; a null result leaves the form unchanged.
	 */
	public class onPrepareAttValuePointedItem extends AsyncTask<Void, Void, ListItem> {

		private TextView loadingText;
		private LinearLayout load_container;
		private String attribute_val;
		private Field show_field;

		public onPrepareAttValuePointedItem(TextView loadingText, LinearLayout load_container, String attribute_val, Field show_field) {
			super();
			this.loadingText = loadingText;
			this.load_container = load_container;
			this.attribute_val = attribute_val;
			this.show_field = show_field;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingText.setText(getResources().getString(R.string.loading_item_details));
			load_container.setVisibility(View.VISIBLE);

		}

		@Override
		protected ListItem doInBackground(Void... params) {
			ListItem listItem = null;
			Site site = (Site) mManager.getSelectedItem();
			try {

				SoapHelper.ignoreBack = true;
				listItem = SoapHelper.getItemByList(AddUpdateItem.this, attribute_val, site, listname, "", show_field);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return listItem;

		}

		@Override
		protected void onPostExecute(ListItem result) {
			super.onPostExecute(result);

			load_container.setVisibility(View.GONE);

			if (result != null) {

				listItem = result;
				mode = "Update";
				clickable_textview.setVisibility(View.GONE);

				refreshForm();

			}

		}

	}

	/**
	 * Uploads the bitmap as a JPEG named from the entered name and the date; on 'Success' in any
	 * case it sets the refresh flags and, when a FileLeafRef field is displayed, loads the created
	 * item.
	 */
	private class uploadAttachment extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (captionView != null) {
				ViewHelper.hideKeyBoardFromWindow(AddUpdateItem.this, captionView);
			}

			loadingTxt.setText(getResources().getString(R.string.uploading_file));
			loader_container.setVisibility(View.VISIBLE);

		}

		@Override
		protected String doInBackground(Void... params) {

			String textResult = null;
			try {
				Site site = (Site) mManager.getSelectedItem();

				itemToUpload = new ItemToUpload();
				itemToUpload.setSite(site);
				itemToUpload.setListName(listTitle);
				itemToUpload.setDate(Utils.todayAsString());
				itemToUpload.setFileName(name_of_image);
				itemToUpload.setImageBase64(Utils.encodeTobase64(bitmap));

				// Recycled right after encoding to free memory; later reads of bitmap find null.
				bitmap.recycle();
				bitmap = null;

				// Path is the site URL, the list title, then the file name, a space, the date
				// string and '.jpg'; every space is then sent as %20, so a name 'my photo' becomes
				// 'my%20photo' and the space before the date becomes %20 too.
				String uploadUrl = itemToUpload.getSite().getUrl() + "/" + itemToUpload.getListName() + "/" + itemToUpload.getFileName() + " "
						+ itemToUpload.getDate() + ".jpg";

				textResult = SoapHelper.uploadAttachment(itemToUpload.getSite(), uploadUrl.replaceAll(" ", "%20"), itemToUpload.getImageBase64());

			} catch (Exception e) {
				e.printStackTrace();
			}

			return textResult;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			loader_container.setVisibility(View.GONE);
			if (result != null) {
				if (result.equalsIgnoreCase("Success")) {

					mManager.setToRefresh(true);
					mManager.setToReload(true); // ask for reload previous list

					// The unencoded file name without site or list path is what the lookup
					// compares against FileLeafRef.
					String attachString = itemToUpload.getFileName() + " " + itemToUpload.getDate() + ".jpg";

					Field showField = currentListFields.get("FileLeafRef");

					if (showField != null) {

						new onPrepareAttValuePointedItem(loadingTxt, loader_container, attachString, showField).execute();
					}

				} else {
					ViewHelper.displayMsgInDialog(result, AddUpdateItem.this);

				}

			} else {

				// A null result, including one left by any exception in doInBackground, is
				// reported as a connection problem.
				ViewHelper.displayMsgInDialog(getString(R.string.connection_problem), AddUpdateItem.this);

			}

		}

	}

	/**
	 * captionView holds the view that last gained focus and is cleared when focus is lost, so
	 * keyboard hiding only targets a focused view.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		captionView = (!hasFocus ? null : v);
	}

	/**
	 * For ListItem results the text is the attribute 'ows_' plus the selected field's show field;
	 * other items use their title. Needs selected_field set by a picker click.
	 */
	public String getTextToShow(IBPAItem item) {

		String str;
		if (item instanceof ListItem) {

			str = ((ListItem) item).getAttributes().get("ows_" + getSelectedField().getShowField());

		} else {

			str = item.getTitle();
		}

		return str;

	}
	
	/**
	 * false shows the clickable overlay and disables the header back button; true hides the
	 * overlay and enables back again.
	 */
	private void setEnabled(boolean enabled) {
	    hideView.setVisibility(enabled ? View.GONE : View.VISIBLE);
	    back.setEnabled(enabled);
	}

}

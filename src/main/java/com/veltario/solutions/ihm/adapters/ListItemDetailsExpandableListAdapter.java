/*
 * Binds an ExpandableListView for the detail screen of one list item. A group that is a
 * BPAItemGroup lists the item's visible fields, one row per field, formatted and made clickable
 * according to the field's type. A BPAGroup group lists related items of a child list, with a
 * search bar as child 0 and the group item n-1 at child n. Item rows take their texts and shortcut
 * icons from saved display preferences, and icon clicks go through clicklistener back to the
 * clicked item. A search runs SearchLocalItems, which swaps the matching items into the searched
 * group while allItems keeps the unfiltered ones, so cancelSearchMode or the next search can put
 * them back; the add button on a header expands the group first and, once it is expanded, opens
 * AddUpdateItem for the group's child list.
 */
package com.veltario.solutions.ihm.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.veltario.solutions.com.SoapHelper;
import com.veltario.solutions.dao.ContentTypesProviderManager;
import com.veltario.solutions.dao.FieldsProviderManager;
import com.veltario.solutions.dao.ViewsProviderManager;
import com.veltario.solutions.entities.BPAGroup;
import com.veltario.solutions.entities.BPAItemGroup;
import com.veltario.solutions.entities.BPAView;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.FieldTypeEnum;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.ListContentType;
import com.veltario.solutions.entities.ListItem;
import com.veltario.solutions.entities.ListObject;
import com.veltario.solutions.entities.Site;
import com.veltario.solutions.ihm.AddUpdateItem;
import com.veltario.solutions.ihm.FullTextFragment;
import com.veltario.solutions.ihm.ListItemDetails;
import com.veltario.solutions.ihm.R;
import com.veltario.solutions.ihm.ShowUrlWebView;
import com.veltario.solutions.utils.BPAManager;
import com.veltario.solutions.utils.BPAPrefsManager;
import com.veltario.solutions.utils.CustomOnClickListener;
import com.veltario.solutions.utils.ListItemUtils;
import com.veltario.solutions.utils.OnCustomClickListener;
import com.veltario.solutions.utils.ViewHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;

public class ListItemDetailsExpandableListAdapter extends BaseExpandableListAdapter {
	static final String TAG = ListItemDetailsExpandableListAdapter.class.getSimpleName();
	private Activity context;
	/**
	 * Groups shown by the adapter. The constructor's list is assigned directly, so setGroup_items
	 * during a search changes the group objects the caller also holds.
	 */
	private ArrayList<IBPAItem> collections;
	/**
	 * Points at the same list object as collections, not a copy.
	 */
	private ArrayList<IBPAItem> fix_collections;
	private LayoutInflater inflater;
	private String list_id;
	private ExpandableListView expandableList;
	ListItem currentItem;
	/**
	 * The list's fields keyed by name, minus FileRef and the hidden fields; getAttributeValue
	 * looks fields up here by name.
	 */
	private LinkedHashMap<String, Field> currentListFields;
	String currentItemId;
	String currentItemTitle;
	private Set<String> hidden_fields;
	protected BPAManager mManager;
	/**
	 * Values of currentListFields in map order. Field row n shows fields.get(n), so its size is
	 * the child count of a field group.
	 */
	private ArrayList<Field> fields;
	protected ViewsProviderManager viewsPM;
	FieldsProviderManager fieldsPM;
	/**
	 * URL of the selected site, put in front of the relative image paths of custom fields.
	 */
	private String baseURL;

	public ListItemDetailsExpandableListAdapter(Activity context, ArrayList<IBPAItem> allItems, ListObject list, LinkedHashMap<String, Field> listFields, ListItem currentItem, ExpandableListView expandableList) {
		this.context = context;
		collections = allItems;
		fix_collections = allItems;
		Log.e("objects collections " , allItems+"");
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		list_id = list.getID();
		this.list = list;
		parentTitle = list.getTitle();
		this.expandableList = expandableList;
		this.currentItem = currentItem;
		// The map is copied so that the removals below leave the caller's map unchanged.
		currentListFields = new LinkedHashMap<String, Field>(listFields); 
		currentItemId = this.currentItem.getAttributes().get("ows_ID");
		currentItemTitle = this.currentItem.getAttributes().get("ows_Title");
		currentListFields.remove("FileRef");
		hidden_fields = BPAPrefsManager.getInstance(context)
				.getHiddenFieldsPref(list_id);
		// Hidden-field prefs are stored per list id; each name listed there is dropped before
		// fields is built, so a hidden field gets no row.
		if (hidden_fields != null && hidden_fields.size() > 0) {
			for (String hiddenField : hidden_fields) {
				currentListFields.remove(hiddenField);
			}
		}
		mManager = BPAManager.getInstance();
		// fields is assigned only here, after every removal, so the rows reflect the prefs as they
		// were when the adapter was made.
		fields = new ArrayList<Field>(currentListFields.values());
		viewsPM = new ViewsProviderManager(context);
		fieldsPM = new FieldsProviderManager(context);
		contentPM = new ContentTypesProviderManager(context);
		// The selected item is cast to Site, so a site has to be selected in BPAManager when the
		// adapter is created.
		baseURL = ((Site) BPAManager.getInstance().getSelectedItem()).getUrl();
		
	}
	
	/**
	 * Only context is replaced; the inflater and the provider managers keep the activity the
	 * constructor received.
	 */
	public void setContext(Activity context){
		this.context = context;
	}

	/**
	 * For a BPAGroup this returns group_items at childPosition; for other groups it returns the
	 * field of that row.
	 */
	public Object getChild(int groupPosition, int childPosition) {
      return collections.get(groupPosition) instanceof BPAGroup
					? ((BPAGroup) collections.get(groupPosition)).getGroup_items()
							.get(childPosition) : fields.get(childPosition);
		
	}

	/**
	 * Every child id is 0 and hasStableIds is false, so the list view does not track rows by id
	 * across data changes.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	
	/**
	 * Row of the search bar that started the latest search; SearchLocalItems, cancelSearchMode and
	 * the next search read the group from here.
	 */
	int _groupPosition ;
	int _childPosition;
	/**
	 * Created by onPreExecute on the first search.
	 */
	ListObject searchItems;
	/**
	 * Chooses the row by getChildType. Type 1 (a BPAGroup) inflates a new view each time: a search
	 * bar at child 0, or a summary row for group item n-1 at child n. Type 0 reuses convertView
	 * through DetailsViewHolder and shows one field of the group's item, formatted according to
	 * its type. After the type branches, a value that looks like an email address overrides what
	 * they set.
	 */
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final IBPAItem group = collections.get(groupPosition);
		View v = convertView;
		int type = getChildType(groupPosition, childPosition);

		if (type == 1) {
			if(childPosition == 0){
				// The search widgets are stored in search and cancelSearch, which cancelSearchMode
				// uses later.
				v = inflater.inflate(R.layout.search_bar_childlist, null);
				search = (AutoCompleteTextView) v.findViewById(R.id.search);
				cancelSearch = (ImageView) v.findViewById(R.id.cancelSearch);
				// Whenever a search is active the cancel icon is shown, so it survives the rebuild
				// that notifyDataSetChanged triggers.
				if(isSearchMode){
					cancelSearch.setVisibility(View.VISIBLE);
					cancelSearch.setImageResource(R.drawable.cancel_selector);
				}else{
					cancelSearch.setVisibility(View.INVISIBLE);
				}
				cancelSearch.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Ignored outside search mode.
						if(isSearchMode){
							cancelSearchMode();
						}
					}
				});
				search.setOnEditorActionListener(new OnEditorActionListener() {
					
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Only the keyboard's search action starts a search; returning false
						// leaves the event to the default handling.
						if(actionId == EditorInfo.IME_ACTION_SEARCH){
							keyword = v.getText().toString();
							Log.e("_groupPosition ", _groupPosition+"");
							Log.e("groupPosition ", groupPosition+"");
							// A search still shown, in this group or another, first gets its full
							// item list back, so no group stays filtered and the new keyword filters
							// every item and not the previous results.
							if(allItems != null && isSearchMode){
								((BPAGroup) collections.get(_groupPosition)).setGroup_items(allItems);
								notifyDataSetChanged();
							}
							// The group is saved before the task starts, because SearchLocalItems
							// reads its group from _groupPosition.
							_groupPosition = groupPosition;
							_childPosition = childPosition;
							isSearchMode = true;
							cancelSearch.setVisibility(View.VISIBLE);
							cancelSearch.setImageResource(R.drawable.cancel_selector);
							// The task takes its filter from keyword, set above, not from its
							// arguments.
							new SearchLocalItems().execute(new String[0]);
						}
						return false;
					}
				});
				
			}
			// Children 1 to group_items.size() are item rows, and row n shows group_items[n-1].
			if(childPosition > 0 && childPosition<getChildrenCount(groupPosition)){
				v = inflater.inflate(R.layout.site_child, null);
				
					title1 = (TextView) v.findViewById(R.id.text1);
					detail1 = (TextView) v.findViewById(R.id.detail1);
					detail2 = (TextView) v.findViewById(R.id.detail2);
					image1 = (ImageView) v.findViewById(R.id.image1);
					image2 = (ImageView) v.findViewById(R.id.image2);
					image3 = (ImageView) v.findViewById(R.id.image3);
				try{
					// Each text starts as not_found and each image as empty, so a pref whose value
					// is null leaves the placeholder in place.
					title1.setText(R.string.not_found);
					detail1.setText(R.string.not_found);
					detail2.setText(R.string.not_found);
					image1.setImageDrawable(null);
					image2.setImageDrawable(null);
					image3.setImageDrawable(null);
					
				}catch(Exception e){
					e.printStackTrace();
				}
				 // child_list, childlist_id and item are adapter fields, left as the last item row
				 // bound here set them; the group header click and SearchLocalItems use their own.
				 child_list = ((ListObject)((BPAGroup) group)
							.getParent());
					BPAPrefsManager.getInstance(context)
							.getDisplayedChildListsPref(child_list.getID());
					childlist_id = child_list.getID();
					// Field definitions of the child list, used to resolve and format each pref
					// field name for this item.
					LinkedHashMap<String, Field> list_fields = FieldsProviderManager.getInstance(context).getAllListFields(childlist_id);
					item = ((ListItem)((BPAGroup) group).getGroup_items().get(childPosition-1));
					contentPM = new ContentTypesProviderManager(context);
					String contenttype_Name;
					String content_id;
					// When content types are in use, display and icon prefs are read for the
					// content type of this item, found from its ows_ContentType name; otherwise
					// the prefs of the whole list apply.
					if (child_list.isContentSupported() && (contentPM.getListContentTypesSize(childlist_id)>0)){
						contenttype_Name = item.getAttributes().get("ows_ContentType");
						content_id = contentPM.getContentTypeByName(item.getListID(), contenttype_Name);
						prefFields = BPAPrefsManager.getInstance(context).getDisplayedContentFieldsPref(childlist_id, content_id);
						prefIcons = BPAPrefsManager.getInstance(context).getContentShortcutIconPref(childlist_id, content_id);
					}
					else{
						prefFields = BPAPrefsManager.getInstance(context).getDisplayedFieldsPref(childlist_id);
						 prefIcons = BPAPrefsManager.getInstance(context).getShortcutIconPref(childlist_id);
					}
					Iterator<String> field_iterator = prefFields.iterator();
					Iterator<String> icon_iterator = prefIcons.iterator();
					// Kept in listItemUtils, where clicklistener reuses it for icon actions.
					listItemUtils = new ListItemUtils(context, list_fields);
					// Setting fields based on user
					// prefs
					if (field_iterator.hasNext()) {
						String next = field_iterator.next();
						Field f = ListItemUtils
								.getAttributeField(item, next,
										list_fields);
						String title = ListItemUtils
								.getAttributeValue(item, next,
										list_fields);
						title = ListItemUtils.getFormattedFieldValue(
								f, title);
						if(title != null){
						title1.setText(title);
						}

					}
					if (field_iterator.hasNext()) {
						String next = field_iterator.next();
						String det1 = ListItemUtils.getAttributeValue(
								item, next, list_fields);
						Field f = ListItemUtils
								.getAttributeField(item, next,
										list_fields);
						det1 = ListItemUtils.getFormattedFieldValue(f,
								det1);
						if(det1 != null){
						detail1.setText(det1);
						}
					} else {
						detail1.setVisibility(View.GONE);
					}
					if (field_iterator.hasNext()) {
						String next = field_iterator.next();
						String det2 = ListItemUtils.getAttributeValue(
								item, next, list_fields);
						Field f = ListItemUtils
								.getAttributeField(item, next,
										list_fields);
						det2 = ListItemUtils.getFormattedFieldValue(f,
								det2);
						if(det2 != null){
						detail2.setText(det2);
						}

					} else {
						detail2.setVisibility(View.GONE);
					}

					// Setting icons based on user prefs; doc lists only show their document icon
					if (icon_iterator.hasNext() && (!child_list.isDocList())) {
						image1.setVisibility(View.VISIBLE);
						Drawable img1 = listItemUtils
								.getIconByTitle(icon_iterator.next());
						if (img1 != null) {
							image1.setImageDrawable(img1);
							// The listener carries the group and child positions and the icon
							// prefs, so clicklistener can map image1 to the first pref and find
							// the item.
							image1.setOnClickListener(new CustomOnClickListener(
									clicklistener, groupPosition,
									childPosition, prefIcons, list_fields));
						}
					} else {
						image1.setVisibility(View.GONE);
					}

					// The second shortcut pref, if there is one, goes to image2.
					if (icon_iterator.hasNext()
							&& (!child_list.isDocList())) {
						image2.setVisibility(View.VISIBLE);
						Drawable img2 = listItemUtils
								.getIconByTitle(icon_iterator.next());
						if (img2 != null) {
							image2.setImageDrawable(img2);
							image2.setOnClickListener(new CustomOnClickListener(
									clicklistener, groupPosition,
									childPosition, prefIcons, list_fields));
						}
					} else {
						image2.setVisibility(View.GONE);
					}
					// A document list shows a single icon picked from the item's DocIcon value;
					// its click is routed like the shortcut icons.
					if (child_list.isDocList()) {
						image3.setVisibility(View.VISIBLE);
						String key = ListItemUtils.getAttributeValue(
								item, "DocIcon",
								list_fields);
						if (key != null) {
							image3.setImageResource(listItemUtils
									.getDocIcon(key));
							image3.setOnClickListener(new CustomOnClickListener(
									clicklistener, groupPosition,
									childPosition, prefIcons, list_fields));
						}
					} else {
						image3.setVisibility(View.GONE);
					}
			}
		
		} else {
			// Field rows reuse convertView, through the holder kept in its tag.
			DetailsViewHolder viewHolder;
	 if (v == null) {
				v = inflater.inflate(R.layout.listitem_details_item, parent,
						false);
				viewHolder = new DetailsViewHolder();
				viewHolder.title = (TextView) v.findViewById(R.id.title);
				viewHolder.value = (TextView) v.findViewById(R.id.value);
				viewHolder.custom_icon = (ImageView) v
						.findViewById(R.id.custom_icon);
				viewHolder.next_icon = (ImageView) v
						.findViewById(R.id.next_icon);
				v.setTag(viewHolder);
			} else {
				viewHolder = (DetailsViewHolder) v.getTag();
			}
			// Resets everything a branch below may change, because a recycled view still carries
			// the previous field's icons, color, text and listener.
			viewHolder.custom_icon.setVisibility(View.GONE);
			viewHolder.next_icon.setVisibility(View.GONE);

			viewHolder.value.setTextColor(context.getResources().getColor(
					android.R.color.black));
			viewHolder.value.setVisibility(View.VISIBLE);
			viewHolder.value.setText("");
			viewHolder.value.setOnClickListener(null);
			// Row n shows fields.get(n). Its value comes from this group's item through
			// getAttributeValue, which drops the lookup id.
			final Field field = fields.get(childPosition);
			final ListItem current_item = ((BPAItemGroup) collections
					.get(groupPosition)).getListItem();
			final String att_val = getAttributeValue(groupPosition,
					field.getName());
			String val = ListItemUtils.formatValue(att_val);
			String displayName = field.getDisplayName();
			viewHolder.title.setText(displayName + " : ");
			Log.i(TAG, field.getName() + " : '" + val + "'(" + val.length()
					+ ") : " + field.getType());
			// Lookup values appear as underlined link text. The click passes the raw ows_
			// attribute, lookup id included, to loadParentItem: a raw '12;#Main office' shows
			// 'Main office' but sends the whole string.
			if (field.getType().equals(FieldTypeEnum.Lookup.toString())
					&& !displayName.equalsIgnoreCase("URL Path")) {
				if (att_val != null && !att_val.equals("")) {
					viewHolder.value.setTextColor(context.getResources()
							.getColor(R.color.bgTitleBar));
					viewHolder.value.setText(convertTextAsLink(val));
					viewHolder.value
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									((ListItemDetails) context)
											.loadParentItem(
													current_item
															.getAttributes()
															.get("ows_"
																	+ field.getName()),
													field);
								}
							});
				}
			} else if (field.getType().equals(
					FieldTypeEnum.LookupMulti.toString())) {
				// LookupMulti values show an arrow and hand the raw attribute to
				// loadLookupMultiFragment.
				if (att_val != null && !att_val.equals("")) {
					viewHolder.next_icon.setVisibility(View.VISIBLE);
					viewHolder.value.setText(val);
					viewHolder.value
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									((ListItemDetails) context)
											.loadLookupMultiFragment(
													current_item
															.getAttributes()
															.get("ows_"
																	+ field.getName()),
													field);
								}
							});
				}
			} else if (field.getType().equals(
					FieldTypeEnum.Url.toString())
					|| (field.getType().equals(
							FieldTypeEnum.Choice.toString()) && val
							.startsWith("http"))) // Url fields and choices holding a URL
			{
				// The arrow appears only when there is a value, but the click listener is set in
				// either case.
				if(!val.equals("")){
				viewHolder.next_icon.setVisibility(View.VISIBLE);
				}
				viewHolder.value.setTextColor(context.getResources()
						.getColor(R.color.bgTitleBar));
				// A value with a comma shows its second comma-separated part and opens its first
				// part in ShowUrlWebView; a value without a comma is both shown and opened whole.
				final String[] separated = val.split(",");
				if (separated.length > 1) {
					viewHolder.value.setText(separated[1]);
				} else {
					viewHolder.value.setText(separated[0]);
				}
				viewHolder.value.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(context,
								ShowUrlWebView.class);
						i.putExtra("title", field.getDisplayName());
						i.putExtra("URL", separated[0]);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
						context.overridePendingTransition(
								R.anim.left_in, R.anim.left_out);
					}
				});
			} else if (ListItemUtils.isPhoneOrFax(displayName, val)) {
				// isPhoneOrFax decides from both the display name and the value; the number is
				// kept in the tag and offered for a call when tapped.
				viewHolder.value
						.setTextColor(context.getResources().getColor(
								R.color.bgTitleBar));
				viewHolder.value.setText(convertTextAsLink(val));
				viewHolder.value.setTag(val);
				viewHolder.value.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String value = (String) v.getTag();
						ListItemUtils.showRequestCallDialog(context,
								value);
					}
				});
			} else if (field.getType().equals(
					FieldTypeEnum.BPA_CustomField.toString())) {
				// Display an icon for type BPA_CustomField
				try {
					// The text is hidden and the ';#' markers are removed before
					// getCustomFieldImageUrl. A non-null path is joined to baseURL and loaded by
					// Picasso, with empty_icon shown meanwhile; any exception only gets printed.
					viewHolder.value.setVisibility(View.GONE);
					String result = val.replaceAll(";#", "");
					String imgUrl = ListItemUtils
							.getCustomFieldImageUrl(result);
					if (imgUrl != null) {
						imgUrl = baseURL + imgUrl;
						Log.i(TAG, ">>> BPA_CustomField imgUrl "
								+ imgUrl);
						viewHolder.custom_icon
								.setVisibility(View.VISIBLE);
						Picasso.with(context).load(imgUrl)
								.placeholder(R.drawable.empty_icon)
								.into(viewHolder.custom_icon);
					} else {
						viewHolder.custom_icon.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			/* Choice fields show the title of the matching choice */
			else if (field.getType().equals(
					FieldTypeEnum.Choice.toString())
					|| field.getType().equals(
							FieldTypeEnum.ModStat.toString())) {
				// Choice and ModStat values are matched against the field's choices by id, and the
				// first match shows its title; without a match the raw value stays. A Choice value
				// starting with http has already been taken by the Url branch.
				try {
					viewHolder.value.setText(val);
					for (IBPAItem choice : field.getChoices()) {
						if (choice.getID().equals(val)) {
							viewHolder.value.setText(choice.getTitle());
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (field.getType().equals(
					FieldTypeEnum.Calculated.toString())
					&& val.length() <= ListItemUtils.MIN_LENGTH_TOGO) {
				// A Calculated value of at most MIN_LENGTH_TOGO characters is shown as a date when
				// it parses as one and as a number otherwise; longer values fall through to the
				// full-text branch at the end.
				if (val != null && !val.equals("")) {
					String date_after = ListItemUtils
							.formateDateFromstring(
									"yyyy-MM-dd'T'HH:mm:ssZ",
									"dd-MMMM-yyyy", val);
					// An empty result is taken to mean that val is not such a date, so it is
					// formatted as a number from its last ';#' token.
					if (date_after.equals("")) {
						String[] valueParts = ListItemUtils.getTokens(val, ";#");
						if (valueParts.length > 0) {
							String lastPart = valueParts[valueParts.length-1];
							
							// Empty tokens and Address values are shown unchanged.
							if(!lastPart.equals("") && !displayName.equals("Address")){
								String[] numParts = ListItemUtils.getTokens(lastPart, ".");
								if(numParts.length>1){
									
									// Only the first two decimals decide the branch: '0.250000'
									// gives the parts '0' and '25'.
									if(numParts[1].length() > 2){
										numParts[1] = numParts[1].substring(0, 2);
									}
									Log.d(TAG, ">>> numParts[1] = " + numParts[1]);
									// A whole number shows as currency or, for a percentage field,
									// as the integer part times 100: '3.000000' gives '300%'.
									if(numParts[1].equals("00")){
										// A field with no percentage setting counts as a
										// percentage when its display name is Probability, and it
										// is then marked TRUE on the shared Field, which later
										// rows reuse.
										if(field.getPercentage() == null && !displayName.equalsIgnoreCase("Probability")){
											val = ListItemUtils.formatCurrency(numParts[0]);
										}else {
											if(field.getPercentage() == null){
												field.setPercentage("TRUE");
											}
											if(field.getPercentage().equals("TRUE")){
												int intVal = Integer.parseInt(numParts[0]) * 100;
												val = String.valueOf(intVal) +"%";
											}else{
												val = ListItemUtils.formatCurrency(numParts[0]);
											}
										}
										
									}else{
										// With decimals the whole token is used: '0.250000' gives
										// '25.00%' for a percentage field, and otherwise
										// formatCurrency formats it.
										Log.d(TAG, ">>> percentage = " + field.getPercentage());
										if(field.getPercentage() == null && !displayName.equalsIgnoreCase("Probability")){
											val = ListItemUtils.formatCurrency(lastPart);
										}else{
											if(field.getPercentage() == null){
												field.setPercentage("TRUE");
											}
											if(field.getPercentage().equals("TRUE")){
												float floatVal = Float.parseFloat(lastPart) * 100 ;
												val = String.format("%.2f", floatVal)+"%";
											}else{
												val = ListItemUtils.formatCurrency(lastPart);
											}
										}
											
									}
								}
							}
						}
						viewHolder.value.setText(val);
					} else {
						// A parsed date shows with an arrow; a tap opens FullTextFragment with the
						// display name and the raw value kept in the tag.
						viewHolder.next_icon.setVisibility(View.VISIBLE);
						viewHolder.value
								.setTag(new String[] { displayName, val });
						viewHolder.value
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										String[] infos = (String[]) v
												.getTag();
										((ListItemDetails) context)
												.addFragment(
														FullTextFragment
																.newInstance(
																		infos[0],
																		infos[1],
																		false),
														true, 0);
									}
								});
						viewHolder.value.setText(date_after);
					}
				}
			} else if (!field.getType().equals(FieldTypeEnum.Note.toString())
					&& val.length() <= ListItemUtils.MIN_LENGTH_TOGO) {
				// Other non-Note values up to MIN_LENGTH_TOGO characters are formatted here by
				// type; Number and Currency follow the same date-or-number steps as Calculated
				// above.
				if (field.getType().equals(FieldTypeEnum.Number.toString())
						|| field.getType().equals(
								FieldTypeEnum.Currency.toString())) {
					if (val != null && !val.equals("")) {
						String date_after = ListItemUtils
								.formateDateFromstring(
										"yyyy-MM-dd'T'HH:mm:ssZ",
										"dd-MMMM-yyyy", val);
						if (date_after.equals("")) {
							String[] valueParts = ListItemUtils.getTokens(val, ";#");
							if (valueParts.length > 0) {
								String lastPart = valueParts[valueParts.length-1];
								
								if(!lastPart.equals("") && !displayName.equals("Address")){
									String[] numParts = ListItemUtils.getTokens(lastPart, ".");
									if(numParts.length>1){
										
										if(numParts[1].length() > 2){
											numParts[1] = numParts[1].substring(0, 2);
										}
										Log.d(TAG, ">>> numParts[1] = " + numParts[1]);
										if(numParts[1].equals("00")){
											if(field.getPercentage() == null &&  !displayName.equalsIgnoreCase("Probability")){
												val = ListItemUtils.formatCurrency(numParts[0]);
											}else {
												if(field.getPercentage() == null){
													field.setPercentage("TRUE");
												}
												if(field.getPercentage().equals("TRUE")){
													int intVal = Integer.parseInt(numParts[0]) * 100;
													val = String.valueOf(intVal) +"%";
												}else{
													val = ListItemUtils.formatCurrency(numParts[0]);
												}
											}
											
										}else{
											Log.d(TAG, ">>> percentage = " + field.getPercentage());
											if(field.getPercentage() == null && !displayName.equalsIgnoreCase("Probability")){
												val = ListItemUtils.formatCurrency(lastPart);
											}else{
												if(field.getPercentage() == null){
													field.setPercentage("TRUE");
												}
												if(field.getPercentage().equals("TRUE")){
													float floatVal = Float.parseFloat(lastPart) * 100 ;
													val = String.format("%.2f", floatVal)+"%";
												}else{
													val = ListItemUtils.formatCurrency(lastPart);
												}
											}
										}
									}
								}								
							}
							viewHolder.value.setText(val);
						} else {
							viewHolder.next_icon.setVisibility(View.VISIBLE);
							viewHolder.value
									.setTag(new String[] { displayName, val });
							viewHolder.value
									.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											String[] infos = (String[]) v
													.getTag();
											((ListItemDetails) context)
													.addFragment(
															FullTextFragment
																	.newInstance(
																			infos[0],
																			infos[1],
																			false),
															true, 0);
										}
									});
							viewHolder.value.setText(date_after);
						}
					}
				} else if (field.getType().equals(
						FieldTypeEnum.DateTime.toString())) {
					// A DateTime value is reformatted from the ISO pattern to day, month name and
					// year, and the raw value stays in the tag for the full-text view.
					if (val != null && !val.equals("")) {
						viewHolder.next_icon.setVisibility(View.VISIBLE);
						viewHolder.value
								.setTag(new String[] { displayName, val });
						viewHolder.value
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										String[] infos = (String[]) v
												.getTag();
										((ListItemDetails) context)
												.addFragment(
														FullTextFragment
																.newInstance(
																		infos[0],
																		infos[1],
																		false),
														true, 0);
									}
								});
						String date_after = ListItemUtils
								.formateDateFromstring(
										"yyyy-MM-dd'T'HH:mm:ssZ",
										"dd-MMMM-yyyy", val);
						viewHolder.value.setText(date_after);
					}
				} else if (field.getType().equals(
						FieldTypeEnum.Boolean.toString())) {
					// Only '0' shows No; any other value shows Yes.
					if (val.equals("0")) {
						val = "No";
					} else {
						val = "Yes";
					}

					viewHolder.value.setText(val);
				} else {
					viewHolder.value.setText(val);
				}
			} else {
				// Note values and long values show with an arrow that opens FullTextFragment; the
				// third tag entry tells the fragment whether the text is HTML. A Note is rendered
				// through Html.fromHtml to plain text in the row, while the fragment gets the
				// markup.
				if (val != null && !val.equals("")) {
					String displayed_val = val;
					displayed_val = ListItemUtils
							.formatFloatIfPossible(val);
					if (field.getType().equals(
							FieldTypeEnum.Note.toString())) {
						Spanned ss = Html.fromHtml(displayed_val);
						viewHolder.value
								.setTag(new String[] { displayName,
										displayed_val.toString(), "TRUE" });
						viewHolder.value.setText(ss.toString());
					} else {
						viewHolder.value
								.setTag(new String[] {
										displayName,
										displayed_val, "FALSE" });
						viewHolder.value.setText(displayed_val);
					}
					viewHolder.next_icon.setVisibility(View.VISIBLE);

					viewHolder.value
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									String[] infos = (String[]) v.getTag();
									boolean isHTML = infos[2]
											.equals("TRUE");
									((ListItemDetails) context).addFragment(
											FullTextFragment.newInstance(
													infos[0], infos[1],
													isHTML), true, 0);

								}
							});
				}

			}
			// Checked after every type branch: an email value replaces the color, text, tag and
			// listener set above, hides the arrow and opens a mail when tapped.
			if (ListItemUtils.isValidEmail(val)) {
				viewHolder.next_icon.setVisibility(View.GONE);
				viewHolder.value
						.setTextColor(context.getResources().getColor(
								R.color.bgTitleBar));
				viewHolder.value.setText(convertTextAsLink(val));
				viewHolder.value.setTag(val);
				viewHolder.value.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String mail_value = (String) v.getTag();
						ListItemUtils.showMail(context, mail_value);
					}
				});
			}
		}
	

		return v;
	}

	/**
	 * Underlines the whole text so that it looks like a link; the click is set by the caller.
	 */
	private SpannableString convertTextAsLink(String text) {
		SpannableString content = new SpannableString(text);
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		return content;
	}

	/**
	 * A BPAGroup has one extra child for the search bar, so an empty group still has 1 row; a
	 * field group has one row per field.
	 */
	public int getChildrenCount(int groupPosition) {
		return collections.get(groupPosition) instanceof BPAGroup ? ((BPAGroup) collections
				.get(groupPosition)).getGroup_items().size() + 1
				: fields.size();
	}

	/**
	 * 1 for BPAGroup rows and 0 for field rows, matching the two types declared by
	 * getChildTypeCount.
	 */
	public int getChildType(int groupPosition, int childPosition) {
		return collections.get(groupPosition) instanceof BPAGroup ? 1 : 0;
	}

	@Override
	public int getChildTypeCount() {
		return 2;
	}

	/**
	 * These widget and row fields are overwritten by each item row bound in getChildView, so they
	 * hold the values of the row bound last.
	 */
	ImageView image1;
	ImageView image2;
	ImageView image3;
	ListObject child_list;
	ImageView addAccount;
	TextView title1;
	TextView detail1;
	TextView detail2;
	private ListItem item;
	String childlist_id;
	/**
	 * Keeps the widgets of a field row, so a recycled view skips findViewById.
	 */
	static class DetailsViewHolder {
		TextView title;
		TextView value;
		ImageView next_icon;
		ImageView custom_icon;
	}
	
	/**
	 * Prefs of the item row bound last; each CustomOnClickListener gets the prefIcons of its own
	 * row when it is created.
	 */
	private LinkedList<String> prefFields; 
	private LinkedList<String> prefIcons;
	private ListItemUtils listItemUtils;
	private BPAGroup list_group;
	/**
	 * Receives the clicks of the shortcut and document icons of item rows; only the overload with
	 * group and child positions acts on them.
	 */
	OnCustomClickListener clicklistener = new OnCustomClickListener() {
		@Override
		public void OnCustomClick(View aView, final int position, final LinkedList<String> shortcutIcons) {
		}

		@Override
		public void OnCustomClick(View aView, int position,
				LinkedList<String> shortcutIcons,
				LinkedHashMap<String, Field> list_fields) {
		}

		@Override
		public void OnCustomClick(View aView, int groupPosition,
				int childPosition, final LinkedList<String> shortcutIcons,
				LinkedHashMap<String, Field> list_fields) {
			// Child positions include the search bar row, so group items are read at
			// childPosition-1. image1 and image2 map to the first and second shortcut icon prefs.
			// listItemUtils is the one of the row bound last, so it gets the clicked row's fields.
			listItemUtils.setFields_todisplay(list_fields);
			switch (aView.getId()) {
			
			case R.id.image1:
				// The icon's title from the prefs is turned into an action position, which is then
				// run on the clicked item.
				int prefPos0 =listItemUtils.getIconPositionByTitle(shortcutIcons.get(0)); 
				listItemUtils.doImageAction(context,prefPos0, 
						(ListItem) collections.get(groupPosition).getGroup_items().get(childPosition-1));
				break;
			case R.id.image2:
				int prefPos1 =listItemUtils.getIconPositionByTitle(shortcutIcons.get(1)); 
				listItemUtils.doImageAction(context,prefPos1,
						(ListItem) collections.get(groupPosition).getGroup_items().get(childPosition-1));
				break;
			case R.id.image3:
				listItemUtils.doImageAction(context, 7,
						(ListItem) collections.get(groupPosition).getGroup_items().get(childPosition-1));
				break;
				
			}
		}
	};
	
	public Object getGroup(int groupPosition) {
		return collections.get(groupPosition);
	}

	public int getGroupCount() {
		return collections.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Title of the parent list, sent to AddUpdateItem as titleParent after a trailing 's' is cut.
	 */
	String parentTitle;
	ListObject list;
	boolean showingFirst = true;
	ContentTypesProviderManager contentPM;
	
	/**
	 * Headers reuse convertView and show the group title. Every header after the first gets an add
	 * button: a tap on a collapsed group expands it, and a tap on an expanded group starts
	 * creating an item in that group's child list.
	 */
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.group_item, null);
		}
		TextView title = (TextView) v.findViewById(R.id.group_title);
		addAccount = (ImageView) v.findViewById(R.id.addAccount);
		title.setText(collections.get(groupPosition).getTitle());
		// The first group never shows the add button.
		if(groupPosition == 0){
			addAccount.setVisibility(View.INVISIBLE);
		}
		else{
			addAccount.setVisibility(View.VISIBLE);
			addAccount.setImageResource(R.drawable.plus_selector);
			addAccount.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if(!expandableList.isGroupExpanded(groupPosition)){
						expandableList.expandGroup(groupPosition);
		                showingFirst = false;
					}else{
						// The child list of this group, not the one of the item rows bound last.
						final ListObject child_list = (ListObject) ((BPAGroup) collections.get(groupPosition)).getParent();
						final String childlist_id = child_list.getID();
						// Without content type support the create screen opens at once, linked to
						// this item through the title_ and id_ extras.
						if(!child_list.isContentSupported()){
							Intent intent = new Intent(context , AddUpdateItem.class);
							intent.putExtra("listname", childlist_id);
							intent.putExtra("isDocList", child_list.isDocList());
							// The trailing 's' is cut from parentTitle itself, so later taps see
							// the shortened title: 'Accounts' becomes 'Account'.
							if (parentTitle != null
									&& parentTitle.length() > 0
									&& parentTitle.charAt(parentTitle.length() - 1) == 's')
								parentTitle = parentTitle.substring(0,
										parentTitle.length() - 1);
							intent.putExtra("titleParent", parentTitle);
							intent.putExtra("title_", currentItemTitle);
							intent.putExtra("id_", currentItemId);
							intent.putExtra("mode", "New");
							context.startActivity(intent);
							context.overridePendingTransition(R.anim.down_in, R.anim.down_out);
						}else if(contentPM.getListContentTypesSize(childlist_id) > 0){
							contentTypeDialog = new Dialog(context);
							contentTypeDialog.setContentView(R.layout.simple_list);
							ListView lv = (ListView) contentTypeDialog.findViewById(R.id.lv);
							final BPASimpleListAdapter mAdapter = new BPASimpleListAdapter(context, R.layout.settings_item,
									contentPM.getListContentTypes(childlist_id));
							lv.setAdapter(mAdapter);
							contentTypeDialog.setCancelable(true);
							contentTypeDialog.setTitle(context.getResources().getString(R.string.select_content));
									lv.setOnItemClickListener(new OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> parent,
												View v, int position, long id) {
											hidePopupIfNeeded();
											// position indexes a new getListContentTypes result,
											// so that call has to return the types in the same
											// order as the list given to the adapter.
											final ListContentType selected_ct = (ListContentType) contentPM.getListContentTypes(childlist_id).get(position);
											Intent intent = new Intent(context, AddUpdateItem.class);
											intent.putExtra("listname", child_list.getID());
											intent.putExtra("isDocList",
													mManager.isDocList(child_list));
											intent.putExtra("content_name", selected_ct.getName());
											intent.putExtra("content_id", selected_ct.getID());
											intent.putExtra("title_", currentItemTitle);
											intent.putExtra("id_", currentItemId);
												intent.putExtra("mode", "New");
											context.startActivity(intent);
											context.overridePendingTransition(R.anim.down_in, R.anim.down_out);	
										}
									});
							contentTypeDialog.show();
						}
						
						showingFirst = true;

					}
					
				}
			});
		}
		
		return v;
	}
	
	/**
	 * The open content type dialog, or null when none is open.
	 */
	private Dialog contentTypeDialog;
	@Override
	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Reads the ows_<name> attribute of the group's item for the field stored under key. For a
	 * Lookup field not named URL Path, everything up to the first '#' is dropped. An unknown key,
	 * a group that is not a BPAItemGroup or a missing attribute gives an empty string.
	 */
	private String getAttributeValue(int groupPos, String key) {
		try {
			Field field = currentListFields.get(key);
			String fieldName = field.getName();
			if (fieldName != null) {
				String value = ((BPAItemGroup) collections.get(groupPos))
						.getListItem().getAttributes().get("ows_" + fieldName);
				if (value != null) {
					// With no '#', indexOf gives -1, so the substring starts at 0 and the whole
					// value is kept.
					if (field.getType().equals(FieldTypeEnum.Lookup.toString())
							&& !field.getDisplayName().equalsIgnoreCase(
									"URL Path"))
						value = value.substring(value.indexOf("#") + 1);
					return value;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Clearing the field after dismiss makes a second call do nothing.
	 */
	private void hidePopupIfNeeded() {
		if (contentTypeDialog != null) {
			contentTypeDialog.dismiss();
			contentTypeDialog = null;
		}
	}
	
	/**
	 * True from the start of a search until cancelSearchMode; while it is set, allItems holds the
	 * unfiltered items of the group at _groupPosition.
	 */
	private boolean isSearchMode = false;
	private LinkedList<IBPAItem> allItems;
	AutoCompleteTextView search ;
	ImageView cancelSearch ;
	private BPAView current_view = null ;
	private String keyword = "";
	
	/**
	 * Puts allItems back into the group at _groupPosition, so it needs a finished search that has
	 * filled allItems; it also hides the cancel icon and the keyboard.
	 */
	private void cancelSearchMode(){
		isSearchMode = false;
		cancelSearch.setVisibility(View.GONE);
		ViewHelper.hideKeyBoardFromWindow(context, search);
		((BPAGroup) collections.get(_groupPosition)).setGroup_items(allItems);
		notifyDataSetChanged();
	}
	
	
	/**
	 * Filters the searched group off the UI thread and swaps the matches in on the UI thread. The
	 * group comes from _groupPosition and the filter from keyword, both set before execute.
	 */
	private class SearchLocalItems extends AsyncTask<String, Void, LinkedList<IBPAItem>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (searchItems == null) {
				searchItems = new ListObject();
			}
		}

		@Override
		protected LinkedList<IBPAItem> doInBackground(String... params) {
			// items collects the matches; allItems is rebuilt from the group's current items on
			// each run.
			LinkedList<IBPAItem> items = new LinkedList<IBPAItem>();
			allItems = new LinkedList<IBPAItem>();
			// The searched group's own list; the adapter fields belong to the rows bound last.
			ListObject child_list = (ListObject) ((BPAGroup) collections.get(_groupPosition)).getParent();
			String childlist_id = child_list.getID();
			ArrayList<String> prefs = new ArrayList<String>();
			if (BPAPrefsManager.getInstance(context).getSearchSettingsPref(child_list.getID()) != null) {
				prefs.addAll(BPAPrefsManager.getInstance(context)
						.getSearchSettingsPref(child_list.getID()));
			}
			fieldsPM.getAllListFields(child_list.getID());
			
			Field lookup_field = fieldsPM.getLookupFieldByList(child_list.getID(), list.getID());
			Log.e(TAG , ">>>> lookup_field "+lookup_field+" ... "+child_list.getID()+" ... "+ list.getID());
            Log.e(TAG, ">>>currentItem.getAttributes getShowField CHILD------"	+ currentItem.getAttributes().get("ows_"+ lookup_field.getShowField()));
            Log.e(TAG, ">>>currentItem.getAttributes getShowField CHILD------"	+ lookup_field.getShowField());
			LinkedHashMap<String, Field> list_fields = FieldsProviderManager.getInstance(context).getAllListFields(childlist_id);
			// Counts the group items only, since getChildrenCount includes the search bar row.
			for (int i = 0; i < getChildrenCount(_groupPosition)-1; i++) {
				ListItem item  = ((ListItem)((BPAGroup) collections.get(_groupPosition)).getGroup_items().get(i));
				ContentTypesProviderManager contentPM = new ContentTypesProviderManager(context);
				LinkedList<String> prefFields, prefIcons;
				String contenttype_Name;
				String content_id;
				// Prefs are chosen the same way as for the item rows in getChildView.
				if (child_list.isContentSupported() && (contentPM.getListContentTypesSize(childlist_id)>0)){
					contenttype_Name = item.getAttributes().get("ows_ContentType");
					content_id = contentPM.getContentTypeByName(item.getListID(), contenttype_Name);
					prefFields = BPAPrefsManager.getInstance(context).getDisplayedContentFieldsPref(childlist_id, content_id);
					prefIcons = BPAPrefsManager.getInstance(context).getContentShortcutIconPref(childlist_id, content_id);
				}
				else{
					prefFields = BPAPrefsManager.getInstance(context).getDisplayedFieldsPref(childlist_id);
					 prefIcons = BPAPrefsManager.getInstance(context).getShortcutIconPref(childlist_id);
				}
				Iterator<String> field_iterator = prefFields.iterator();
				// Only the formatted first displayed field is searched, ignoring case: keyword
				// 'ber' matches the title 'Bergen'. An item without display prefs goes into
				// neither list, and an item whose title is null is kept in allItems but never
				// matches.
				if (field_iterator.hasNext()) {
						String next = field_iterator.next();
						Field f = ListItemUtils
								.getAttributeField(item, next,
										list_fields);
						String title = ListItemUtils
								.getAttributeValue(item, next,
										list_fields);
						title = ListItemUtils.getFormattedFieldValue(
								f, title);
						allItems.add(item);
						if(title == null) {
							continue;
						}
						if(title.toLowerCase().contains(keyword.toLowerCase())){
							items.add(item);
						}
				}

			}
			
		    SoapHelper.ignoreBack = true;
			
			return items;
		}

		@Override
		protected void onPostExecute(LinkedList<IBPAItem> result) {
			super.onPostExecute(result);
			if (result != null) {
				((BPAGroup) collections.get(_groupPosition)).setGroup_items(result);
				notifyDataSetChanged();
			}

		}

	}
}

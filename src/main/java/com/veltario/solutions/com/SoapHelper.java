/*
 * Talks to a server's list, view, user-group, web and copy SOAP services and turns the replies
 * into app entities such as fields, content types, lists, items, views, users and sub-sites. Most
 * public methods follow the same path. They build a SoapObject request from the site URL plus a
 * service suffix and the site account, send it through sendGenericSoapRequest (GetList uses
 * sendGenericSoapRequest2), and walk the returned SoapObject tree. Entities are often filled
 * reflectively by calling "set" plus each XML attribute name. Parsed fields and choices are
 * written through the provider managers. Static state is shared by all calls: fallback
 * credentials, the last transport (so it can be cancelled), and the shouldStop and ignoreBack
 * flags. Non-sync requests stop the background sync before they send. authenticationRequest is the
 * one plain HTTP call: it posts the credentials and parses a JSON list of sites.
 */
package com.veltario.solutions.com;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.veltario.solutions.dao.ChoicesProviderManager;
import com.veltario.solutions.dao.FieldsProviderManager;
import com.veltario.solutions.dao.ListsProviderManager;
import com.veltario.solutions.dao.SiteProviderManager;
import com.veltario.solutions.entities.Account;
import com.veltario.solutions.entities.BPAGroup;
import com.veltario.solutions.entities.BPAItemEnum;
import com.veltario.solutions.entities.BPAUser;
import com.veltario.solutions.entities.BPAView;
import com.veltario.solutions.entities.Choice;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.FieldTypeEnum;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.ItemToAdd;
import com.veltario.solutions.entities.ListContentType;
import com.veltario.solutions.entities.ListItem;
import com.veltario.solutions.entities.ListObject;
import com.veltario.solutions.entities.Site;
import com.veltario.solutions.utils.ApplicationHelper;
import com.veltario.solutions.utils.BPAManager;
import com.veltario.solutions.utils.BPAPrefsManager;
import com.veltario.solutions.utils.ListItemUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.AttributeInfo;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds only static members, so all callers share the credential fallbacks, the transport
 * reference and the two flags declared below.
 */
public class SoapHelper {
	private static final String TAG = SoapHelper.class.getSimpleName();
	/**
	 * The namespace.
	 */
	private static String NAMESPACE = "http://schemas.microsoft.com/sharepoint/soap/";
	/**
	 * The url suffix.
	 */
	private static String URL_SUFFIX = "/_vti_bin/Lists.asmx";

	/**
	 * Each suffix is appended to Site.getUrl() to reach one service; this one serves
	 * GetUserCollectionFromSite, and VIEWS_SUFFIX serves getListViews and getView.
	 */
	private static String GROUP_SUFFIX = "/_vti_bin/UserGroup.asmx";
	private static String VIEWS_SUFFIX = "/_vti_bin/Views.asmx";

	/**
	 * Used only by getSubSites for the GetWebCollection call.
	 */
	private static String WEB_SUFFIX = "/_vti_bin/webs.asmx";

	/**
	 * Used by uploadAttachment both as the request endpoint and as the second destination URL.
	 */
	private static String UPLOAD_SUFFIX = "/_vti_bin/Copy.asmx";

	/**
	 * Static fallback credentials, written by checkForSPSites, getListViews, getView and
	 * GetUserCollectionFromSite, and filled from the stored account by initLoginPasswordIfNeeded
	 * when both are empty; methods that declare a local login variable shadow this field.
	 */
	private static String login = "";
	private static String pwd = "";

	/**
	 * Internal field name that parseFieldsResponse drops from the result map and the database even
	 * when the field passes every visibility check.
	 */
	public static final String FIELD_NAME_URL_PATH = "FileRef";
	
	/**
	 * Display name that keeps a field in parseFieldsResponse even when its Hidden attribute is not
	 * FALSE.
	 */
	public static final String FIELD_URL_PATH = "URL Path";

	/**
	 * Display names that parseFieldsResponse always excludes, whatever their Hidden attribute
	 * says.
	 */
	public static final String[] test_fields = { "App Created By", "App Modified By", "Edit", "Item Child Count",
			"Folder Child Count", "Source Version (Converted Document)", "Source Name (Converted Document)"};

    /**
     * Read inside the authenticationRequest site loop; when true that method returns null instead
     * of a partial list.
     */
    public static boolean shouldStop = false;
    /**
     * Copied into the transport by both send methods and reset to false after every send, so
     * setting it affects only the next request; the search methods set it just before sending.
     */
    public static boolean ignoreBack = false;

	/**
	 * Function checks if FedAuth and rtFa cookies exist for site and it return HeaderProperty based on this cookies
	 * @param selected_site - Site object
	 * @return list of HeaderProperty
	 */
	private static List<HeaderProperty> getCookieHeaders(Site selected_site){
		// Stays null unless both cookies are present, so callers pass a null header list and the
		// transport sends no Cookie header.
		List<HeaderProperty> headerList = null;
		if(selected_site.getFedAuth_cookie() != null && selected_site.getRtFa_cookie() != null){
			headerList = new ArrayList<HeaderProperty>();
			// Both cookies go into one Cookie header, e.g. rtFa value A and FedAuth value B give
			// "rtFa=A; FedAuth=B".
			HeaderProperty headerPropertySessionId = new HeaderProperty("Cookie", 
					"rtFa=" + selected_site.getRtFa_cookie() + "; FedAuth="+ selected_site.getFedAuth_cookie());
			headerList.add(headerPropertySessionId);      
		}
		return headerList;
	}

    /**
     * Fetches the field definitions of one content type of a list and always saves them; any
     * exception, including a cast failure on an unexpected reply, is printed and the empty map is
     * returned.
     */
    public static HashMap<String,Field> GetListContentType(Context ctx, Site site, String listName, String contentTypeId){
        final String url = site.getUrl() + URL_SUFFIX;
        String login = site.getUser_account().getLogin();
        String passw = site.getUser_account().getPassword();

        SoapObject request = new SoapObject(NAMESPACE, "GetListContentType");
        request.addProperty("listName", listName);
        request.addProperty("contentTypeId", contentTypeId);

        SoapObject result;

        HashMap<String,Field> bpa_fields = new HashMap<String, Field>();

        try{
            // isSyncRequest is false, so this user-facing call stops any running sync before
            // sending.
            result = sendGenericSoapRequest(NAMESPACE,request,url,login,passw,"GetListContentType",false,getCookieHeaders(site),false);
            if(result != null){
                // Reply path is GetListContentTypeResult, then ContentType, then its Fields child;
                // each cast throws if the server returns a different shape.
                SoapObject fields_list = (SoapObject)((SoapObject)result.getProperty("GetListContentTypeResult")).getProperty("ContentType");
                SoapObject fields = (SoapObject)fields_list.getProperty("Fields");
                // Passing the content type id makes the cleanup step in parseFieldsResponse
                // compare against that content type's stored fields rather than the whole list's.
                bpa_fields = parseFieldsResponse(ctx,listName, fields,contentTypeId,true);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Empty map when the reply was null or parsing failed, never null.
        return bpa_fields;
    }

	/**
	 * Lists the content types of a list as ListContentType entities, skipping Folder; unlike
	 * GetListContentType there is no catch around the parse, so a reply of unexpected shape throws
	 * to the caller.
	 */
	public static ArrayList<IBPAItem> GetListContentTypes(Site site, String listName){
		final String url = site.getUrl() + URL_SUFFIX;
		String login = site.getUser_account().getLogin();
		String passw = site.getUser_account().getPassword();

		SoapObject request = new SoapObject(NAMESPACE, "GetListContentTypes");
		request.addProperty("listName", listName);
		// An empty contentTypeId is sent along with the list name.
		request.addProperty("contentTypeId", "");

		SoapObject result = null;

		// A null result covers transport errors, SOAP faults and primitive replies alike; the
		// method then returns an empty list.
		result = sendGenericSoapRequest(NAMESPACE, request, url, login, passw,
				"GetListContentTypes", false, getCookieHeaders(site),false);

		ArrayList<IBPAItem> content_types = new ArrayList<IBPAItem>();
		// Each child of ContentTypes is one content type element whose XML attributes carry its
		// properties.
		if(result != null) {
			SoapObject content_types_list = (SoapObject) ((SoapObject) result.getProperty("GetListContentTypesResult")).getProperty("ContentTypes");
            for(int i = 0; i<content_types_list.getPropertyCount(); i++){
                SoapObject so = (SoapObject)content_types_list.getProperty(i);
                ListContentType content_type = new ListContentType();
                // Each attribute name selects a String setter, e.g. attribute Name calls setName;
                // attributes with no such setter raise NoSuchMethodException, which is printed and
                // skipped so the rest still apply.
                for(int j=0;j<so.getAttributeCount();j++){
                    AttributeInfo pi = new AttributeInfo();
                    so.getAttributeInfo(j, pi);
                    try {
                        final Method set_method = ListContentType.class.getDeclaredMethod("set".concat(pi.name),String.class);
                        set_method.setAccessible(true);
                        set_method.invoke(content_type, pi.getValue());
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
                // Folder is matched case-insensitively, so "folder" is dropped as well.
                if((!content_type.getName().equalsIgnoreCase("Folder"))){
                    //check if content type is "Folder" and
					//we don't need to add it into content type list
                    content_type.setListId(listName);
                    content_types.add(content_type);
                    Log.i(TAG, ">>> content_types names: " + content_type.getName());
                }
            }
        }
		return content_types;
	}

	/**
	 * Get list
	 */
	public static LinkedHashMap<String, Field> GetList(Context ctx, Site site, String listName, boolean saveInDB) {

		// Loads a list's schema with GetList, records whether the list supports content types and
		// parses the fields; it goes through sendGenericSoapRequest2, so unlike most calls here it
		// neither stops a running sync nor replaces the shared transport.
		final String url = site.getUrl() + URL_SUFFIX;
		String login = site.getUser_account().getLogin();
		String passw = site.getUser_account().getPassword();
		Log.e(TAG, ">>> url site List: " + url);

		SoapObject request = new SoapObject(NAMESPACE, "GetList");
        Log.e("SoapHelper ", "ListName == " + listName);
		request.addProperty("listName", listName);
		SoapObject result = null;
		SoapObject fields_list = null;
		SoapObject fields = null;
		LinkedHashMap<String, Field> bpa_fields = new LinkedHashMap<String, Field>();
		// A null result leaves the empty map, and the stored fields are then not reconciled.
		result = sendGenericSoapRequest2(NAMESPACE, request, url, login, passw, "GetList",false,getCookieHeaders(site));
		if (result != null) {
			fields_list = (SoapObject)((SoapObject) result.getProperty("GetListResult")).getProperty("List");
			fields = (SoapObject)fields_list.getProperty("Fields");
			// Flags is parsed as a decimal long, so a non-numeric value throws
			// NumberFormatException to the caller.
			if ((fields_list.hasAttribute("Flags"))) {
				long flags = Long.parseLong(fields_list.getAttributeAsString("Flags"));
				long contentTypesFlag = 0x00400000L;
				// The flags are masked to their low 32 bits and tested for the content-types bit,
				// e.g. flags 4194305 contain it, while 4096 does not; only true is ever stored, so
				// a list that loses the bit keeps its earlier stored value.
				boolean isSupported = (contentTypesFlag & 0xFFFFFFFFL & flags) != 0;
				if (isSupported) {
					ListsProviderManager.getInstance(ctx).setListContentSupport(listName, true);
				}
			}
			// contentTypeId is null here, so stored fields of the whole list that are absent from
			// this reply are deleted.
			bpa_fields = parseFieldsResponse(ctx,listName, fields,null,saveInDB);
            Log.e("SoapHelper ", " ########### ListName ######## == " + listName);
            Log.e("SoapHelper ", " ########### bpa_fields Size ######## == " + bpa_fields.size());
		}
		return bpa_fields;
	}

	/**
	 * Get List of child fields
	 */
	public static LinkedHashMap<String, Field> GetChildList(Context ctx, Site site, String listName, String itemName, boolean saveInDB) {

		// Same request and parsing as GetList plus an itemName property, and it also uses the send
		// path that leaves sync running.
		String url = site.getUrl() + URL_SUFFIX;
		String login = site.getUser_account().getLogin();
		String passw = site.getUser_account().getPassword();

		SoapObject request = new SoapObject(NAMESPACE, "GetList");
		request.addProperty("listName", listName);
		// The only difference from GetList's request body.
		request.addProperty("itemName", itemName);
		SoapObject result = null;
		SoapObject fields_list = null;
		SoapObject fields = null;
		LinkedHashMap<String, Field> bpa_fields = new LinkedHashMap<String, Field>();
		result = sendGenericSoapRequest2(NAMESPACE, request, url, login, passw, "GetList",false,getCookieHeaders(site));
		if (result != null) {
			fields_list = (SoapObject)((SoapObject) result.getProperty("GetListResult")).getProperty("List");
			fields = (SoapObject) fields_list.getProperty("Fields");
			if ((fields_list.hasAttribute("Flags"))) {
				long flags = Long.parseLong(fields_list.getAttributeAsString("Flags"));
				long contentTypesFlag = 0x00400000L;
				boolean is_supported = (contentTypesFlag & 0xFFFFFFFFL & flags) != 0;
				if (is_supported) {
					ListsProviderManager.getInstance(ctx).setListContentSupport(listName,true);
				}
			}
			bpa_fields = parseFieldsResponse(ctx,listName, fields,null,saveInDB);
		}
		return bpa_fields;
	}
	
	/**
	 * Get the set of checked fields
	 * 
	 * @param fields
	 *            - list of field
	 * @return set of checked field
	 */
	public static Set<String> getSetFieldChecked(ArrayList<IBPAItem> fields) {
		// Every element is cast to Field, so a non-Field item throws ClassCastException; duplicate
		// names collapse in the returned set and its order is not kept.
		ArrayList<String> c_fields = new ArrayList<String>();
		for (IBPAItem f : fields) {
			c_fields.add(((Field) f).getName());
		}
		return new HashSet<String>(c_fields);
	}

	/**
	 * 
	 * @param fields
	 *            - SoapObject to be parsed SoapObject "fields" in "fields_list"
	 */

	public static LinkedHashMap<String, Field> parseFieldsResponse(Context ctx,
			String listName, SoapObject fields, String contentTypeId,boolean saveInDB) {
		
		// Builds the visible fields of a list from a Fields element, optionally saves them and
		// their choices, and then deletes stored fields that no longer appear; this flag records
		// that a field displayed as Title was accepted, so a later computed Title is rejected.
		boolean isTitleAdded = false;
		// Insertion order follows the server's field order and keys are internal names, so a later
		// field with the same name replaces the earlier one.
		LinkedHashMap<String, Field> bpa_fields = new LinkedHashMap<String, Field>();

		// Both managers are closed at the end of the method after the cleanup step.
		FieldsProviderManager fieldsPM = new FieldsProviderManager(ctx);
		ChoicesProviderManager choicesPM = new ChoicesProviderManager(ctx);
		for (int i = 0; i < fields.getPropertyCount(); i++) {
			SoapObject so = (SoapObject) fields.getProperty(i);
			Field field = new Field();
			for (int j = 0; j < so.getAttributeCount(); j++) {
				AttributeInfo pi = new AttributeInfo();
				so.getAttributeInfo(j, pi);
				
				// Logs every attribute name, value and type while parsing, one line per attribute.
				Log.e("$$$$******$$$$", pi.name.trim() + " value: " + pi.getValue()
						+ "  pi.getType()  " + pi.getType() + "    pi " + pi);
				
				try {
					// Setter failures are swallowed silently here, so attributes with no matching
					// Field setter just do not reach the Field.
					final Method set_method = Field.class.getDeclaredMethod("set".concat(pi.name),String.class);
					set_method.setAccessible(true);
					set_method.invoke(field, pi.getValue());
				} catch (NoSuchMethodException e) {
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			}

			// Only fields with child elements can carry FieldRefs or CHOICES; attribute-only
			// fields skip this block.
			if (so.getPropertyCount() > 0) {
				if (so.hasProperty("FieldRefs")) {
					ArrayList<String> refs = new ArrayList<String>();
					SoapObject fieldRefs = (SoapObject) so
							.getProperty("FieldRefs");
					if (fieldRefs.getPropertyCount() > 0) {
						for (int f = 0; f < fieldRefs.getPropertyCount(); f++) {
							String fieldName = "";
							// A reference can come as an element with a Name attribute or as plain
							// text; any other node type adds an empty string so the list keeps one
							// entry per child.
							if (fieldRefs.getProperty(f) instanceof SoapObject)
								fieldName = (String) ((SoapObject) fieldRefs
										.getProperty(f)).getAttribute("Name");
							else if (fieldRefs.getProperty(f) instanceof SoapPrimitive)
								fieldName = ((SoapPrimitive) fieldRefs
										.getProperty(f)).toString();
							refs.add(fieldName);
						}
					}
					field.setFieldRefs(refs);
				}
				if (so.hasProperty("CHOICES")) {
					ArrayList<IBPAItem> choices_list = new ArrayList<IBPAItem>();
					SoapObject field_choices = (SoapObject) so.getProperty("CHOICES");
					if (field_choices.getPropertyCount() > 0) {
						for (int choiceIndex = 0; choiceIndex < field_choices.getPropertyCount(); choiceIndex++) {
							String choiceId;
							String choiceTitle;
							// Only text choices are read; choice children of any other node type
							// are skipped without a placeholder.
							if (field_choices.getProperty(choiceIndex) instanceof SoapPrimitive) {

								SoapPrimitive prim = (SoapPrimitive) field_choices.getProperty(choiceIndex);

								// Without a separator the position becomes the id, e.g. a plain
								// "Closed" at position 1 gets id "1" and title "Closed"; with ";#"
								// the first two tokens from ListItemUtils.getTokens become id and
								// title.
								choiceId = String.valueOf(choiceIndex);
								choiceTitle = prim.toString();
								if (prim.toString().contains(";#")) {

									String[] values =  ListItemUtils.getTokens(prim.toString(), ";#");

									choiceId = values[0];
									choiceTitle = values[1];
								}
								// Each choice is tied to the field ID, the list and the URL of the
								// site currently selected in BPAManager, which must be a Site or
								// the cast throws.
								Choice choice = new Choice(choiceId, choiceTitle, field.getID(), listName, ((Site) BPAManager
										.getInstance().getSelectedItem()).getUrl());
								choices_list.add(choice);
								if (saveInDB)
									choicesPM.insertOrUpdateFieldChoice(choice);
							}
						}
					}
					field.setChoices(choices_list);
				}
			}

			// A field is kept only if all hold: Hidden is absent or exactly FALSE (or the display
			// name is URL Path); its display name is not in test_fields; it is not a computed
			// Name; an internal name containing URL has type Url; it is not a computed Title after
			// Title was accepted; and no key already contains Title when its internal name does.
			// Example: Title first, then LinkTitle is dropped because key Title exists. Order
			// matters, since the last two checks depend on earlier fields.
			if (((!so.hasAttribute("Hidden") || (so.hasAttribute("Hidden") && so.getAttribute("Hidden").equals("FALSE"))) || field
					.getDisplayName().equals(FIELD_URL_PATH))
					&& (!Arrays.asList(test_fields).contains(field.getDisplayName()))
					&& (!(field.getDisplayName().equals("Name") && field.getType().equals("Computed")))
					// avoid to add url field with type the different from url
					&& (!(field.getName().contains("URL")) || field.getType().equals(FieldTypeEnum.Url.toString()))
					&& (!(field.getDisplayName().equals("Title") && isTitleAdded && field
							.getType().equals("Computed")))
					&& (!(field.getName().contains("Title") && isMapContainsKey(bpa_fields, "Title")))
			) {

				// Set before the FileRef exclusion, so a Title that passes the filter always
				// counts.
				if (field.getDisplayName().equals("Title")) {
					isTitleAdded = true;
				}

				// adding field to list
				field.setParentList(listName);

				// A field named FileRef may pass the filter through the URL Path exemption but is
				// still never returned or saved.
				if (!field.getName().equals(FIELD_NAME_URL_PATH)) {
					bpa_fields.put(field.getName(), field);
					if (saveInDB)
						fieldsPM.insertOrUpdateField(field);
				}
			}
		}
		// Runs whether or not saveInDB is set: every stored key absent from bpa_fields has its
		// field deleted, e.g. stored A, B, C and a reply of A, C deletes B; an empty reply deletes
		// every stored field for the list or content type.
		try {
			LinkedHashMap<String,Field> localFields;
			//case for default content type "Item"
			if(contentTypeId == null){
				localFields = fieldsPM.getAllListFields(listName);
			}else{
				localFields = fieldsPM.getAllContentTypesFields2(listName, contentTypeId);
			}
			for (String fieldKey : localFields.keySet()) {
				if (!bpa_fields.containsKey(fieldKey)) {
					fieldsPM.deleteField(localFields.get(fieldKey).getID());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Exceptions from the cleanup are printed and swallowed, so closing still happens after
		// them.
		fieldsPM.close();
		choicesPM.close();
		return bpa_fields;
	}

	/**
	 * Matches by substring, not equality, e.g. a key "LinkTitle" contains "Title" and returns
	 * true; an empty map returns false.
	 */
	static boolean isMapContainsKey(LinkedHashMap<String, Field> hashmap,
			String keyPart) {
		Set<String> keys = hashmap.keySet();
		for (String key : keys) {
			if (key.contains(keyPart)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the visible lists of the current site, skipping the BPA and BTK
	 * lists
	 * 
	 * @param site
	 *            - selected site
	 * @return collection of list
	 */
	public static BPAGroup getCollectionList(Site site) {
		// Always returns a group titled Lists; when the request fails or its result is missing,
		// the group's items are never set.
		String request_url = site.getUrl() + URL_SUFFIX;
		String login = site.getUser_account().getLogin();
		String passw = site.getUser_account().getPassword();
        // Only the static fallback credentials are touched; the request below uses the local login
        // and password.
        initLoginPasswordIfNeeded(site.getUrl());

		SoapObject lists_soap_obj = null;
		SoapObject request = new SoapObject(NAMESPACE, "GetListCollection");

		SoapObject lists = sendGenericSoapRequest(NAMESPACE, request,
				request_url, login, passw, "GetListCollection",false,getCookieHeaders(site), false);

		BPAGroup collection;
		// Reply path is GetListCollectionResult, then Lists, whose children are one element per
		// list.
		if (lists != null) {
			lists_soap_obj = (SoapObject) ((SoapObject) lists.getProperty("GetListCollectionResult")).getProperty("Lists");
		}
		// Created whether or not the reply arrived, so callers always receive a group object.
		collection = new BPAGroup();
		collection.setTitle("Lists");
		collection.setType("lists");

		if (lists_soap_obj != null) {
			LinkedList<IBPAItem> shLists = new LinkedList<IBPAItem>();
			for (int i = 0; i < lists_soap_obj.getPropertyCount(); i++) {
				SoapObject so = (SoapObject) lists_soap_obj.getProperty(i);
				ListObject listObject = new ListObject();
                listObject.setBPAtype(BPAItemEnum.list.toString());
				for (int j = 0; j < so.getAttributeCount(); j++) {
					AttributeInfo pi = new AttributeInfo();
					so.getAttributeInfo(j, pi);
					try {
						// Attributes such as Title and Hidden reach ListObject only when a String
						// setter of that exact name exists; others are logged and skipped.
						final Method set_method = ListObject.class.getDeclaredMethod("set".concat(pi.name),String.class);
						set_method.setAccessible(true);
						set_method.invoke(listObject, pi.getValue());
					} catch (NoSuchMethodException e) {
						Log.e("ERROR", "NoSuchMethodException =" + e.getMessage());
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						Log.e("ERROR", "IllegalArgumentException =" + e.getMessage());
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						Log.e("ERROR", "IllegalAccessException =" + e.getMessage());
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						Log.e("ERROR", "InvocationTargetException =" + e.getMessage());
						e.printStackTrace();
					}
				}
				// Skips lists without a title, lists whose title starts with BPA, BTK, bpa or btk
				// (only those exact casings, so "Bpa" is kept), and lists whose Hidden is not
				// false in any casing.
				if ((listObject.getTitle() != null) && (!listObject.getTitle().startsWith("BPA")) && (!listObject.getTitle().startsWith("BTK"))
						&& (!listObject.getTitle().startsWith("btk")) && (!listObject.getTitle().startsWith("bpa"))
						&& (listObject.getHidden().equalsIgnoreCase("False"))) {
					// The site URL is stored on each kept list so it can be matched back to its
					// site later.
					listObject.setSite_url(site.getUrl());
					shLists.add(listObject);
				}
			}
			collection.setGroup_items(shLists);
		}
		return collection;
	}

	/**
	 * Gets the child lists.
	 * 
	 * @param list_id
	 *            - list id for which we get the child lists
	 * @param ctx
	 *            - context
	 * @return HashMap - child list title to child list
	 */
	public static HashMap<String, ListObject> getChildLists(String list_id, Context ctx) {

		// Finds the lists of the selected site that hold a lookup field pointing at list_id, keyed
		// by list title, so two lists with the same title collapse into one entry.
		HashMap<String, ListObject> child_lists = new HashMap<String, ListObject>();
		Log.d(TAG, "Current site url: " + ((Site) BPAManager.getInstance().getSelectedItem()).getUrl());

		// Uses lists already stored locally for the site selected in BPAManager; no list
		// collection request is made here.
		ArrayList<IBPAItem> site_lists = ListsProviderManager.getInstance(ctx).getAllSiteLists(
				((Site) BPAManager.getInstance().getSelectedItem()).getUrl());

		FieldsProviderManager fieldsBdManager = new FieldsProviderManager(ctx);
		String request_id = "";

		for (IBPAItem list : site_lists) {
			request_id = list.getID();

			// The list itself is excluded by id, compared without regard to case.
			if (!request_id.equalsIgnoreCase(list_id)) {
				// A list with no stored fields triggers a GetList network call that saves them, so
				// the lookup check below has data to read.
				if (fieldsBdManager.getListFieldsSize(request_id) == 0) {
					// load the list fields if they are not stored yet
					SoapHelper.GetList(ctx, ((Site) BPAManager.getInstance().getSelectedItem()), request_id, true);
				}
				// Only lookup fields are read back from storage for the candidate list.
				ArrayList<Field> fields_to_check = fieldsBdManager.getLookupFields(request_id);

				for (Field field : fields_to_check) {
					// Several matching fields put the same list again under the same title, which
					// leaves the map unchanged.
					if (field.getList().equalsIgnoreCase(list_id)) {
						child_lists.put(list.getTitle(), (ListObject) list);
					}
				}
			}
		}
		Log.v(TAG, "child list size: " + child_lists.size());
		return child_lists;
	}

	/**
	 * check the existence of GetListCollection service, SharePoint services,
	 * and the compliance with password
	 *
	 * @return boolean value
	 */
	public static boolean checkForSPSites(Site site) {
		// Probes the list service with GetListCollection and reports true only for a status of 200
		// or 403, storing that code on the site; any other status or any exception returns false
		// and leaves the code unchanged.
		boolean result = false;
		String request_url = site.getUrl() + URL_SUFFIX;
		// Writes the shared static credentials, which later calls to initLoginPasswordIfNeeded
		// will then find non-empty.
		login = site.getUser_account().getLogin();
		pwd = site.getUser_account().getPassword();

		SoapObject request = new SoapObject(NAMESPACE, "GetListCollection");

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER12);
		envelope.bodyOut = request;
		envelope.setOutputSoapObject(request);
		envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
		envelope.dotNet = true;
		envelope.setAddAdornments(false);
		envelope.implicitTypes = true;

		// Uses a local transport, so shutDownRequest cannot cancel this probe; the timeout
		// argument is in milliseconds from getRequestTimeout.
		NtlmTransport httpTransport = new NtlmTransport(request_url, 80, "",
                getRequestTimeout(), true, false);

		Log.e("checkForSPSites ", "login =  " + login);

		httpTransport.setCredentials(request_url, login, pwd, "", "");
		httpTransport.debug = true;
		String soap_action = NAMESPACE + "GetListCollection";
		try {

			// The transport returns a list whose first element is read as the HTTP status string,
			// with no header list sent.
			List list_result = httpTransport.call(soap_action, envelope, null);

			// 403 counts as success, e.g. a status "403" sets result true and code 403, while
			// "401" returns false.
			if (list_result.get(0).equals("200") || list_result.get(0).equals("403")) {
				result = true;
				site.setResult_code(Integer.parseInt((String) list_result.get(0)));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

    /**
     * Posts Login and Pass form fields to the authentication URL from preferences and returns one
     * of four things: a LinkedList of Site items on success, an exception message string on
     * protocol or I/O failure, the response body without double quotes when it is not a JSON
     * array, or null when shouldStop is raised during parsing.
     */
    public static Object authenticationRequest(String user_login,
                                               String password) {

        LinkedList<IBPAItem> sites = null;

		// A new client is created on every call, with no timeout configured here.
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(
                BPAPrefsManager.getInstance(ApplicationHelper.getInstance()).getAuthUrl());

		try {
			List<NameValuePair> urlParameters = new ArrayList<NameValuePair>(2);
			urlParameters.add(new BasicNameValuePair("Login", user_login));
			urlParameters.add(new BasicNameValuePair("Pass", password));
			// If encoding fails only a log line is written, and the POST is sent without a body.
			httpPost.setEntity(new UrlEncodedFormEntity(urlParameters));
		} catch (UnsupportedEncodingException e1) {
            Log.e(TAG, "UnsupportedEncodingException..");
		}

		// Kept outside the try so the JSONException handler can still return the raw body.
		StringBuilder sb = new StringBuilder();
		HttpResponse response;
        Object result;
		try {
			response = httpClient.execute(httpPost);

			HttpEntity entity = response.getEntity();

			InputStream is = null;

			System.out.println("Response Code : "
					+ response.getStatusLine().getStatusCode());
			System.out.println("Response: "
					+ response.getStatusLine().getReasonPhrase());
			// The entity is read fully before parsing; reader and stream are closed in the finally
			// block even when reading fails.
			if (response != null) {

				is = entity.getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));

				String line = null;

				try {

					while ((line = reader.readLine()) != null) {
						// Each line is re-terminated with a newline, so multi-line bodies keep
						// their line structure.
						sb.append(line + "\n");
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						reader.close();
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			// A body that is not a JSON array throws JSONException and falls to the raw-body
			// branch below.
			JSONArray sitesObj = new JSONArray(
					sb.toString());

				sites = new LinkedList<IBPAItem>();
				for (int i = 0; i < sitesObj.length(); i++) {
					JSONObject siteObj = sitesObj.getJSONObject(i);
					// Storing each json item in variable
					String id = siteObj.getString("$id");
					String name = siteObj.getString("nomsite");
					String url = siteObj.getString("url");
					String login = siteObj.getString("login");
					String pass = siteObj.getString("password");
					
					String testVar = "hello\\test";
					
						Log.e(TAG, ">>> testVar : " + testVar);
						Log.e(TAG, ">>> Nom site : " + name);
						Log.e(TAG, ">>> Nom site login: " + login);
						Site site = new Site(id, name, url, new Account(
							login, pass), false);
						site.setBPAtype(BPAItemEnum.site.toString());
                        // One fixed site title is skipped, and shouldStop is checked after each
                        // object so a stop request abandons the whole result.
                        if(!site.getTitle().equals("TCR Demo")) sites.add(site);
                        if (shouldStop){
                            return null;
                        }
				}
			}

            // Empty list when the array has no elements.
            result = sites;
        } catch (ClientProtocolException e) {
            // The returned Object is a String here, so callers must check its type to tell success
            // from failure.
            result = e.getMessage();
        } catch (IOException e) {
            result = e.getMessage();
        } catch (JSONException e) {
            // Example: a body of "Invalid login" in quotes is not an array, so the method returns
            // Invalid login without quotes.
            result = sb.toString().replaceAll("\"", "");
		}

        return result;
	}

	/**
	 * Gets the list items.
	 *
	 * @param ctx
	 *            - context
	 * @param site
	 *            - BPA site
	 * @param listName
	 *            - list name
	 * @param viewName
	 *            - view name
	 * @return the list of item form list by name from site
	 */
	public static LinkedList<IBPAItem> GetListItems(Context ctx, Site site, String listName, String viewName,String pagination,
                                                    boolean isSyncRequest) {

		// Requests the next page of items of a list using the locally checked fields as view
		// fields and the stored paging position; parseListItems then stores the following
		// position, so repeated calls page forward through the list.
		FieldsProviderManager fieldsPM = new FieldsProviderManager(ctx);
		ArrayList<Field> request_fields = fieldsPM
				.getAllCheckedListFields(listName);

		// With no checked fields stored, GetList loads and saves the schema and the query is
		// repeated once; if still empty, ViewFields goes out empty.
		if (request_fields.size() == 0) {
			GetList(ctx, site, listName, true);
			request_fields = fieldsPM.getAllCheckedListFields(listName);
		}
		fieldsPM.close();

		String url = site.getUrl() + URL_SUFFIX;
		String login = site.getUser_account().getLogin();
		String passw = site.getUser_account().getPassword();
		Log.i(TAG, "request-url:::::: " + url);

		SoapObject request = new SoapObject(NAMESPACE, "GetListItems");

		// The lowercase element is the web method parameter and the capitalized one holds its
		// content; query and queryOptions below use the same two-level nesting.
		SoapObject viewFields = new SoapObject("", "viewFields");
		SoapObject ViewFields = new SoapObject("", "ViewFields");

		// adding checked fields to the request
		for (Field field : request_fields) {
			SoapObject fieldRef = new SoapObject("", "FieldRef");
			fieldRef.addAttribute("Name", field.getName());
			ViewFields.addProperty("FieldRef", fieldRef);
		}

		viewFields.addSoapObject(ViewFields);
		request.addProperty("listName", listName);
		request.addProperty("viewName", viewName);
		request.addProperty("query", "");
		request.addProperty("viewFields", viewFields);

		// The caller's value is sent as the page size string.
		request.addProperty("rowLimit", pagination);

		SoapObject queryOptions = new SoapObject("", "queryOptions");
		SoapObject QueryOptions = new SoapObject("", "QueryOptions");

		SoapObject viewAttributes = new SoapObject("", "ViewAttributes");
		viewAttributes.addAttribute("Scope", "Recursive");
		QueryOptions.addProperty("ViewAttributes", viewAttributes);

		SoapObject paging = new SoapObject("", "Paging");
		// This new manager is used only to read the saved position.
		ListsProviderManager listsPM = new ListsProviderManager(ctx);
		String listPagination = listsPM.getListCurrentPagination(listName);
		Log.v(TAG, ">>>GetListItems Pagination: " + listPagination);
		// The position saved for this list by the previous parseListItems call tells the server
		// where the next page starts.
		paging.addAttribute("ListItemCollectionPositionNext", listPagination);
		QueryOptions.addProperty("Paging", paging);

		// Only the requested view fields come back, and dates are returned in UTC.
		QueryOptions.addProperty("IncludeMandatoryColumns", "FALSE");
		QueryOptions.addProperty("DateInUtc", "TRUE");
		queryOptions.addSoapObject(QueryOptions);
		request.addProperty("queryOptions", queryOptions);
		request.addProperty("webID", "");

		// isSyncRequest is passed through, so sync-driven paging does not stop the sync.
		SoapObject result = sendGenericSoapRequest(NAMESPACE, request, url,
                login, passw, "GetListItems", false, getCookieHeaders(site), isSyncRequest);
		LinkedList<IBPAItem> list_items = new LinkedList<IBPAItem>();
		if (result != null) {
			// An empty list is returned when the reply is null.
			list_items = parseListItems(ctx, listName, result);
		}
		return list_items;
	}

	/**
	 * Function used in the search process
	 * 
	 * @param ctx
	 *            - application context
	 * @param site
	 *            - selected site
	 * @param listName
	 *            - list name
	 * @param viewName
	 *            - view name
	 * @param keyWord
	 *            - key word for search
	 * @param prefs
	 *            - preferences name from shared preferences
	 * @return list of search results
	 */
	public static LinkedList<IBPAItem> GetListItemsForSearch(Context ctx,
			Site site, String listName, String viewName, String keyWord,
            ArrayList<String> prefs, String lookup_field) {

        // Searches a list either by one lookup field or by the list's preferred fields combined
        // with the view's own query; results come back through parseListItems, which also
        // overwrites the stored paging position for the list.
        String url = site.getUrl() + URL_SUFFIX;
        String login = site.getUser_account().getLogin();
        String passw = site.getUser_account().getPassword();
        Log.i(TAG, "request-url: " + url);
        Log.i(TAG, "login: " + login);

        SoapObject request = new SoapObject(NAMESPACE, "GetListItems");

        SoapObject viewFields = new SoapObject("", "viewFields");
        SoapObject ViewFields = new SoapObject("", "ViewFields");


        // Without a lookup field every checked field is requested, loading the schema once if none
        // are stored; with one, only that field is requested.
        if(lookup_field == null) {
            FieldsProviderManager fieldsPM = FieldsProviderManager.getInstance(ctx);

            ArrayList<Field> request_fields = fieldsPM.getAllCheckedListFields(listName);
            Log.e(TAG, "checked fields from database: " + request_fields.size());
            if (request_fields.size() == 0) {
                GetList(ctx, site, listName, true);
                request_fields = fieldsPM.getAllCheckedListFields(listName);
            }
            for (Field field : request_fields) {
                SoapObject fieldRef = new SoapObject("", "FieldRef");
                Log.e(TAG, "field name::::: " + field.getDisplayName() + "  TYPE ::: " + field.getType());
                fieldRef.addAttribute("Name", field.getName());
                ViewFields.addProperty("FieldRef", fieldRef);
            }
        }else{
            // A single FieldRef limits the reply to the lookup field's column.
            SoapObject fieldRef = new SoapObject("", "FieldRef");
            fieldRef.addAttribute("Name", lookup_field);
            ViewFields.addProperty("FieldRef", fieldRef);
        }

        viewFields.addSoapObject(ViewFields);

        keyWord.replaceAll("&", "&amp;");
        keyWord.replaceAll("<", "&lt;");
        keyWord.replaceAll(">", "&gt;");

        request.addProperty("listName", listName);
        request.addProperty("viewName", "");

		// With a lookup field the query is just Where containing one Contains on that field.
		if(lookup_field!=null){

            SoapObject Where = new SoapObject("", "Where");
            Where.addSoapObject(constructContainsObject(ctx, keyWord, listName, lookup_field));

            SoapObject query = new SoapObject("", "query");
            SoapObject Query = new SoapObject("", "Query");
            Query.addSoapObject(Where);
            query.addSoapObject(Query);

            request.addProperty("query", query);
        }else{
            // Otherwise prepareQueryParam makes another network call, GetView, to merge the view's
            // ordering and filters with the keyword conditions.
            request.addProperty("query", prepareQueryParam(ctx, listName, viewName, keyWord, prefs));
        }

        request.addProperty("viewFields", viewFields);

        request.addProperty("rowLimit", "");

        SoapObject queryOptions = new SoapObject("", "queryOptions");
        SoapObject QueryOptions = new SoapObject("", "QueryOptions");

        queryOptions.addSoapObject(QueryOptions);
        request.addProperty("queryOptions", queryOptions);
        request.addProperty("webID", "");

        // Raised just before the send; the send resets it, so it reaches only this request's
        // transport.
        ignoreBack = true;
        // No rowLimit value and empty QueryOptions are sent, and isSyncRequest is false, so this
        // search stops any running sync.
        SoapObject result = sendGenericSoapRequest(NAMESPACE, request, url,login, passw, "GetListItems",
                false,getCookieHeaders(site),false);

		LinkedList<IBPAItem> list_items = new LinkedList<IBPAItem>();
		if (result != null) {
			list_items = parseListItems(ctx, listName, result);
		}
        Log.i(TAG, "list_items =: " + list_items);
		return list_items;
	}

	public static LinkedList<IBPAItem> GetListItemsForSearch(Context ctx, Site site, String listName, String viewName, String keyWord,
                                                             String childListId, String itemId, ArrayList<String> prefs, String lookup_field) {


		// Builds the same request as the other overload, from the lookup-field choice down to the
		// empty row limit and query options, and parses it the same way.
		String url = site.getUrl() + URL_SUFFIX;
		String login = site.getUser_account().getLogin();
		String passw = site.getUser_account().getPassword();
        Log.i(TAG, "request-url: " + url);
        Log.i(TAG, "login: " + login);

		SoapObject request = new SoapObject(NAMESPACE, "GetListItems");

		SoapObject viewFields = new SoapObject("", "viewFields");
		SoapObject ViewFields = new SoapObject("", "ViewFields");

		// adding checked fields to the request

        if(lookup_field == null) {
            FieldsProviderManager fieldsPM = FieldsProviderManager.getInstance(ctx);

            ArrayList<Field> request_fields = fieldsPM
                    .getAllCheckedListFields(listName);
            if (request_fields.size() == 0) {
                GetList(ctx, site, listName, true);
                request_fields = fieldsPM.getAllCheckedListFields(listName);
            }
            for (Field field : request_fields) {
                SoapObject fieldRef = new SoapObject("", "FieldRef");
                fieldRef.addAttribute("Name", field.getName());
                ViewFields.addProperty("FieldRef", fieldRef);
            }
        }else{
            SoapObject fieldRef = new SoapObject("", "FieldRef");
            fieldRef.addAttribute("Name", lookup_field);
            ViewFields.addProperty("FieldRef", fieldRef);
        }

		viewFields.addSoapObject(ViewFields);

        keyWord.replaceAll("&", "&amp;");
        keyWord.replaceAll("<", "&lt;");
        keyWord.replaceAll(">", "&gt;");

		request.addProperty("listName", listName);
		request.addProperty("viewName", "");

        if(lookup_field!=null){

            SoapObject Where = new SoapObject("", "Where");
            Where.addSoapObject(constructContainsObject(ctx, keyWord, listName, lookup_field));

            SoapObject query = new SoapObject("", "query");
            SoapObject Query = new SoapObject("", "Query");
            Query.addSoapObject(Where);
            query.addSoapObject(Query);

            request.addProperty("query", query);
        }else{
            request.addProperty("query", prepareQueryParam(ctx, listName, viewName, keyWord, prefs));
        }

		request.addProperty("viewFields", viewFields);

		request.addProperty("rowLimit", "");

		SoapObject queryOptions = new SoapObject("", "queryOptions");
		SoapObject QueryOptions = new SoapObject("", "QueryOptions");

		queryOptions.addSoapObject(QueryOptions);
		request.addProperty("queryOptions", queryOptions);
		request.addProperty("webID", "");

        ignoreBack = true;
		SoapObject result = sendGenericSoapRequest(NAMESPACE, request, url,
                login, passw, "GetListItems", false, getCookieHeaders(site),false);

		LinkedList<IBPAItem> list_items = new LinkedList<IBPAItem>();
		if (result != null) {
			list_items = parseListItems(ctx, listName, result);
		}
		return list_items;
	}

	/**
	 * Method used to Get views name crated for concrete list
	 * 
	 * @return list of views of the list
	 */
	public static ArrayList<BPAView> getListViews(Site site, Account account,
			String list_id, String WS_METHOD_NAME) {

		// Overwrites the shared static credentials with the given account before sending.
		login = account.getLogin();
		pwd = account.getPassword();

		String url = site.getUrl() + VIEWS_SUFFIX;
		Log.e(TAG, ">>> url site Views: " + url);
		// The method name is used both as the request element and as the SOAP action suffix, but
		// the reply is parsed by GetViewCollection, which expects a GetViewCollectionResult
		// element.
		SoapObject request = new SoapObject(NAMESPACE, WS_METHOD_NAME);
		request.addProperty("listName", list_id);
		SoapObject result = sendGenericSoapRequest(NAMESPACE, request, url,
				login, pwd, WS_METHOD_NAME, false, getCookieHeaders(site), false);
		ArrayList<BPAView> views = new ArrayList<BPAView>();
		if (result != null) {
			// Empty list when the reply is null.
			views = GetViewCollection(result);
		}

		return views;
	}

	public static ArrayList<PropertyInfo> getView(Site site, Account account,
			String list_id, String view_id) {
		// Also overwrites the shared static credentials, which is how prepareQueryParam's account
		// reaches them.
		login = account.getLogin();
		pwd = account.getPassword();

		String url = site.getUrl() + VIEWS_SUFFIX;

		SoapObject request = new SoapObject(NAMESPACE, "GetView");
		request.addProperty("listName", list_id);
		request.addProperty("viewName", view_id);
		SoapObject result = sendGenericSoapRequest(NAMESPACE, request, url,
				login, pwd, "GetView", false, getCookieHeaders(site),false);

		ArrayList<PropertyInfo> viewQuery = new ArrayList<PropertyInfo>();
		if (result != null) {
			Log.v(TAG, ">>> result : " + result);
			// The view's Query element is flattened into OrderBy and condition properties by
			// GetViewQuery.
			viewQuery = GetViewQuery(result);
		}

		return viewQuery;
	}

	/**
	 * Holds only the transport most recently created by sendGenericSoapRequest, so shutDownRequest
	 * cancels that one request and none created by sendGenericSoapRequest2 or checkForSPSites.
	 */
	public static NtlmTransport httpTransport;

	/**
	 * Shuts down http request.
	 */
	public static void shutDownRequest() {
		// Does nothing before the first sendGenericSoapRequest.
		if (SoapHelper.httpTransport != null) {
			SoapHelper.httpTransport.shutDownRequest();
		}
	}

	/**
	 * Sends one SOAP call and returns the response body when it is a SoapObject; faults,
	 * primitives, missing bodies and transport exceptions all give null, with exceptions printed
	 * rather than thrown.
	 */
	public static SoapObject sendGenericSoapRequest(String WS_NAMESPACE, SoapObject request,
													String url, String login, String passw,
													String WS_METHOD_NAME, boolean isForCheck,
													List<HeaderProperty> headerList, boolean isSyncRequest) {

        final SyncManager syncManager = SyncManager.getInstance(ApplicationHelper.getInstance());
        // A user request cancels the previous shared transport, resets the sync timer and flags
        // the sync as stopped and not running before this request starts.
        if (!isSyncRequest) {
            // Is user request call we must stop the sync
			shutDownRequest();
            syncManager.resetSyncTimer();
            syncManager.setStopSync(true);
            syncManager.setSyncRunning(false);
        }

        // Only fills the static fallback credentials; the call itself uses the login and passw
        // arguments.
        initLoginPasswordIfNeeded(url);

		// SOAP 1.2 envelope in the .NET style without type adornments; the same settings are
		// repeated in sendGenericSoapRequest2 and checkForSPSites.
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER12);
		envelope.bodyOut = request;
		envelope.setOutputSoapObject(request);
		envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
		envelope.dotNet = true;
		envelope.setAddAdornments(false);
		envelope.implicitTypes = true;

		// Replaced only after shutDownRequest above, so the earlier transport can still be reached
		// and cancelled first.
		SoapHelper.httpTransport = new NtlmTransport(url, 80, "", getRequestTimeout(), isForCheck, true);
		Log.e(TAG, "site login: " + login);
		httpTransport.setCredentials(url, login, passw, "", "");
        // Copies the current flag value before ignoreBack is reset below.
        httpTransport.setIgnoreBack(ignoreBack);
		httpTransport.debug = true;
		String soap_action = WS_NAMESPACE + WS_METHOD_NAME;
		try {
			httpTransport.call(soap_action, envelope, headerList);
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (XmlPullParserException e1) {
			Log.e("SOAPHelpr ", "XmlPullParserException = " + e1.getMessage());
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// A SoapFault is logged with its fault string, and the caller sees null just as for a
		// network failure.
		SoapObject soapObject = null;
		if (envelope.bodyIn instanceof SoapObject) {
			soapObject = (SoapObject) envelope.bodyIn;
		} else if (envelope.bodyIn instanceof SoapFault) {
			SoapFault soapFault = (SoapFault) envelope.bodyIn;
			Log.e("", "soapFault 000000000000000 " + soapFault.faultstring);
		} else if (envelope.bodyIn instanceof SoapPrimitive) {
			Log.e("", "Primitive object ***************");
		}
        // Reset on every path, so a flag raised by a search applies to exactly one request.
        ignoreBack = false;
		return soapObject;
	}

	/**
	 * Same envelope, transport settings and body handling as sendGenericSoapRequest but without
	 * stopping the sync and with a local transport that shutDownRequest cannot reach; faults are
	 * dropped without logging.
	 */
	public static SoapObject sendGenericSoapRequest2(String WS_NAMESPACE,
			SoapObject request, String url, String login, String passw,
			String WS_METHOD_NAME, boolean isForCheck, List<HeaderProperty> headerList) {

        // Touches only the static fallback credentials, not the arguments passed in.
        initLoginPasswordIfNeeded(url);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER12);
        envelope.bodyOut = request;
        envelope.setOutputSoapObject(request);
        envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
        envelope.dotNet = true;
        envelope.setAddAdornments(false);
        envelope.implicitTypes = true;

        NtlmTransport httpTransport = new NtlmTransport(url, 80, "",
                getRequestTimeout(), isForCheck, true);
        httpTransport.setCredentials(url, login, passw, "", "");
        httpTransport.debug = true;
        httpTransport.setIgnoreBack(ignoreBack);
        String soap_action = WS_NAMESPACE + WS_METHOD_NAME;
        try {
            httpTransport.call(soap_action, envelope,headerList);
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Null unless the body is a SoapObject.
        SoapObject soapObject = null;
        if (envelope.bodyIn instanceof SoapObject) {
            soapObject = (SoapObject) envelope.bodyIn;
        } else if (envelope.bodyIn instanceof SoapFault) {
            SoapFault soapFault = (SoapFault) envelope.bodyIn;
        } else if (envelope.bodyIn instanceof SoapPrimitive) {
            Log.e("", "Primitive object ***************");
        }
        ignoreBack = false;
        return soapObject;
    }

	/**
	 * Reads the views container as the first child of GetViewCollectionResult and builds one
	 * BPAView per child element.
	 */
	public static ArrayList<BPAView> GetViewCollection(SoapObject soapObject) {

		SoapObject viewCollectionResult = (SoapObject) soapObject
				.getProperty("GetViewCollectionResult");
		// Taken by position, so the views container must be the result's first child.
		SoapObject views = (SoapObject) viewCollectionResult.getProperty(0);
		Log.i(TAG, "views count: " + views.getPropertyCount());
		ArrayList<BPAView> bpa_views = new ArrayList<BPAView>();
		for (int i = 0; i < views.getPropertyCount(); i++) {
			SoapObject so = (SoapObject) views.getProperty(i);
			BPAView item = new BPAView();
			// Attributes without a matching String setter on BPAView are dropped silently.
			for (int j = 0; j < so.getAttributeCount(); j++) {
				AttributeInfo pi = new AttributeInfo();
				so.getAttributeInfo(j, pi);
				try {
					final Method set_method = BPAView.class.getDeclaredMethod("set".concat(pi.name),String.class);
					set_method.setAccessible(true);
					set_method.invoke(item, pi.getValue());
				} catch (NoSuchMethodException e) {
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			}
			bpa_views.add(item);
		}

		return bpa_views;
	}

	/**
	 * Flattens a view's Query into a list: the first condition under each Where, plus every other
	 * Query child such as OrderBy, kept as it is.
	 */
	public static ArrayList<PropertyInfo> GetViewQuery(SoapObject soapObject) {

		SoapObject viewResult = (SoapObject) soapObject.getProperty("GetViewResult");
		SoapObject view = (SoapObject) viewResult.getProperty("View");
		ArrayList<PropertyInfo> props = new ArrayList<PropertyInfo>();
		// A view without Query, or with a Query that is text rather than an element, gives an
		// empty list.
		if (view.hasProperty("Query")) {
			if (!(view.getProperty("Query") instanceof SoapObject)) {
				return props;
			}
			SoapObject so = (SoapObject) view.getProperty("Query");
			Log.v(TAG, "property count: " + so.getPropertyCount());
			for (int i = 0; i < so.getPropertyCount(); i++) {
				PropertyInfo pi = new PropertyInfo();
				so.getPropertyInfo(i, pi);

				// Only the first child of Where is kept, e.g. Where holding And yields that And
				// node with everything inside it, and any further children of Where are ignored.
				if (pi.name.equalsIgnoreCase("where")) {

					SoapObject and_val = (SoapObject) pi.getValue();
					PropertyInfo condition = new PropertyInfo();
					and_val.getPropertyInfo(0, condition);

					Log.e(TAG, "and_val name:  " + condition.name + " value: "
							+ condition.getValue());
					props.add(condition);
				} else {
					// Non-Where children such as OrderBy are added whole so prepareQueryParam can
					// put them back under Query.
					props.add(pi);
				}

			}
		}
		return props;
	}

	/**
	 * The constructor of contains element.
	 * 
	 * @param ctx
	 *            - application context
	 * @param key
	 *            - key word for search
	 * @param listName
	 *            - list name
	 * @param field_name
	 *            - field name
	 * @return the search element based on the natural field parameters
	 */
	private static SoapObject constructContainsObject(Context ctx, String key, String listName, String field_name) {
		// Builds a Contains condition on one field, typed from the field stored for the selected
		// site; any exception is printed and logged.
		FieldsProviderManager fieldsPM;
		SoapObject contains = null;

		try {
			fieldsPM = FieldsProviderManager.getInstance(ctx);
			// The stored field supplies the Value type, so the field must exist in local storage
			// for the selected site.
			Field field = fieldsPM.getFieldByName(listName, field_name, ((Site) BPAManager.getInstance()
					.getSelectedItem()).getUrl());
			contains = new SoapObject("", "Contains");
			SoapObject fieldRef = new SoapObject("", "FieldRef");
			fieldRef.addAttribute("Name", field_name);
			contains.addProperty("FieldRef", fieldRef);
			SoapPrimitive Value = new SoapPrimitive("", "Value", key);

			Log.e(">>>>>> ", " TYPE ==== " + field.getType() + "     NAME ==== " + field.getDisplayName());

			// Because contains is created before the type is read, a failure from here on returns
			// a Contains with only its FieldRef, and a failure before it returns null.
			Value.addAttribute("Type", field.getType());
			contains.addProperty("Value", Value);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Exeption ", "e = " + e.getMessage());
		}

		return contains;
	}

	/**
	 * The constructor of contains element for child list items .
	 * 
	 * @param ctx
	 *            - application context
	 * @param key
	 *            - key word for search
	 * @param listName
	 *            - list name
	 * @param field
	 *            - field
	 * @param value
	 *            - searched value
	 * @return the search element based on the natural field parameters
	 */
	private static SoapObject constructContainsObjectForChildList(Context ctx,
                                                                  String key, String listName, Field field,
                                                                  String value) {
		FieldsProviderManager.getInstance(ctx);

		// Builds a Contains with one FieldRef followed by two Value children: the keyword typed as
		// Text, then the given value typed as the field's type.
		SoapObject contains = new SoapObject("", "Contains");

		SoapObject fieldRef = new SoapObject("", "FieldRef");
		fieldRef.addAttribute("Name", field.getName());
		contains.addProperty("FieldRef", fieldRef);
		// The keyword value goes in first, ahead of the second value.
		SoapPrimitive Value = new SoapPrimitive("", "Value", key);

		Value.addAttribute("Type", "Text");
		contains.addProperty("Value", Value);
		// The second Value carries the field's own type, unlike the Text-typed keyword value.
		SoapPrimitive Value2 = new SoapPrimitive("", "Value", value);
		Value2.addAttribute("Type", field.getType());
		contains.addProperty("Value", Value2);

		return contains;
	}

	/**
	 * Function construct search string based on fields which should be used as
	 * list view fields.
	 * 
	 * @param ctx
	 *            - application context
	 * @param listName
	 *            - list name
	 * @param key
	 *            - key word for search
	 * @param prefs
	 *            - list of preferences fields
	 * @param index
	 *            - current fields index in fields list
	 * @return the Or element
	 */
	public static SoapObject constructQueryForSearch(Context ctx,
			String listName, String key, ArrayList<String> prefs, int index) {
		// Builds a right-nested Or tree of Contains conditions from index to the end of prefs,
		// e.g. [A, B, C] from 0 gives Or(A, Or(B, C)) and [A, B] gives Or(A, B); prefs must hold
		// at least index + 2 names or get throws IndexOutOfBoundsException.
		SoapObject Or = new SoapObject("", "Or");
		Or.addSoapObject(constructContainsObject(ctx, key, listName, prefs.get(index)));
        // Recurses while at least two names follow the current one; otherwise the last name
        // becomes the second branch of this Or.
        if (index+1<prefs.size()-1) {
			Or.addSoapObject(constructQueryForSearch(ctx, listName,key, prefs, index + 1));
		} else {
			Or.addSoapObject(constructContainsObject(ctx, key, listName, prefs.get(index + 1)));
		}
		return Or;
	}

	/**
	 * Function prepare query parameter for search calling.
	 * 
	 * @param ctx
	 *            - appliction context
	 * @param listName
	 *            - list name
	 * @param viewName
	 *            - view name
	 * @param key
	 *            - key word for search
	 * @param prefs
	 *            - list of preferences fields
	 * @return SoapObject with query parameters
	 */
	public static SoapObject prepareQueryParam(Context ctx, String listName,
			String viewName, String key, ArrayList<String> prefs) {
		// Records whether any view condition went into And, which decides where the keyword
		// condition is placed and whether And is emitted at all.
		boolean inAnd = false;
		Site site = ((Site) BPAManager.getInstance().getSelectedItem());
		// The account for the selected site supplies getView's credentials, and getView also
		// copies them into the static fields.
		Account account = SiteProviderManager.getInstance(ctx).getAccountByUrl(
				site.getUrl());

		SoapObject query = new SoapObject("", "query");
		SoapObject Query = new SoapObject("", "Query");
		SoapObject Where = new SoapObject("", "Where");
		SoapObject And = new SoapObject("", "And");
		ArrayList<PropertyInfo> props;

		// Makes a GetView network call each time a search query is prepared.
		props = SoapHelper.getView(site, account, listName, viewName);
		// Properties named with OrderBy go straight under Query; everything else is a filter that
		// goes under And.
		for (PropertyInfo prop : props) {
			if (prop.getName().contains("OrderBy"))
				Query.addProperty(prop);
			else {
				inAnd = true;
				And.addProperty(prop);
			}
		}
		// One preferred field gives a single Contains, several give the Or tree, none add no
		// keyword condition. Example: a view with OrderBy and an Eq filter, prefs [Title, Body],
		// gives Query{OrderBy, Where{And{Eq, Or(Title, Body)}}}.
		if (prefs != null && prefs.size() > 0) {
			if (prefs.size() > 1) {
				if (!inAnd)
					Where.addSoapObject(constructQueryForSearch(ctx, listName,
							key, prefs, 0));
				else
					And.addSoapObject(constructQueryForSearch(ctx, listName,
							key, prefs, 0));
			} else {
				String field_name = prefs.get(prefs.size() - 1);
				if (!inAnd)
					Where.addSoapObject(constructContainsObject(ctx, key,
							listName, field_name));
				else
					And.addSoapObject(constructContainsObject(ctx, key,
							listName, field_name));
			}
		}
		// And is emitted only when the view had a filter; with no filter and no prefs, Where ends
		// up empty.
		if (inAnd)
			Where.addSoapObject(And);
		Query.addSoapObject(Where);
		query.addSoapObject(Query);
		return query;

	}

	/**
	 * Parses a GetListItems reply into ListItem entities and stores the server's next-page
	 * position for the list.
	 */
	public static LinkedList<IBPAItem> parseListItems(Context ctx,
			String list_id, SoapObject soapObject) {

		String pagination = "";
		// Reply path is GetListItemsResult, then its first child, then that child's first child,
		// which is either the data element or text.
		SoapObject listItemsResult = (SoapObject) ((SoapObject) soapObject.getProperty("GetListItemsResult")).getProperty(0);

		LinkedList<IBPAItem> listItems = new LinkedList<IBPAItem>();

		// Only an element carries rows; a text node leaves the result empty and the stored
		// position untouched.
		if (listItemsResult.getProperty(0) instanceof SoapObject) {
			SoapObject items = (SoapObject) listItemsResult.getProperty(0);
			// When the server sends no next position the stored value becomes empty, marking that
			// no further page was given.
			if (items.hasAttribute("ListItemCollectionPositionNext")) {
				pagination = items.getAttributeAsString("ListItemCollectionPositionNext");
			}
			ListsProviderManager listsPM = new ListsProviderManager(ctx);
			// Written before the rows are read, so the position is saved even if a later cast
			// fails.
			listsPM.setListCurrentPagination(list_id, pagination);

			for (int i = 0; i < items.getPropertyCount(); i++) {
				SoapObject so = (SoapObject) items.getProperty(i);
				ListItem item = new ListItem();
				for (int j = 0; j < so.getAttributeCount(); j++) {
					AttributeInfo pi = new AttributeInfo();
					so.getAttributeInfo(j, pi);
					// Every row attribute is copied by name, so items hold whatever columns the
					// reply contained.
					item.setProperty(pi.name, (String) pi.getValue());
				}
				item.setBPAtype(BPAItemEnum.item.toString());
				item.setListID(list_id);
				listItems.add(item);
			}
		} else if (listItemsResult.getProperty(0) instanceof SoapPrimitive) {
			((SoapPrimitive) listItemsResult.getProperty(0)).toString();
		}
		// Empty when the data node was text.
		return listItems;
	}

	/**
	 * Method used for parsing received data from the GetWebCollection request
	 * 
	 * @param selected_site
	 *            site which should contains sub-sites
	 * @return list of sub-sites if it exists
	 */
	public static ArrayList<IBPAItem> getSubSites(Site selected_site) {
		// Lists the sub-sites of a site from GetWebCollection; each result carries only title, URL
		// and type, with no account attached.
		final String url = selected_site.getUrl() + WEB_SUFFIX;
		String login = selected_site.getUser_account().getLogin();
		String passw = selected_site.getUser_account().getPassword();
		ArrayList<IBPAItem> sub_sites = new ArrayList<IBPAItem>();

		SoapObject request = new SoapObject(NAMESPACE, "GetWebCollection");
		SoapObject result = sendGenericSoapRequest(NAMESPACE, request, url,login, passw, "GetWebCollection",
                false, getCookieHeaders(selected_site),false);
		if (result != null) {
			// The first child of the result holds the Webs element whose children are one web
			// each.
			SoapObject sub_sites_result = (SoapObject) ((SoapObject) result.getProperty(0)).getProperty("Webs");
			for (int i = 0; i < sub_sites_result.getPropertyCount(); i++) {
				SoapObject sub_site = (SoapObject) sub_sites_result
						.getProperty(i);
				// Title and Url come from attributes; getAttributeAsString throws if either
				// attribute is absent.
				Site site = new Site();
				site.setTitle(sub_site.getAttributeAsString("Title"));
				site.setUrl(sub_site.getAttributeAsString("Url"));
				site.setBPAtype(BPAItemEnum.site.toString());
				sub_sites.add(site);
			}
		}
		return sub_sites;
	}

	/**
	 * Method used to get response from the GetUserCollectionFromSite
	 * webservice
	 * 
	 * @return list of all site users
	 */
	public static LinkedList<IBPAItem> GetUserCollectionFromSite(Site site) {
		// Fetches the site's users from the user-group service, whose SOAP namespace differs from
		// NAMESPACE.
		String url = site.getUrl() + GROUP_SUFFIX;

		// Overwrites the shared static credentials with this site's account.
		login = site.getUser_account().getLogin();
		pwd = site.getUser_account().getPassword();
		LinkedList<IBPAItem> users_list = new LinkedList<IBPAItem>();

		// The directory namespace is used both for the request element and for the SOAP action.
		SoapObject request = new SoapObject("http://schemas.microsoft.com/sharepoint/soap/directory/", "GetUserCollectionFromSite");

		SoapObject result = sendGenericSoapRequest(
				"http://schemas.microsoft.com/sharepoint/soap/directory/",
                request, url, login, pwd, "GetUserCollectionFromSite",
                false, getCookieHeaders(site),false);

		if (result != null) {
            SoapObject users = (SoapObject) ((SoapObject) result
                    .getProperty("GetUserCollectionFromSiteResult"))
                    .getProperty(0);
            // A text node instead of an element means no user rows; it is logged and an empty list
            // is returned.
            if (users.getProperty(0) instanceof SoapObject) {
                SoapObject items = (SoapObject) users.getProperty(0);
                for (int i = 0; i < items.getPropertyCount(); i++) {
                    SoapObject so = (SoapObject) items.getProperty(i);
                    BPAUser user = new BPAUser();
                    // ID and Name are read once per attribute, so each user ends with those two
                    // values and one with no attributes gets neither.
                    for (int j = 0; j < so.getAttributeCount(); j++) {
                        AttributeInfo pi = new AttributeInfo();
                        so.getAttributeInfo(j, pi);
                        user.setID(so.getAttributeAsString("ID"));
                        user.setTitle(so.getAttributeAsString("Name"));
                    }

                    users_list.add(user);
                }
            } else if (users.getProperty(0) instanceof SoapPrimitive) {
                Log.v(TAG, ((SoapPrimitive) users.getProperty(0)).toString());
            }
        }

		return users_list;
	}

	/**
	 * Method used to update list item
	 * 
	 * @param site
	 *            - selected site
     * @param listName - list name to updated
     * @param viewName - view name for updated item
	 * @param mode
	 *            - action mode (new, edit, delete...)
	 * @return - error text of the update, or null
	 */
	public static String UpdateListItems(Site site, String listName,
                                         String viewName, ArrayList<ItemToAdd> item_fields, String mode) {
		// Sends one UpdateListItems batch with a single Method whose Cmd is mode; returns the
		// ErrorText of the Result, or null when there is none, including when the request failed,
		// so null alone does not prove success.
		String url = site.getUrl() + URL_SUFFIX;

		String login = site.getUser_account().getLogin();
		String passw = site.getUser_account().getPassword();

		SoapObject request = new SoapObject(NAMESPACE, "UpdateListItems");

		request.addProperty("listName", listName);

		SoapObject updates = new SoapObject("", "updates");
		// OnError Continue and ListVersion 1 are fixed, and ViewName comes from the caller.
		SoapObject batch = new SoapObject("", "Batch");
		batch.addAttribute("OnError", "Continue");
		batch.addAttribute("ListVersion", "1");
		batch.addAttribute("ViewName", viewName);

		// Only one Method is sent, so its ID is always 1.
		SoapObject method = new SoapObject("", "Method");
		method.addAttribute("ID", "1");
		method.addAttribute("Cmd", mode);

		for (ItemToAdd field_obj : item_fields) {
            // Fields with a null or empty valueToSend are left out, so they are not sent at all.
            if (field_obj.valueToSend != null && !field_obj.valueToSend.equals("")) {
				try {
					SoapPrimitive field = new SoapPrimitive("", "Field",field_obj.valueToSend);
                    // An entry without a Field is the item id, sent as Name ID; FileLeafRef is
                    // sent as FileRef. Example: mode Update with an id entry 12 and Title Hello
                    // gives Field ID=12 and Field Title=Hello.
                    if (field_obj.field == null) {
						field.addAttribute("Name", "ID");
                    } else if (field_obj.field.getName().equalsIgnoreCase("FileLeafRef")) {
						field.addAttribute("Name", "FileRef");
					} else{
                        field.addAttribute("Name", field_obj.field.getName());
                    }
					method.addProperty("Field", field);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		batch.addSoapObject(method);
		updates.addSoapObject(batch);
		request.addProperty("updates", updates);
		SoapObject result = sendGenericSoapRequest(NAMESPACE, request, url,
                login, passw, "UpdateListItems", false, getCookieHeaders(site),false);

		// Null both when the reply has no ErrorText and when the reply itself is null.
		String errorText = null;
		if (result != null) {
            SoapObject results = (SoapObject) ((SoapObject) result
					.getProperty("UpdateListItemsResult"))
					.getProperty("Results");
			// getProperty by name returns the first Result, which matches the single Method sent.
			if (results.hasProperty("Result")) {
				SoapObject response = (SoapObject) results.getProperty("Result");
				Log.e(TAG, "update result: "+ response.getPropertyAsString("ErrorCode"));
				if (response.hasProperty("ErrorText")) {
					errorText = response.getPropertyAsString("ErrorText");
				}
			}
		}
		return errorText;
	}

	/**
	 * Method gets list item for List choice or Lookup fields
	 * 
	 * @param site
	 *            - selected site
	 * @param list_id
	 *            - list id
	 * @param viewName
	 *            - view name
	 * @param lookup_field
	 *            - field which values we want to show
	 * @return collection of list items
	 */
	public static LinkedList<IBPAItem> getListItemsByChildList(Context ctx, String value, Site site, String list_id,
															   String viewName, Field lookup_field) {

        // Fetches up to 150 items of a list whose lookup field equals value exactly, with
        // recursive scope and the checked fields as view fields.
        FieldsProviderManager fieldsPM = FieldsProviderManager.getInstance(ctx);

		ArrayList<Field> request_fields = fieldsPM .getAllCheckedListFields(list_id);

		// Loads and saves the schema once when no checked fields are stored.
		if (request_fields.size() == 0) {
			GetList(ctx, site, list_id, true);
			request_fields = fieldsPM.getAllCheckedListFields(list_id);
		}

		String url = site.getUrl() + URL_SUFFIX;
		String login = site.getUser_account().getLogin();
		String passw = site.getUser_account().getPassword();

		SoapObject request = new SoapObject(NAMESPACE, "GetListItems");

		SoapObject viewFields = new SoapObject("", "viewFields");
		SoapObject ViewFields = new SoapObject("", "ViewFields");

		for (Field field : request_fields) {
			SoapObject fieldRef = new SoapObject("", "FieldRef");
			fieldRef.addAttribute("Name", field.getName());
			ViewFields.addProperty("FieldRef", fieldRef);
		}

		viewFields.addSoapObject(ViewFields);

		request.addProperty("listName", list_id);
		request.addProperty("viewName", viewName);

		SoapObject query = new SoapObject("", "query");
		SoapObject Query = new SoapObject("", "Query");
		SoapObject Where = new SoapObject("", "Where");
		// Eq needs an exact match, typed with the lookup field's type, unlike the Contains used by
		// the search methods.
		SoapObject Eq = new SoapObject("", "Eq");
		SoapObject fieldRef = new SoapObject("", "FieldRef");
		fieldRef.addAttribute("Name", lookup_field.getName());
		Eq.addProperty("FieldRef", fieldRef);

		SoapPrimitive Value = new SoapPrimitive("", "Value", value);
		Value.addAttribute("Type", lookup_field.getType());

		Eq.addProperty("Value", Value);
		Where.addSoapObject(Eq);
		Query.addSoapObject(Where);
		query.addSoapObject(Query);

		request.addProperty("query", query);
		request.addProperty("viewFields", viewFields);

		// The row limit is fixed at 150 for this query.
		request.addProperty("rowLimit", "150");

		SoapObject queryOptions = new SoapObject("", "queryOptions");
		SoapObject QueryOptions = new SoapObject("", "QueryOptions");

		SoapObject viewAttributes = new SoapObject("", "ViewAttributes");
		viewAttributes.addAttribute("Scope", "Recursive");
		QueryOptions.addProperty("ViewAttributes", viewAttributes);

		QueryOptions.addProperty("IncludeMandatoryColumns", "FALSE");
		QueryOptions.addProperty("DateInUtc", "TRUE");
		queryOptions.addSoapObject(QueryOptions);
		request.addProperty("queryOptions", queryOptions);

		request.addProperty("webID", "");

		SoapObject result = sendGenericSoapRequest(NAMESPACE, request, url,
                login, passw, "GetListItems", false, getCookieHeaders(site),false);

		LinkedList<IBPAItem> list_items = new LinkedList<IBPAItem>();
		if (result != null) {
			list_items = parseListItems(ctx, list_id, result);
		}

		return list_items;
	}

	/**
	 * Returns the first item whose showField contains value, or null when nothing matches or the
	 * request fails.
	 */
	public static ListItem getItemByList(Activity ctx, String value, Site site,
			String list_id, String viewName, Field showField) {
		// Unlike the other item fetches there is no GetList fallback, so with no checked fields
		// the ViewFields element is sent empty.
		ArrayList<Field> fields = FieldsProviderManager.getInstance(ctx).getAllCheckedListFields(list_id);

		String url = site.getUrl() + URL_SUFFIX;
		String login = site.getUser_account().getLogin();
		String passw = site.getUser_account().getPassword();

		SoapObject request = new SoapObject(NAMESPACE, "GetListItems");

		SoapObject viewFields = new SoapObject("", "viewFields");
		SoapObject ViewFields = new SoapObject("", "ViewFields");

		for (Field field : fields) {
			SoapObject fieldRef = new SoapObject("", "FieldRef");
			fieldRef.addAttribute("Name", field.getName());
			ViewFields.addProperty("FieldRef", fieldRef);
		}

		viewFields.addSoapObject(ViewFields);

		request.addProperty("listName", list_id);
		request.addProperty("viewName", viewName);

		// select the child value
		final SoapObject query = new SoapObject("", "query");
		final SoapObject Query = new SoapObject("", "Query");
		final SoapObject Where = new SoapObject("", "Where");
		// Contains matches substrings, so the first of several partial matches is the one
		// returned.
		final SoapObject Contains = new SoapObject("", "Contains");

		SoapObject fieldRef = new SoapObject("", "FieldRef");
		fieldRef.addAttribute("Name", showField.getName());
		Contains.addProperty("FieldRef", fieldRef);

		final SoapPrimitive Value = new SoapPrimitive("", "Value", value);
		Value.addAttribute("Type", showField.getType());
		Contains.addProperty("Value", Value);
		Where.addSoapObject(Contains);

		Query.addSoapObject(Where);
		query.addSoapObject(Query);

		request.addProperty("query", query);

		request.addProperty("viewFields", viewFields);

		// The row limit comes from the preferences, although only the first row is used.
		request.addProperty("rowLimit", getRequestNumberOfListItems());

		final SoapObject queryOptions = new SoapObject("", "queryOptions");
		final SoapObject QueryOptions = new SoapObject("", "QueryOptions");

		final SoapObject viewAttributes = new SoapObject("", "ViewAttributes");
		viewAttributes.addAttribute("Scope", "Recursive");
		QueryOptions.addProperty("ViewAttributes", viewAttributes);

		QueryOptions.addProperty("IncludeMandatoryColumns", "FALSE");
		QueryOptions.addProperty("DateInUtc", "TRUE");
		queryOptions.addSoapObject(QueryOptions);
		request.addProperty("queryOptions", queryOptions);

		request.addProperty("webID", "");

		SoapObject result = sendGenericSoapRequest(NAMESPACE, request, url,
                login, passw, "GetListItems", false, getCookieHeaders(site),false);

		LinkedList<IBPAItem> list_items = new LinkedList<IBPAItem>();
		if (result != null) {
			list_items = parseListItems(ctx, list_id, result);
		}
		// Only the first parsed row is returned, cast to ListItem.
		return list_items.size() > 0 ? (ListItem) list_items.get(0) : null;
	}

	/**
	 * Upload file as base64 binary array into server
	 * 
	 * @return the error code, or the error message if the copy failed
	 */
	public static String uploadAttachment(Site site, String url,
			String imageBase64) {

		// Copies a base64 file through CopyIntoItems and returns the copy result: "Success", the
		// server's ErrorMessage when the code is not Success, or null when no result or ErrorCode
		// came back.
		String siteUrl = site.getUrl() + UPLOAD_SUFFIX;
		String login = site.getUser_account().getLogin();
		String passw = site.getUser_account().getPassword();

		SoapObject request = new SoapObject(NAMESPACE, "CopyIntoItems");

		// The file content travels only in Stream, and the source URL is a fixed string.
		request.addProperty("SourceUrl", "http://null");

		// Two destinations are listed: the caller's url and the copy service URL itself.
		SoapObject DestinationURLs = new SoapObject("", "DestinationUrls");
		DestinationURLs.addProperty("string", url);
		DestinationURLs.addProperty("string", siteUrl);

		SoapObject Fields = new SoapObject("", "Fields");
		SoapObject FieldInformation = new SoapObject("", "FieldInformation");
		FieldInformation.addAttribute("Type", "File");
		Fields.addSoapObject(FieldInformation);

		request.addSoapObject(DestinationURLs);

		request.addSoapObject(Fields);

		// The base64 text is sent as is, so the caller must encode it beforehand.
		request.addProperty("Stream", imageBase64);

		SoapObject result = sendGenericSoapRequest(NAMESPACE, request, siteUrl,
                login, passw, "CopyIntoItems", false, getCookieHeaders(site),false);
		String resultMessage = null;

		// Results is read directly from the body, unlike the other parsers here, which first step
		// into a named result element.
		if (result != null) {
			SoapObject results = (SoapObject) result.getProperty("Results");

			if (results.getPropertyCount() > 0) {
				SoapObject copyResult = (SoapObject) results.getProperty(0);

				// Only the first copy result is read.
				if (copyResult.hasAttribute("ErrorCode")) {
					resultMessage = copyResult.getAttributeAsString("ErrorCode");
					Log.e(TAG, ">>> ErrorCode result: " + resultMessage);
				}
				// Example: ErrorCode Unknown with an ErrorMessage X returns X; with no
				// ErrorMessage, Unknown itself is returned.
				if (resultMessage != null
						&& !resultMessage.equalsIgnoreCase("Success")) {
					if (copyResult.hasAttribute("ErrorMessage")) {
						resultMessage = copyResult.getAttributeAsString("ErrorMessage");
						Log.e(TAG, ">>> ErrorMessage result: " + resultMessage);
					}
				}
			}
		}
		return resultMessage;
	}

    /**
     * Gets the request timeout.
     *
     * @return the request timeout
     */
    public static int getRequestTimeout(){
        // Preferences hold seconds and the transport needs milliseconds, e.g. 30 becomes 30000.
        return BPAPrefsManager.getInstance(ApplicationHelper.getInstance()).getRequestTimeOut() * 1000;
    }
    /**
     * Gets the number of list items per request.
     *
     * @return the number of list items
     */
    public static String getRequestNumberOfListItems(){
        // Returned as a string because the rowLimit request property is sent as text.
        return String.valueOf(BPAPrefsManager.getInstance(ApplicationHelper.getInstance()).getNbListItem());
    }

    /**
     * Gets the account.
     *
     * @param url Site url
     * @return account related to the url
     */
    public static Account getAccount(String url) {
        // Reads the stored account for a site URL through the application context.
        return SiteProviderManager.getInstance(ApplicationHelper.getInstance()).getAccountByUrl(url);
    }

    /**
     * Init login and password.
     */
    public static void initLoginPasswordIfNeeded(String url) {
        // Fills the static credentials only when both are null or both are empty strings; one
        // empty and one set leaves them unchanged.
        if (((login == null) && (pwd == null))
                || (login.equals("") && pwd.equals(""))) {
            Account account = getAccount(url);
            if (account != null) {
                login = account.getLogin();
                pwd = account.getPassword();
            }
        }
    }

	/**
	 * Same search shape as GetListItemsForSearch, but the lookup path filters with
	 * constructContainsObjectForChildList, matching both the keyword and the given value on the
	 * lookup field.
	 */
	public static LinkedList<IBPAItem> getListItemsByChildListForSearch(
			Context ctx, String value, Site site, String listName,
			String viewName, String keyWord,
            ArrayList<String> prefs, Field lookup_field) {

		String url = site.getUrl() + URL_SUFFIX;
		String login = site.getUser_account().getLogin();
		String passw = site.getUser_account().getPassword();
        Log.i(TAG, "request-url: " + url);
        Log.i(TAG, "login: " + login);

		SoapObject request = new SoapObject(NAMESPACE, "GetListItems");

		SoapObject viewFields = new SoapObject("", "viewFields");
		SoapObject ViewFields = new SoapObject("", "ViewFields");

        // Without a lookup field the checked fields are requested, loading the schema once if none
        // are stored.
        if(lookup_field == null) {
            FieldsProviderManager fieldsPM = FieldsProviderManager.getInstance(ctx);

            ArrayList<Field> request_fields = fieldsPM.getAllCheckedListFields(listName);
            if (request_fields.size() == 0) {
                GetList(ctx, site, listName, true);
                request_fields = fieldsPM.getAllCheckedListFields(listName);
            }
            for (Field field : request_fields) {
                SoapObject fieldRef = new SoapObject("", "FieldRef");
                fieldRef.addAttribute("Name", field.getName());
                ViewFields.addProperty("FieldRef", fieldRef);
            }
        }else{
            SoapObject fieldRef = new SoapObject("", "FieldRef");
            fieldRef.addAttribute("Name", lookup_field.getName());
            ViewFields.addProperty("FieldRef", fieldRef);
        }

        viewFields.addSoapObject(ViewFields);

        keyWord.replaceAll("&", "&amp;");
        keyWord.replaceAll("<", "&lt;");
        keyWord.replaceAll(">", "&gt;");

        request.addProperty("listName", listName);
        request.addProperty("viewName", "");

		// The lookup branch puts one Contains holding two Values under Where, built by the
		// child-list constructor.
		if(lookup_field != null){
			SoapObject Where = new SoapObject("", "Where");
			Where.addSoapObject(constructContainsObjectForChildList(ctx, keyWord, listName, lookup_field, value));

			SoapObject query = new SoapObject("", "query");
			SoapObject Query = new SoapObject("", "Query");

			Query.addSoapObject(Where);
			query.addSoapObject(Query);

			request.addProperty("query", query);
		}else{
			request.addProperty("query", prepareQueryParam(ctx, listName, viewName, keyWord, prefs));
		}

		request.addProperty("viewFields", viewFields);

		request.addProperty("rowLimit", "");

		SoapObject queryOptions = new SoapObject("", "queryOptions");
		SoapObject QueryOptions = new SoapObject("", "QueryOptions");

		queryOptions.addSoapObject(QueryOptions);
		request.addProperty("queryOptions", queryOptions);
		request.addProperty("webID", "");

        // Raised just before the send and reset by it, so only this search request carries the
        // flag.
        ignoreBack = true;
		SoapObject result = sendGenericSoapRequest(NAMESPACE, request, url,
				login, passw, "GetListItems", false, getCookieHeaders(site),false);

		LinkedList<IBPAItem> list_items = new LinkedList<IBPAItem>();
		if (result != null) {
			list_items = parseListItems(ctx, listName, result);
		}
        Log.i(TAG, "list_items =: " + list_items);
		return list_items;
	}
}

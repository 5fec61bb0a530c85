package com.veltario.solutions.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Singleton over the app's private preferences: login, online mode, request settings, service
 * addresses and the per-list display settings.
 */
public class BPAPrefsManager {

	private static final String TAG = BPAPrefsManager.class.getSimpleName();
	private static final String PREFS_NAME = "BPA_PREFS";

	/** A login stays valid this long (ms) before the Login screen is shown again. */
	private static final long SESSION_LENGTH = DateUtils.DAY_IN_MILLIS;

	private static final String DEFAULT_AUTH_URL = "http://203.0.113.10:8084/api/Authentification";
	private static final int DEFAULT_REQUEST_TIMEOUT = 30;
	private static final int DEFAULT_NB_LIST_ITEM = 30;

	private static final String KEY_ONLINE = "online";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_REMEMBER_LOGIN = "remember_login";
	private static final String KEY_LAST_LOGIN_TIME = "last_login_time";
	private static final String KEY_REQUEST_TIMEOUT = "request_timeout";
	private static final String KEY_NB_LIST_ITEM = "nb_list_item";
	private static final String KEY_AUTH_URL = "auth_url";
	private static final String KEY_CONFIG_SERVICE_URL = "config_service_url";
	private static final String KEY_DISPLAYED_FIELDS = "displayed_fields_";
	private static final String KEY_DISPLAYED_CONTENT_FIELDS = "displayed_content_fields_";
	private static final String KEY_SHORTCUT_ICON = "shortcut_icon_";
	private static final String KEY_CONTENT_SHORTCUT_ICON = "content_shortcut_icon_";
	private static final String KEY_DISPLAYED_CHILD_LISTS = "displayed_child_lists_";
	private static final String KEY_HIDDEN_FIELDS = "hidden_fields_";
	private static final String KEY_SEARCH_SETTINGS = "search_settings_";
	private static final String KEY_SYNCHRO_VIEWS = "synchro_views_";
	private static final String KEY_SHORTCUT_FIELD = "shortcut_field_";

	private static BPAPrefsManager mInstance = null;

	private SharedPreferences prefs;

	private BPAPrefsManager(Context ctx) {
		prefs = ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The context of the first call is used; later calls return the same instance whatever their
	 * argument (which may be null).
	 */
	public static synchronized BPAPrefsManager getInstance(Context ctx) {

		if (mInstance == null) {
			mInstance = new BPAPrefsManager(ctx);
		}

		return mInstance;
	}

	/*
	 * Login and session
	 */

	/**
	 * The online/offline mode chosen by the user, not the network state.
	 */
	public boolean isOnline() {
		return prefs.getBoolean(KEY_ONLINE, true);
	}

	public void setOnline(boolean online) {
		prefs.edit().putBoolean(KEY_ONLINE, online).apply();
	}

	public String getUsername() {
		return prefs.getString(KEY_USERNAME, "");
	}

	public void setUsername(String username) {
		putString(KEY_USERNAME, username);
	}

	public String getPassword() {
		return prefs.getString(KEY_PASSWORD, "");
	}

	public void setPassword(String password) {
		putString(KEY_PASSWORD, password);
	}

	public boolean isRememberLogin() {
		return prefs.getBoolean(KEY_REMEMBER_LOGIN, false);
	}

	public void setRememberLogin(boolean rememberLogin) {
		prefs.edit().putBoolean(KEY_REMEMBER_LOGIN, rememberLogin).apply();
	}

	/**
	 * @param time login time in ms, 0 on logout
	 */
	public void setLastLoginTime(long time) {
		prefs.edit().putLong(KEY_LAST_LOGIN_TIME, time).apply();
	}

	/**
	 * True when nobody is logged in (never, or logged out) or the session is over.
	 */
	public boolean shouldLogin(long now) {
		long lastLogin = prefs.getLong(KEY_LAST_LOGIN_TIME, 0);
		return lastLogin == 0 || now - lastLogin > SESSION_LENGTH;
	}

	/*
	 * Request settings
	 */

	/**
	 * @return the request time out in seconds
	 */
	public int getRequestTimeOut() {
		return prefs.getInt(KEY_REQUEST_TIMEOUT, DEFAULT_REQUEST_TIMEOUT);
	}

	/**
	 * @return the number of list items loaded per page
	 */
	public int getNbListItem() {
		return prefs.getInt(KEY_NB_LIST_ITEM, DEFAULT_NB_LIST_ITEM);
	}

	public void setSiteSettings(int requestTimeOut, int nbListItem) {
		prefs.edit().putInt(KEY_REQUEST_TIMEOUT, requestTimeOut).putInt(KEY_NB_LIST_ITEM, nbListItem).apply();
	}

	/*
	 * Service addresses
	 */

	/**
	 * Address of the sign-in service.
	 */
	public String getAuthUrl() {
		return prefs.getString(KEY_AUTH_URL, DEFAULT_AUTH_URL);
	}

	public void setAuthUrl(String url) {
		putString(KEY_AUTH_URL, url);
	}

	/**
	 * Base address of the configuration import/export service, "" when not configured.
	 */
	public String getConfigServiceUrl() {
		return prefs.getString(KEY_CONFIG_SERVICE_URL, "");
	}

	public void setConfigServiceUrl(String url) {
		putString(KEY_CONFIG_SERVICE_URL, url);
	}

	/*
	 * Per list settings (ordered lists)
	 */

	public LinkedList<String> getDisplayedFieldsPref(String listId) {
		return getList(KEY_DISPLAYED_FIELDS + listId);
	}

	public void setDisplayedFieldsPref(String listId, LinkedList<String> fields) {
		putList(KEY_DISPLAYED_FIELDS + listId, fields);
	}

	public LinkedList<String> getDisplayedContentFieldsPref(String listId, String contentTypeId) {
		return getList(KEY_DISPLAYED_CONTENT_FIELDS + listId + "_" + contentTypeId);
	}

	public void setDisplayedContentFieldsPref(String listId, String contentTypeId, LinkedList<String> fields) {
		putList(KEY_DISPLAYED_CONTENT_FIELDS + listId + "_" + contentTypeId, fields);
	}

	public LinkedList<String> getShortcutIconPref(String listId) {
		return getList(KEY_SHORTCUT_ICON + listId);
	}

	public void setShortcutIconPref(String listId, LinkedList<String> icons) {
		putList(KEY_SHORTCUT_ICON + listId, icons);
	}

	public LinkedList<String> getContentShortcutIconPref(String listId, String contentTypeId) {
		return getList(KEY_CONTENT_SHORTCUT_ICON + listId + "_" + contentTypeId);
	}

	public void setContentShortcutIconPref(String listId, String contentTypeId, LinkedList<String> icons) {
		putList(KEY_CONTENT_SHORTCUT_ICON + listId + "_" + contentTypeId, icons);
	}

	public LinkedList<String> getDisplayedChildListsPref(String listId) {
		return getList(KEY_DISPLAYED_CHILD_LISTS + listId);
	}

	public void setDisplayedChildListsPref(String listId, LinkedList<String> childLists) {
		putList(KEY_DISPLAYED_CHILD_LISTS + listId, childLists);
	}

	/*
	 * Per list settings (sets)
	 */

	public Set<String> getHiddenFieldsPref(String listId) {
		return getSet(KEY_HIDDEN_FIELDS + listId);
	}

	public void setHiddenFieldsPref(String listId, Set<String> fields) {
		putSet(KEY_HIDDEN_FIELDS + listId, fields);
	}

	public Set<String> getSearchSettingsPref(String listId) {
		return getSet(KEY_SEARCH_SETTINGS + listId);
	}

	public void setSearchSettingsPref(String listId, Set<String> fields) {
		putSet(KEY_SEARCH_SETTINGS + listId, fields);
	}

	/**
	 * Never null: an empty set when no view is chosen, because the synchronisation iterates it.
	 */
	public Set<String> getSynchroViewsPref(String listId) {
		Set<String> views = getSet(KEY_SYNCHRO_VIEWS + listId);
		return views != null ? views : new HashSet<String>();
	}

	public void setSynchroViewsPref(String listId, Set<String> views) {
		putSet(KEY_SYNCHRO_VIEWS + listId, views);
	}

	/**
	 * @param prefId list id, or list id + content type id
	 * @param shortcutTitle title of the shortcut (call, mail or picture field)
	 * @return the name of the field used by the shortcut, null when not chosen
	 */
	public String getShortcutFieldPref(String prefId, String shortcutTitle) {
		return prefs.getString(KEY_SHORTCUT_FIELD + prefId + "_" + shortcutTitle, null);
	}

	public void setShortcutFieldPref(String prefId, String shortcutTitle, String fieldName) {
		putString(KEY_SHORTCUT_FIELD + prefId + "_" + shortcutTitle, fieldName);
	}

	/*
	 * Storage helpers: a null value removes the key.
	 */

	private void putString(String key, String value) {
		if (value == null)
			prefs.edit().remove(key).apply();
		else
			prefs.edit().putString(key, value).apply();
	}

	/** Ordered lists are stored as a JSON array string. */
	private void putList(String key, LinkedList<String> list) {
		putString(key, list == null ? null : new JSONArray(list).toString());
	}

	private LinkedList<String> getList(String key) {
		String json = prefs.getString(key, null);
		if (json == null)
			return null;

		LinkedList<String> list = new LinkedList<String>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++)
				list.add(array.getString(i));
		} catch (JSONException e) {
			Log.e(TAG, "Error reading pref " + key + " : " + e.getMessage());
			return null;
		}
		return list;
	}

	private void putSet(String key, Set<String> set) {
		if (set == null)
			prefs.edit().remove(key).apply();
		else
			prefs.edit().putStringSet(key, new HashSet<String>(set)).apply();
	}

	private Set<String> getSet(String key) {
		Set<String> set = prefs.getStringSet(key, null);
		return set != null ? new HashSet<String>(set) : null;
	}
}

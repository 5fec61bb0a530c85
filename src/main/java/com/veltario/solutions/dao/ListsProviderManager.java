/*
 * Reads and writes rows of the "lists" table in the phone's SQLite database, turning each row into
 * a ListObject and back. Every multi-column read goes through retrieveListObject, which maps
 * columns to fields by name and turns 0/1 integer columns into booleans. Most methods open the
 * inherited db only when it is null or closed, and close it only in that case, so they can run
 * inside a caller's already open session without closing it. deleteList and deleteAllLists call
 * open() and close() unconditionally. Setters update rows matched by list id and report whether at
 * least one row changed; insertOrUpdateList updates first and inserts only when the update did not
 * touch exactly one row.
 */
package com.veltario.solutions.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.veltario.solutions.entities.BPAItemEnum;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.ListObject;

import java.util.ArrayList;

public class ListsProviderManager extends BPADatabaseManager {

    /**
     * Column names of the lists table shared by the queries, the ContentValues writes and
     * retrieveListObject. Other columns (list_id, title, site_id, is_favorite, to_synchronize,
     * synchro_is_finished, synchro_items_count) are written as string literals in the methods
     * below, so renaming a column means changing both the constants and the literals.
     */
    public static final String COL_ITEMS_COUNT = "items_count";
    public static final String COL_BASE_TYPE = "base_type";
    public static final String COL_SERVERTEMPLATE = "server_template";
    public static final String COL_IS_CONTENT_SUPPORT = "is_content_support";
    public static final String COL_CHILD_LAST_UPDATE = "child_last_update";
    public static final String COL_CURRENT_PAGINATION = "current_pagination";
    public static final String COL_IS_TO_EXPORT = "is_to_export";
    public static final String COL_VERSIONING = "versioning";
    public static final String COL_SYNCHRO_TYPE = "synchro_type";
    public static final String COL_SYNCHRO_LAST_UPDATE = "synchro_last_update";
    public static final String COL_SYNCHRO_IN_PROGRESS = "synchro_in_progress";
    public static final String COL_WIFI_ONLY = "wifi_only";
    public static final String COL_OFFLINE = "offline_change";
    public static final String COL_NUM_OFFLINE = "num_offline_change";
    public static final String COL_SYNCHRO_SELECTED_VIEW = "synchro_selected_view";
    public static final String COL_LAST_VIEW_ID_TOSYNCHRO = "last_view_id_tosynchro";
    public static final String COL_LAST_ITEM_ID_TOSYNCHRO = "last_item_id_tosynchro";

    /**
     * Shared instance, created by the first getInstance call and returned by every later one; the
     * public constructor can still build separate instances.
     */
    private static ListsProviderManager mInstance;
    private final static String TAG = ListsProviderManager.class.getSimpleName();

    /**
     * @return Un singleton du ListsProviderManager
     */
    public static ListsProviderManager getInstance(Context _context) {

        // Lazy creation: only the context passed on the first call reaches the superclass, and the
        // contexts given on later calls are ignored.
        if (mInstance == null) {
            mInstance = new ListsProviderManager(_context);
        }
        return mInstance;
    }

    public ListsProviderManager(Context ctx) {
        super(ctx);
    }

    /**
     * Supprime une liste de la base de données du téléphone
     *
     * @return True si la suppression s'est bien déroulée, Sinon False
     */
    public boolean deleteList(String list_id) {
        // Matches list_id exactly with "=", not LIKE. The result is true when at least one row was
        // removed, so deleting an unknown id returns false.
        open();
        long deletedRows = db.delete("lists", "list_id = ?", new String[]{list_id});
        close();
        return deletedRows > 0;
    }


	/**
	 * Builds a ListObject from the cursor's current row. The caller must have moved the cursor
	 * onto a row and selected all columns, because every column is looked up by name. The name is
	 * filled from list_id, not from title, so name and ID are equal for objects read here. The BPA
	 * type is always the list enum value, whatever the row holds.
	 */
	private ListObject retrieveListObject(Cursor cursor) {
		ListObject list = new ListObject();
		list.setID(cursor.getString(cursor.getColumnIndex("list_id")));
		list.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		list.setName(cursor.getString(cursor.getColumnIndex("list_id")));
		list.setItemCount(cursor.getString(cursor.getColumnIndex(COL_ITEMS_COUNT)));
		list.setServerTemplate(cursor.getString(cursor.getColumnIndex(COL_SERVERTEMPLATE)));
		list.setBaseType(cursor.getString(cursor.getColumnIndex(COL_BASE_TYPE)));
		list.setBPAtype(BPAItemEnum.list.toString());
		// The site URL field comes from the site_id column; getAllSiteLists and getListByName
		// filter site_id with a site URL argument, so that column holds the URL string.
		list.setSite_url(cursor.getString(cursor.getColumnIndex("site_id")));
		// Integer flags become true only when the stored value is exactly 1. Any other value, such
		// as 0 or 2, gives false. The same rule applies to the flags below.
		list.setContentSupported(cursor.getInt(cursor.getColumnIndex(COL_IS_CONTENT_SUPPORT)) == 1);

		list.setItemFavorite(cursor.getInt(cursor.getColumnIndex("is_favorite")) == 1);
		list.setToSynchronize(cursor.getInt(cursor.getColumnIndex("to_synchronize")) == 1);
		list.setSyncFinished(cursor.getInt(cursor.getColumnIndex("synchro_is_finished")) == 1);
		list.setSyncInProgress(cursor.getInt(cursor.getColumnIndex(COL_SYNCHRO_IN_PROGRESS)) == 1);
		list.setWifiOnly(cursor.getInt(cursor.getColumnIndex(COL_WIFI_ONLY)) == 1);
		list.setOfflineChange(cursor.getInt(cursor.getColumnIndex(COL_OFFLINE)) == 1);

		// Counts and synchronisation strings are copied as stored. A NULL string column gives null
		// from getString, so the sync mode, dates and ids may be null on the object.
		list.setNumUpdated(cursor.getInt(cursor.getColumnIndex(COL_NUM_OFFLINE)));
		list.setSyncMode(cursor.getString(cursor.getColumnIndex(COL_SYNCHRO_TYPE)));
		list.setLastSyncDate(cursor.getString(cursor.getColumnIndex(COL_SYNCHRO_LAST_UPDATE)));
		list.setSyncSelectedView(cursor.getString(cursor.getColumnIndex(COL_SYNCHRO_SELECTED_VIEW)));
		list.setLastViewToSync(cursor.getString(cursor.getColumnIndex(COL_LAST_VIEW_ID_TOSYNCHRO)));
		list.setLastItemToSync(cursor.getString(cursor.getColumnIndex(COL_LAST_ITEM_ID_TOSYNCHRO)));
		list.setNbSyncItems(cursor.getInt(cursor.getColumnIndex("synchro_items_count")));
        return list;
    }

    /**
     * Recupère toutes les listes contenu dans la table
     */
    public ArrayList<ListObject> getAllLists() {

        // Records whether the connection was already open, so that only a connection opened here
        // is closed at the end. The same pattern repeats in each method below.
        boolean isAlreadyOpened;
        if (db == null || !db.isOpen()) {
            isAlreadyOpened = false;
            open();
        } else {
            isAlreadyOpened = true;
        }

        ArrayList<ListObject> lists = new ArrayList<ListObject>();
        // Unfiltered select of all columns. On an empty table moveToFirst returns false and an
        // empty list is returned.
        String selectQuery = "SELECT  * FROM lists";
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                lists.add(retrieveListObject(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (!isAlreadyOpened)
            close();
        return lists;
    }

    /**
     * Retourne tous les informations d'une liste en fonction de son identifiant.
     *
     * @param list_id ID de la liste à rechercher
     * @return La liste trouvée, sinon null
     */
    public ListObject getListById(String list_id) {

        boolean isAlreadyOpened;
        if (db == null || !db.isOpen()) {
            isAlreadyOpened = false;
            open();
        } else {
            isAlreadyOpened = true;
        }

        // LIKE is used for the id. In SQLite it ignores case for ASCII letters and treats % and _
        // in the argument as wildcards. Only the first matching row is turned into an object; with
        // no match the method returns null.
        String selectQuery = "SELECT * FROM lists WHERE list_id LIKE ?";
        Cursor c = db.rawQuery(selectQuery, new String[]{list_id});
        ListObject list = null;
        if (c != null && c.moveToFirst()) {
            list = retrieveListObject(c);
            Log.i("", ">>> list to find: " + list.getTitle() + " ... " + list.getID() + " ... contentSupport " + list.isContentSupported());
        }
        c.close();

        if (!isAlreadyOpened) {
            close();
        }
        return list;
    }

    /**
     * Recupère toutes les listes du site en paramètre
     */
    public ArrayList<IBPAItem> getAllSiteLists(final String site_url) {

        boolean isAlreadyOpened;
        if (db == null || !db.isOpen()) {
            // This error log fires whenever the method has to open the connection itself, that is
            // when db was null or closed.
            Log.e(TAG, " >>> iS Not Onligne");
            isAlreadyOpened = false;
            open();
        } else {
            isAlreadyOpened = true;
        }

        ArrayList<IBPAItem> lists = new ArrayList<IBPAItem>();
        // Exact match on site_id, so only lists of that site are returned; an unknown site gives
        // an empty list.
        String selectQuery = "SELECT  * FROM lists WHERE site_id = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{site_url});

        if (cursor.moveToFirst()) {
            do {
                lists.add(retrieveListObject(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (!isAlreadyOpened)
            close();
        return lists;
    }

    /**
     * Recupère toutes les listes du site en paramètre et cochée dans la configuration
     */
    public ArrayList<IBPAItem> getListsToExport(final String site_url) {

        boolean isAlreadyOpened;
        if (db == null || !db.isOpen()) {
            isAlreadyOpened = false;
            open();
        } else {
            isAlreadyOpened = true;
        }

        ArrayList<IBPAItem> lists = new ArrayList<IBPAItem>();
        // Adds the export filter: only rows whose is_to_export equals 1 are returned.
        // setListToExport writes that value.
        String selectQuery = "SELECT  * FROM lists WHERE site_id = ? AND " + COL_IS_TO_EXPORT + " = 1";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{site_url});

        if (cursor.moveToFirst()) {
            do {
                lists.add(retrieveListObject(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (!isAlreadyOpened)
            close();
        return lists;
    }

    /**
     * Met à jour une liste dans la table, ou l'insère si elle n'existe pas
     */
    public void insertOrUpdateList(ListObject list) {

        boolean isAlreadyOpened;
        if (db == null || !db.isOpen()) {
            isAlreadyOpened = false;
            open();
        } else {
            isAlreadyOpened = true;
        }

        // Only catalogue columns go into the first update. An existing row therefore keeps its
        // favourite, synchronisation, wifi and offline columns when a list is refreshed.
        // versioning and child_last_update are reset to empty strings on every call.
        ContentValues values = new ContentValues();
        values.put("list_id", list.getID());
        values.put("title", list.getTitle());
        values.put(COL_ITEMS_COUNT, list.getItemCount());
        values.put(COL_SERVERTEMPLATE, list.getServerTemplate());
        values.put(COL_BASE_TYPE, list.getBaseType());
        values.put(COL_VERSIONING, "");
        values.put(COL_CHILD_LAST_UPDATE, "");
        values.put("site_id", list.getSite_url());

        // The update returns the number of matched rows. Example: list "A" stored once gives up =
        // 1, so local state is kept and nothing is inserted. A list not yet stored gives up = 0.
        int up = db.updateWithOnConflict("lists", values, "list_id = ?", new String[]{String.valueOf(list.getID())}, SQLiteDatabase.CONFLICT_REPLACE);
        Log.i("", ">>> UPDATE LIST RESULT: ------------ " + list.getID());

        // Any count other than 1 falls through to the insert. The local-state columns are added
        // only on this path, so a new row takes its favourite, sync, wifi and offline values from
        // the ListObject.
        if (up != 1) {
            values.put("is_favorite", list.isFavorite());
            values.put("to_synchronize", list.isToSynchronize());
            values.put(COL_WIFI_ONLY, list.isWifiOnly());
            values.put(COL_OFFLINE, list.isOfflineChange());
            values.put(COL_NUM_OFFLINE, list.getNumUpdated());
            values.put("synchro_items_count", list.getNbSyncItems());
            // insert returns the new row id, or -1 on error. The result is not checked, so a
            // failed insert goes unnoticed by the caller.
            db.insert("lists", null, values);   // insert row
        }

        if (!isAlreadyOpened) {
            close();
        }
    }

    /**
     * Supprime toutes les données de la table
     */
    public void deleteAllLists() {

        // A null where clause deletes every row of the table.
        open();
        db.delete("lists", null, null);
        close();
    }

    /**
     * Retourne une liste en fonction de son nom et de son site
     *
     * @param list_name Le nom de la liste à rechercher
     * @return La liste trouvée, sinon null
     */
    public ListObject getListByName(String list_name, String site_url) {

        boolean isAlreadyOpened;
        if (db == null || !db.isOpen()) {
            isAlreadyOpened = false;
            open();
        } else {
            isAlreadyOpened = true;
        }

        // The title is matched with LIKE, so ASCII case is ignored. The site is matched exactly.
        // When several rows match, only the first becomes the returned object.
        String selectQuery = "select * from lists where title LIKE ? AND site_id = ?";
        Cursor c = db.rawQuery(selectQuery, new String[]{list_name, site_url});
        ListObject list = null;
        if (c != null && c.moveToFirst()) {
            list = retrieveListObject(c);
        }
        c.close();
        if (!isAlreadyOpened) {
            close();
        }
        return list;
    }

    /**
     * Change l'attribut is_to_export d'une liste
     */
    public boolean setListToExport(String list_id, boolean to_export) {

        boolean isAlreadyOpened;
        if (db == null || !db.isOpen()) {
            isAlreadyOpened = false;
            open();
        } else {
            isAlreadyOpened = true;
        }

        ContentValues values = new ContentValues();
        // Stored as 1 or 0, the value that getListsToExport filters on.
        values.put(COL_IS_TO_EXPORT, to_export ? 1 : 0);
        String whereClause = "list_id LIKE ?";
        // Updates every row whose list_id matches the LIKE pattern. The method returns true when
        // that count is one or more, and false for an unknown id.
        int updatedRow = db.updateWithOnConflict("lists", values, whereClause, new String[]{String.valueOf(list_id)}, SQLiteDatabase.CONFLICT_REPLACE);
        Log.i(TAG, (updatedRow > 0 ? "OK" : "NOT OK") + " ... " + (to_export ? " to export" : " to keep"));

        if (!isAlreadyOpened) {
            close();
        }
        return (updatedRow <= 0) ? false : true;
    }

    /**
     * Change l'attribut is_favourite d'une liste
     *
     * @param list           objet list
     * @param isFavourite : True if list is favourit
     */
    public boolean setListFavouriteState(ListObject list, boolean isFavourite) {

        boolean isAlreadyOpened;
        if (db == null || !db.isOpen()) {
            isAlreadyOpened = false;
            open();
        } else {
            isAlreadyOpened = true;
        }

        ContentValues values = new ContentValues();
        // Stored as 1 or 0. isListFavourite and getAllListsFavourite treat only 1 as favourite.
        values.put("is_favorite", isFavourite ? 1 : 0);
        String whereClause = "list_id LIKE ?";
        // The row is found by the object's ID; only is_favorite changes, and the object itself is
        // not modified.
        int updatedRow = db.updateWithOnConflict("lists", values, whereClause, new String[]{String.valueOf(list.getID())}, SQLiteDatabase.CONFLICT_REPLACE);
        Log.i(TAG, list.getTitle() + (updatedRow > 0 ? "" : "not") + (isFavourite ? " added to FAV" : " removed from FAV"));

        if (!isAlreadyOpened) {
            close();
        }
        return (updatedRow <= 0) ? false : true;
    }

    /**
     * Check wether this list is favourite by checking in DB
     *
     * @param list objet list
     * @return True if the list is favourite . False if not favourite.
     */
    public boolean isListFavourite(ListObject list) {

        boolean isAlreadyOpened;
        if (db == null || !db.isOpen()) {
            isAlreadyOpened = false;
            open();
        } else {
            isAlreadyOpened = true;
        }

        boolean isFav = false;
        String[] columns = {"is_favorite"};
        String selection = "list_id LIKE ?";
        // Only is_favorite is selected, so getInt(0) reads it. An unknown id leaves the cursor
        // empty, and the result stays false.
        Cursor c = db.query("lists", columns, selection, new String[]{String.valueOf(list.getID())}, null, null, null);
        if (c.moveToFirst()) {
            if (c.getInt(0) == 1) {
                isFav = true;
            } else {
                isFav = false;
            }
        }
        Log.i(TAG, list.getTitle() + " is " + (isFav ? "" : "not") + " favorite");

        c.close();
        if (!isAlreadyOpened) {
            close();
        }
        return isFav;

    }

    /**
     * Get all Lists favourites
     */
    public ArrayList<ListObject> getAllListsFavourite() {

        boolean isAlreadyOpened;
        if (db == null || !db.isOpen()) {
            isAlreadyOpened = false;
            open();
        } else {
            isAlreadyOpened = true;
        }

        ArrayList<ListObject> lists = new ArrayList<ListObject>();
        // distinct is true and the column list is null, so all columns are selected and only rows
        // identical in every column are merged. The filter keeps rows whose is_favorite is exactly
        // 1.
        Cursor cursor = db.query(true, "lists", null, "is_favorite = 1", null, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                lists.add(retrieveListObject(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (!isAlreadyOpened) {
            close();
        }
        return lists;
    }

    /**
     * Check if the list with the given identifier is a DocList or not <br>
     * A list is a DocList when its server template is 101 or 109, or its base type is 1
     *
     * @param listID : The current list identifier
     * @return True if the list is just a DocList
     */
    public boolean isDocList(String listID) {

        boolean isAlreadyOpened;
        if (db == null || !db.isOpen()) {
            isAlreadyOpened = false;
            open();
        } else {
            isAlreadyOpened = true;
        }

        // Template and base type are read as strings from columns 0 and 1, in the order of the
        // columns array. Example: template "109" and base "0" give true; template "100" and base
        // "0" give false. An id with no row gives false.
        boolean isDocList = false;
        String[] columns = {COL_SERVERTEMPLATE, COL_BASE_TYPE};
        String selection = "list_id LIKE ?";
        Cursor c = db.query("lists", columns, selection, new String[]{String.valueOf(listID)}, null, null, null);
        if (c.moveToFirst()) {
            String serverTemplate = c.getString(0);
            String baseType = c.getString(1);
            if (serverTemplate.equals("101") ||
                    serverTemplate.equals("109") ||
                    baseType.equals("1")) {
                isDocList = true;
            }
        }

        c.close();
        if (!isAlreadyOpened) {
            close();
        }
        return isDocList;
    }

    /**
     * Get list identifier by passing its name
     *
     * @param list_name : list name
     */
    public String getListId(String list_name) {

        boolean isAlreadyOpened;
        if (db == null || !db.isOpen()) {
            isAlreadyOpened = false;
            open();
        } else {
            isAlreadyOpened = true;
        }

        // Searches by title across all sites and returns the list_id of the first matching row.
        // Returns null when nothing matches.
        String selectQuery = "select * from lists where title LIKE ?";
        Cursor c = db.rawQuery(selectQuery, new String[]{list_name});
        String list_id = null;
        if (c != null && c.moveToFirst()) {
            list_id = c.getString(c.getColumnIndex("list_id"));
            Log.i("", "list_id to find: " + list_id);
        }
        c.close();

        if (!isAlreadyOpened) {
            close();
        }
        return list_id;
    }

    /**
     * Update the content support from a specific list
     *
     * @param list_id : list identifier
     */
    public boolean setListContentSupport(String list_id, boolean isContentSupported) {

        boolean isAlreadyOpened;
        if (db == null || !db.isOpen()) {
            isAlreadyOpened = false;
            open();
        } else {
            isAlreadyOpened = true;
        }

        ContentValues values = new ContentValues();
        // Stored as 1 or 0. isListContentSupport and retrieveListObject read only 1 as supported.
        values.put(COL_IS_CONTENT_SUPPORT, isContentSupported ? 1 : 0);
        String whereClause = "list_id LIKE ?";
        // Returns true when one or more rows matched the id pattern, so an unknown id returns
        // false and nothing is written.
        int updatedRow = db.updateWithOnConflict("lists", values, whereClause, new String[]{String.valueOf(list_id)}, SQLiteDatabase.CONFLICT_REPLACE);

        if (!isAlreadyOpened) {
            close();
        }
        return (updatedRow <= 0) ? false : true;
    }

    /**
     * Check wether the list is content support or not
     */
    public boolean isListContentSupport(String list_id) {

        boolean isAlreadyOpened;
        if (db == null || !db.isOpen()) {
            isAlreadyOpened = false;
            open();
        } else {
            isAlreadyOpened = true;
        }

        // All columns are selected and is_content_support is read by name. A missing row leaves
        // the result false.
        boolean isListContentSupport = false;
        String selectQuery = "SELECT * FROM lists WHERE list_id LIKE ?";
        Cursor c = db.rawQuery(selectQuery, new String[]{list_id});
        if (c.moveToFirst()) {
            if (c.getInt(c.getColumnIndex(COL_IS_CONTENT_SUPPORT)) == 1) {
                isListContentSupport = true;
            } else {
                isListContentSupport = false;
            }
        }
        c.close();

        if (!isAlreadyOpened) {
            close();
        }

        Log.e("", ">>> list_id " + list_id + " ... isListContentSupport ====> " + isListContentSupport);
        return isListContentSupport;
    }

    /**
     * Enregistre la pagination courante d'une liste
     *
     * @return True si au moins une ligne a été mise à jour
     */
    public boolean setListCurrentPagination(String list_id, String pagination) {

        boolean isAlreadyOpened;
        if (db == null || !db.isOpen()) {
            isAlreadyOpened = false;
            open();
        } else {
            isAlreadyOpened = true;
        }

        ContentValues values = new ContentValues();
        // The pagination string is stored as given, so a null argument stores NULL in the column.
        values.put(COL_CURRENT_PAGINATION, pagination);
        String whereClause = "list_id LIKE ?";
        // True only when at least one row matched; the pagination is not stored for a list that
        // has no row yet.
        int updatedRow = db.updateWithOnConflict("lists", values, whereClause, new String[]{String.valueOf(list_id)}, SQLiteDatabase.CONFLICT_REPLACE);

        if (!isAlreadyOpened) {
            close();
        }

        Log.e("", "setListCurrentPagination =====================> " + updatedRow + " and pagination value: " + pagination);
        return updatedRow > 0;
    }

    /**
     * Get the current pagination stored for the list <b>list_id</b>
     *
     * @param list_id : the list identifier
     * @return the pagination, or an empty string if the list is not found
     */
    public String getListCurrentPagination(String list_id) {

        boolean isAlreadyOpened;
        if (db == null || !db.isOpen()) {
            isAlreadyOpened = false;
            open();
        } else {
            isAlreadyOpened = true;
        }

        // Stays "" when no row matches. A row whose pagination column is NULL gives null from
        // getString instead of "".
        String pagination = "";
        Log.e("", "get list pagination................list_id..... " + list_id);
        String selectQuery = "SELECT * FROM lists WHERE list_id LIKE ?";
        Cursor c = db.rawQuery(selectQuery, new String[]{list_id});
        if (c.moveToFirst()) {
            pagination = c.getString(c.getColumnIndex(COL_CURRENT_PAGINATION));
            Log.e("", "get list pagination............................. " + pagination);
        }
        c.close();

        if (!isAlreadyOpened) {
            close();
        }
        return pagination;
    }

    /**
     * Retourne true si la list en param est à synchronizer sinon false
     *
     * @param list_id : id de la list
     */
    public boolean isListToSynchronize(String list_id) {

        boolean isAlreadyOpened;
        if (db == null || !db.isOpen()) {
            isAlreadyOpened = false;
            open();
        } else {
            isAlreadyOpened = true;
        }

        boolean isToSynchro = false;
        String[] columns = {"to_synchronize"};
        String selection = "list_id LIKE ?";
        // Only to_synchronize is selected and read at index 0. True only for a stored 1; a missing
        // row gives false.
        Cursor c = db.query("lists", columns, selection, new String[]{String.valueOf(list_id)}, null, null, null);
        if (c.moveToFirst()) {
            if (c.getInt(0) == 1) {
                isToSynchro = true;
            } else {
                isToSynchro = false;
            }
        }
        Log.i(TAG, "this list is " + (isToSynchro ? "" : "not to synchronize is to synchronize"));

        c.close();
        if (!isAlreadyOpened) {
            close();
        }
        return isToSynchro;

    }

    /**
     * Change l'attribut to_synchronize d'une liste
     *
     * @param list : Objet list
     */
    public boolean setListToSynchronize(ListObject list) {

        boolean isAlreadyOpened;
        if (db == null || !db.isOpen()) {
            isAlreadyOpened = false;
            open();
        } else {
            isAlreadyOpened = true;
        }

        ContentValues values = new ContentValues();
        // Writes the flag already held by the object, so the caller sets it on the ListObject
        // before this call.
        values.put("to_synchronize", list.isToSynchronize() ? 1 : 0);
        String whereClause = "list_id LIKE ?";
        int updatedRow = db.updateWithOnConflict("lists", values, whereClause, new String[]{String.valueOf(list.getID())}, SQLiteDatabase.CONFLICT_REPLACE);
        Log.i(TAG, list.getTitle() + (updatedRow > 0 ? "" : "not") + (list.isToSynchronize() ? " added to synchro" : " removed from FAV"));

        if (!isAlreadyOpened) {
            close();
        }
        return (updatedRow <= 0) ? false : true;
    }

    /**
     * Get all list sayed to be synchronize
     */
    public ArrayList<ListObject> getAllListsToSynchronize() {

        boolean isAlreadyOpened;
        if (db == null || !db.isOpen()) {
            isAlreadyOpened = false;
            open();
        } else {
            isAlreadyOpened = true;
        }

        ArrayList<ListObject> lists = new ArrayList<>();
        // Same distinct, all-column query as the favourites, filtered on to_synchronize = 1.
        Cursor cursor = db.query(true, "lists", null, "to_synchronize = 1", null, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                lists.add(retrieveListObject(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (!isAlreadyOpened) {
            close();
        }
        return lists;
    }

    /**
     * Returns all synchronize information of a list
     *
     * @param list : list object
     * @return : list with all his synchronize parameters
     */
    public ListObject getListSynchroInfo(ListObject list) {

        boolean isAlreadyOpened;
        if (db == null || !db.isOpen()) {
            isAlreadyOpened = false;
            open();
        } else {
            isAlreadyOpened = true;
        }

        String selection = "list_id LIKE ?";

        // Selects all columns. Only the synchronisation fields of the passed object are filled: it
        // is changed in place and the same reference is returned.
        Cursor cursor = db.query("lists", null, selection, new String[]{String.valueOf(list.getID())}, null, null, null);
        if (cursor.moveToFirst()) {
            // If several rows match the LIKE pattern, the loop runs for each one and the last
            // row's values are kept. With no row the object is returned unchanged.
            do {

                list.setToSynchronize(cursor.getInt(cursor.getColumnIndex("to_synchronize")) == 1);
                list.setWifiOnly(cursor.getInt(cursor.getColumnIndex(COL_WIFI_ONLY)) == 1);
                list.setOfflineChange(cursor.getInt(cursor.getColumnIndex(COL_OFFLINE)) == 1);
                list.setNbSyncItems(cursor.getInt(cursor.getColumnIndex("synchro_items_count")));
                list.setSyncMode(cursor.getString(cursor.getColumnIndex(COL_SYNCHRO_TYPE)));
                list.setLastSyncDate(cursor.getString(cursor.getColumnIndex(COL_SYNCHRO_LAST_UPDATE)));

            } while (cursor.moveToNext());
        }

        Log.i(TAG, "getListSynchroInfo: " + list.toString());
        cursor.close();
        if (!isAlreadyOpened) {
            close();
        }
        return list;
    }

    /**
     * Returns offline changes information of a list
     *
     * @param list : list object
     * @return : list with offline changes
     */
    public ListObject getListOfflineChangesInfo(ListObject list) {

        boolean isAlreadyOpened;
        if (db == null || !db.isOpen()) {
            isAlreadyOpened = false;
            open();
        } else {
            isAlreadyOpened = true;
        }
        String selection = "list_id LIKE ?";
        // Same lookup as getListSynchroInfo, filling only the offline flag and the count of
        // offline changes. Other fields of the object are left as they were.
        Cursor cursor = db.query("lists", null, selection, new String[]{String.valueOf(list.getID())}, null, null, null);

        if (cursor.moveToFirst()) {
            do {

                list.setOfflineChange(cursor.getInt(cursor.getColumnIndex(COL_OFFLINE)) == 1);
                list.setNumUpdated(cursor.getInt(cursor.getColumnIndex(COL_NUM_OFFLINE)));

            } while (cursor.moveToNext());
        }

        Log.i(TAG, "getListOfflineInfo: " + list.toString());
        cursor.close();
        if (!isAlreadyOpened) {
            close();
        }
        return list;
    }

    /**
     * Writes the object's offline flag and change count into its row. Returns true when at least
     * one row was updated.
     */
    public boolean setListOfflineChangesInfo(ListObject list) {

        boolean isAlreadyOpened;
        if (db == null || !db.isOpen()) {
            isAlreadyOpened = false;
            open();
        } else {
            isAlreadyOpened = true;
        }

        ContentValues values = new ContentValues();
        values.put(COL_OFFLINE, list.isOfflineChange() ? 1 : 0);
        values.put(COL_NUM_OFFLINE, list.getNumUpdated());

        // Matches list_id exactly with "=", not LIKE. A list with no row returns false, and no row
        // is inserted.
        long up = db.update("lists", values, "list_id = ?", new String[]{list.getID()});

        if (!isAlreadyOpened) {
            close();
        }
        return (up <= 0) ? false : true;
    }

    /**
     * Mettre à jour les informations de synchronisation d'une liste
     *
     * @param list : list objet
     */
    public boolean setListSynchroInfo(ListObject list) {

        boolean isAlreadyOpened;
        if (db == null || !db.isOpen()) {
            isAlreadyOpened = false;
            open();
        } else {
            isAlreadyOpened = true;
        }

        // Writes eight synchronisation columns from the object. synchro_selected_view, the last
        // view and item ids and num_offline_change are not part of this update and keep their
        // stored values.
        ContentValues values = new ContentValues();
        values.put("to_synchronize", list.isToSynchronize() ? 1 : 0);
        values.put(COL_SYNCHRO_IN_PROGRESS, list.isSyncInProgress() ? 1 : 0);
        values.put("synchro_is_finished", list.isSyncFinished() ? 1 : 0);
        values.put(COL_SYNCHRO_TYPE, list.getSyncMode());
        values.put(COL_WIFI_ONLY, list.isWifiOnly() ? 1 : 0);
        values.put(COL_OFFLINE, list.isOfflineChange() ? 1 : 0);
        values.put("synchro_items_count", list.getNbSyncItems());
        values.put(COL_SYNCHRO_LAST_UPDATE, list.getLastSyncDate());

        // Exact match on list_id, with no insert on a miss. The row must already exist, for
        // example from insertOrUpdateList, or the method returns false.
        long up = db.update("lists", values, "list_id = ?", new String[]{list.getID()});

        if (!isAlreadyOpened) {
            close();
        }
        return (up <= 0) ? false : true;
    }
}

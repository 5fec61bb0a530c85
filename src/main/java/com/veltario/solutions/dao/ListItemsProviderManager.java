/*
 * Stores list items in SQLite, one table per list, named by formatItemTableName of the list id.
 * Each table has fixed bookkeeping columns plus one TEXT column per list field. Writers build
 * ContentValues from an item's "ows_"-prefixed attributes and try an update keyed on list id plus
 * "ows_ID", inserting when the update count is not 1. Readers map each row back into a ListItem
 * under the same prefix. Many reads and some writes use the TABLE_ITEMS field, so setTableName, or
 * a method that calls it, must run first on this shared singleton. Field names that clash with SQL
 * keywords go through checkForColumnName on the way in and checkForItemName on the way out.
 */
package com.veltario.solutions.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.veltario.solutions.entities.BPAItemBase;
import com.veltario.solutions.entities.BPAItemEnum;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.ItemToAdd;
import com.veltario.solutions.entities.ListItem;
import com.veltario.solutions.utils.BPAPrefsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Every query here runs on the db handle inherited from BPADatabaseManager, bracketed by its open
 * and close methods.
 */
public class ListItemsProviderManager extends BPADatabaseManager {

	private static final String TAG = ListItemsProviderManager.class
			.getSimpleName();
	/**
	 * Name of the current items table; it is null until setTableName runs. It is shared by every
	 * caller of the singleton, so a later setTableName redirects every method that reads
	 * TABLE_ITEMS.
	 */
	private String TABLE_ITEMS;

	/**
	 * attributes
	 */
	private static ListItemsProviderManager mInstance;
	private Context mContext;

	/**
	 * table columns
	 */
	public static final String COL_ITEM_ID = "item_id";
	/**
	 * Holds the views an item belongs to as ids wrapped in 'v' delimiters, e.g. "v3v7v"; a new row
	 * starts as "v".
	 */
	public static final String COL_VIEWS_ID = "views_id";
	public static final String COL_NUM_OFFLINE = "num_offline_change";
	public static final String COL_OFFLINE = "offline_change";

	/**
	 * Lists manager used by updateItem; it is static and replaced on each getInstance call, so it
	 * is only set once getInstance has run at least once.
	 */
	private static ListsProviderManager listPM;

	/**
	 * Singleton; the lists provider is recreated on every call.
	 */
	public static ListItemsProviderManager getInstance(Context _context) {
		// Only the first context is kept by the singleton; contexts from later calls reach only
		// the lists manager.
		if (mInstance == null) {
			mInstance = new ListItemsProviderManager(_context);
		}
		listPM = new ListsProviderManager(_context);
		return mInstance;
	}

	/**
	 * Keeps the context so the paging methods can read the items-per-page preference; it does not
	 * set listPM.
	 */
	public ListItemsProviderManager(Context _context) {
		super(_context);
		mContext = _context;
	}

	/**
	 * Format item table name
	 * @param listId
	 * @return
	 */
	public static String formatItemTableName(String listId) {
		String formattedItemName = listId;
		// Each run of characters that are not ASCII letters or digits becomes one 'a', so the
		// result works as a bare table name; e.g. "{ab-12}" gives "aaba12a". Different ids can map
		// to one name, such as "a-b" and "a b", which both give "aab".
		formattedItemName = formattedItemName.replaceAll("[^\\p{Alpha}\\p{Digit}]+","a");
		return formattedItemName.trim();
	}
	
	/**
	 * Set the item table name
	 * @param listID
	 */
	public void setTableName(String listID) {
		TABLE_ITEMS = formatItemTableName(listID);
	}
	
	/**
	 * Get table name
	 * @return
	 */
	public String getTableName(){
		return TABLE_ITEMS;
	}
	
	/**
	 * Get table columns
	 * @param db
	 * @param tableName
	 * @return
	 */
	public static List<String> GetColumns(SQLiteDatabase db, String tableName) {
        List<String> columns = null;
        Cursor c = null; 
        try {
            // LIMIT 1 keeps the read small, and the cursor still reports its column names when the
            // table has no rows.
            c = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 1", null);
            if (c != null) {
                columns = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
            } 
        } catch(Exception e) {
            Log.v(tableName, e.getMessage(), e);
            e.printStackTrace();
        } finally {
        	if(c != null)
        		c.close();
        }
        return columns;
    }

	/**
	 * Create List Items Table
	 * 
	 * @param fields
	 * @param list_id
	 * @param site_id
	 * @return
	 */
	public boolean onCreateListItemsTable(String list_id, String site_id,
			Collection<Field> fields) {
		
		// Returns true only when the table exists after the statement runs; any exception leaves
		// the result false.
		boolean isCreated = false;
		try {
			open();
			setTableName(list_id);
			// Column layout: col_id as autoincrement key, item_id as list id plus item ID,
			// views_id defaulting to 'v', site_id, list_id, is_favorite as 0/1, then one quoted
			// TEXT column per field. For example, fields Title and ID add "Title" TEXT and
			// "itemID" TEXT.
			String CREATE_TABLE_LIST_ITEMS = "CREATE TABLE IF NOT EXISTS "
					+ TABLE_ITEMS + " ("
					+ "col_id"
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COL_ITEM_ID
					+ " TEXT NOT NULL, "
					+ COL_VIEWS_ID
					+ " TEXT DEFAULT 'v', "
					+ "site_id"
					+ " TEXT, "
					+ "list_id"
					+ " TEXT, "+ "is_favorite" +" INTEGER, ";
			for (Field field : fields) {
				CREATE_TABLE_LIST_ITEMS += quoteIdentifier(checkForColumnName(field.getName())) + " TEXT, ";
			}
			// This cut removes the ", " that ends the last column, is_favorite or a field.
			CREATE_TABLE_LIST_ITEMS = CREATE_TABLE_LIST_ITEMS.substring(0,
					CREATE_TABLE_LIST_ITEMS.length() - ", ".length());
			
			CREATE_TABLE_LIST_ITEMS+=");";
			db.execSQL(CREATE_TABLE_LIST_ITEMS);
			// IF NOT EXISTS means an existing table keeps its old columns even when the field set
			// has changed; existence is checked on the formatted name.
			isCreated = isTableExist(TABLE_ITEMS);
			Log.e(TAG,">>>CREATE TABLE: "+CREATE_TABLE_LIST_ITEMS+" \n >>> "+isCreated);
			
			close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isCreated;
	}

	/**
	 * Create the items table with the given name; the database must be open.
	 * @param table_name
	 * @param fields
	 */
	public void onCreateTable(String table_name, Collection<Field> fields){
		// Builds the same DDL as onCreateListItemsTable under a caller-given name, with no open,
		// close or result; errors are only printed.
		try {

			String CREATE_TABLE_LIST_ITEMS = "CREATE TABLE IF NOT EXISTS "
					+ table_name + " ("
					+ "col_id"
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COL_ITEM_ID
					+ " TEXT NOT NULL, "
					+ COL_VIEWS_ID
					+ " TEXT DEFAULT 'v', "
					+ "site_id"
					+ " TEXT, "
					+ "list_id"
					+ " TEXT, "+ "is_favorite" +" INTEGER, ";

			for (Field field : fields) {
				CREATE_TABLE_LIST_ITEMS += quoteIdentifier(checkForColumnName(field.getName())) + " TEXT, ";
			}

			// Drops the trailing ", " left after is_favorite or the last field column.
			CREATE_TABLE_LIST_ITEMS = CREATE_TABLE_LIST_ITEMS.substring(0,
					CREATE_TABLE_LIST_ITEMS.length() - ", ".length());

			CREATE_TABLE_LIST_ITEMS+=");";
			db.execSQL(CREATE_TABLE_LIST_ITEMS);
		}catch (Exception e) {
			e.printStackTrace();
		}


	}


	/**
	 * created a table if it not exist and insert a new item
	 * @param ctx
	 * @param list_id
	 * @param item
	 */
	public void insertNewItem(Context ctx,String list_id,ListItem item){
		// Acts only when the list's table is missing: it then creates the table from the list's
		// stored fields and writes the item. If the table already exists or the list has no
		// fields, nothing is written.
		String  table_name =  formatItemTableName(list_id);
		if(!isTableExist(table_name)){
			FieldsProviderManager fieldsPro = FieldsProviderManager.
					getInstance(ctx);

			// The values of this map drive both the column DDL and the values written for the
			// item.
			LinkedHashMap<String,Field> list_fields = fieldsPro.getAllListFields(list_id);

			if(list_fields.size()>0){
				// onCreateTable and insertItem both need an open handle, so they share one
				// open/close pair.
				open();
				onCreateTable(table_name, list_fields.values());
				insertItem(table_name, list_id,item,list_fields.values());
				close();
			}
		}
	}




/**
 * Get a stored item by its list and item id, or null if not found.
 */
public ListItem checkForItem(String list_id,String item_id){
	// Returns null when the table is missing or no row matches.
	String table_name =formatItemTableName(list_id);
	ListItem item = null;
	if(isTableExist(table_name)){
		open();
		ArrayList<String> columns = new ArrayList<String>();
		Cursor ti = db.rawQuery("PRAGMA table_info("+table_name+")", null);
		 if (ti.moveToFirst()) {
		    do {
		        columns.add(ti.getString(1));
		    } while (ti.moveToNext());
		 }
		 ti.close();
		 
        String selectQuery = "SELECT * FROM " + table_name
        		+ " WHERE "+COL_ITEM_ID+" LIKE ?";
        // The stored key is the list id followed by the item id, so the lookup rebuilds that
        // concatenation; e.g. list "L1" and item "5" query "L15".
        Cursor cursor = db.rawQuery(selectQuery,
				new String[] {list_id + item_id });
        if(cursor.moveToFirst()) {
                          
        		 item = new ListItem();
		          	item.setListID(cursor.getString(cursor
							.getColumnIndex("list_id")));
				  	item.setViewsID(cursor.getString(cursor
							.getColumnIndex(COL_VIEWS_ID)));
				  	// Bookkeeping columns are removed so that only col_id and the field columns
				  	// remain to be copied as properties.
				  	columns.remove(COL_VIEWS_ID);
				  	columns.remove(COL_ITEM_ID);
				  	columns.remove("site_id");
				  	columns.remove("list_id");
				  	
				  	item.setItemFavorite(cursor.getInt(cursor.
							getColumnIndex("is_favorite"))==1);
				  	columns.remove("is_favorite");
				  	
				  	for (String column : columns) {
					
		  				String value = cursor.getString(cursor
								  				  		.getColumnIndex(column));
		  				// checkForItemName turns stored names such as itemID back into field
		  				// names, so the key becomes e.g. "ows_ID".
		  				item.setProperty("ows_" + checkForItemName(column), value);
				  	}
				  	item.setBPAtype(BPAItemEnum.item.toString());
				  	Log.i("", ">>> checkForItem: " + item.getTitle());
		}
		cursor.close();
		close();
	}
	
	return item;
}
	
	
	/**
	 * insert item to list items table
	 * 
	 * @param fields
	 * @param list_id
	 * @param item
	 */
	
	public void insertItem(String table_name, String list_id, ListItem item,
			Collection<Field> fields) {

		// Needs an open database and an existing table; it writes to table_name and never reads
		// TABLE_ITEMS.
		try {

			ContentValues values = new ContentValues();
			values.put(COL_ITEM_ID, list_id
					+ item.getAttributes().get("ows_ID"));
			values.put("list_id", list_id);
			
			// Only fields with a matching column are written, so a field added after the table was
			// created is skipped rather than failing the whole write.
			List<String> columns = GetColumns(db, table_name);

			for (Field field : fields) {
				if (columns.contains(checkForColumnName(field.getName())) == true) {

					String value = item.getAttributes().get(
							"ows_" + field.getName());

					String key = checkForColumnName(field.getName());

					// A missing attribute is written as NULL, so an update clears any old value in
					// that column.
					if (value != null){
						values.put(key, value);
					}
					else{
						values.putNull(key);
					}
				}

			}
			

			  // The key is rebuilt the same way as the COL_ITEM_ID value above. An update count
			  // other than 1, normally 0 for a new item, leads to an insert of the same values.
			  String[] _args = { list_id +
			  item.getAttributes().get("ows_ID") };
			  
				// updating row
				int res = db.updateWithOnConflict(table_name, values,
						COL_ITEM_ID + " = ?", _args,SQLiteDatabase.CONFLICT_REPLACE);
				
				if(res !=  1){
					db.insert(table_name, null, values);
				} 
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void updateItem(String list_id, ListItem item,
			Collection<Field> fields) {
		// Opens only if the handle is not already open, and closes in finally only in that case,
		// so the method can run inside a caller's open session.
		boolean toClose = false; 
		if (db == null || db.isOpen() == false){
			open();
			toClose = true;
		}
		try {

			// listPM is the instance set by getInstance; getListById runs before the table name is
			// derived.
			listPM.getListById(list_id);

			// Uses the formatted name directly and leaves TABLE_ITEMS unchanged.
			String table_name = formatItemTableName(list_id);
			Log.e(TAG, ">>> TABLE_ITEMS update  @@@@: " + table_name);

			ContentValues values = new ContentValues();
			values.put(COL_ITEM_ID, list_id
					+ item.getAttributes().get("ows_ID"));
			values.put("list_id", list_id);

			
			List<String> columns = GetColumns(db, table_name);
			
			for (Field field : fields) {
				if (columns.contains(checkForColumnName(field.getName())) == true) {

					String value = item.getAttributes().get(
							"ows_" + field.getName());

					String key = checkForColumnName(field.getName());

					if (value != null){
						values.put(key, value);
					}
					else{
						values.putNull(key);
					}
	
				}

			}
			// Update only: unlike insertItem, no row is inserted when the key is not found.
			String[] _args = { list_id
					+ item.getAttributes().get("ows_ID") };

			// updating row
			db.updateWithOnConflict(table_name, values, COL_ITEM_ID + " = ?", _args
					,SQLiteDatabase.CONFLICT_REPLACE);

		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(toClose)
				close();
		}

	}

	/**
	 * Also records viewID in views_id, so that getListItemsByView and searchListItems can find the
	 * item under that view.
	 */
	public void insertorUpdateItem(String list_id, ListItem item,
								   Collection<Field> fields,int viewID) {
		boolean toClose = false;
		if (db == null || db.isOpen() == false) {
			open();
			toClose = true;
		}
		try {
			// setTableName must run before getItemViewID, which reads TABLE_ITEMS.
			setTableName(list_id);
			String item_id =list_id+item.getAttributes()
					.get("ows_ID");
			// A new item reads the default "v", and viewID 3 makes it "v3v". A later call with 7
			// gives "v3v7v", while a repeat of 3 leaves it unchanged. The delimiters keep view 3
			// from matching "v13v".
			String newViewID = getItemViewID(item_id);
			if(!newViewID.contains("v"+viewID+"v")){
				newViewID=newViewID+String.valueOf(viewID)+"v";
			}

			ContentValues values = new ContentValues();
			values.put(COL_ITEM_ID, list_id
					+ item.getAttributes().get("ows_ID"));
			values.put("list_id", list_id);
			values.put(COL_VIEWS_ID,newViewID);

			List<String> columns = GetColumns(db, TABLE_ITEMS);

			for (Field field : fields) {
				if (columns.contains(checkForColumnName(field.getName())) == true) {

					String value = item.getAttributes().get(
							"ows_" + field.getName());

					String key = checkForColumnName(field.getName());

					if (value != null){
						values.put(key, value);
					}
					else{
						values.putNull(key);
					}

				}

			}
			String[] _args = { list_id
					+ item.getAttributes().get("ows_ID") };

			// updating row
			int up = db.updateWithOnConflict(TABLE_ITEMS, values, COL_ITEM_ID + " = ?", _args
					,SQLiteDatabase.CONFLICT_REPLACE);

			// A count of 0 means no row has this key, so the values, views_id included, go in as a
			// new row.
			if(up != 1){
				db.insert(TABLE_ITEMS, null, values);
			}
			Log.e(TAG, " =======up  up ======= " + up);

		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(toClose)
				close();
		}

	}
	/**
	 * Same upsert without touching views_id: an update keeps the stored views, and a new row gets
	 * the column default 'v', which belongs to no view.
	 */
	public void insertorUpdateItem(String list_id, ListItem item,
			Collection<Field> fields) {
		boolean toClose = false; 
		if (db == null || db.isOpen() == false){
			open();
			toClose = true;
		}
		try {
			
			setTableName(list_id);
			String item_id =list_id+item.getAttributes()
					.get("ows_ID");

			ContentValues values = new ContentValues();
			values.put(COL_ITEM_ID, list_id
					+ item.getAttributes().get("ows_ID"));
			values.put("list_id", list_id);

			List<String> columns = GetColumns(db, TABLE_ITEMS);
			
			for (Field field : fields) {
				if (columns.contains(checkForColumnName(field.getName())) == true) {

					String value = item.getAttributes().get(
							"ows_" + field.getName());

					String key = checkForColumnName(field.getName());

					if (value != null){
						values.put(key, value);
					}
					else{
						values.putNull(key);
					}
	
				}

			}
			String[] _args = { item_id };

			// updating row
			int up = db.updateWithOnConflict(TABLE_ITEMS, values, COL_ITEM_ID + " = ?", _args
					,SQLiteDatabase.CONFLICT_REPLACE);

				if(up != 1){
					db.insert(TABLE_ITEMS, null, values);
				}

		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(toClose)
				close();
		}

	}

	/**
	 * Writes ItemToAdd values under the fixed key list id plus "1", so every call for a given list
	 * targets that one row.
	 */
	public void insertItem_(String list_id,ArrayList<ItemToAdd> item_fields) {
		boolean  toClose = false;
		if (db == null || db.isOpen() == false){
			open();
			toClose = true;
		}
		try {
			setTableName(list_id);
			String item_id =list_id+"1";
			Log.e(TAG, ">>> TABLE_ITEMS  @@@@: " + TABLE_ITEMS);

			ContentValues values = new ContentValues();
			values.put(COL_ITEM_ID, list_id
					+ "1");
			values.put("list_id", list_id);

			List<String> columns = GetColumns(db, TABLE_ITEMS);

			for (ItemToAdd field_obj : item_fields) {
				// Null or empty values are skipped, so on update those columns keep their stored
				// values instead of being cleared.
				if(field_obj.valueToSend != null && !field_obj.valueToSend.equals("")){
					// The inner catch lets one failing field be skipped while the rest are still
					// written.
					try {
						if (columns.contains(checkForColumnName(field_obj.field.getName())) == true) {
							String value = field_obj.valueToSend;

							String key =checkForColumnName(field_obj.field.getName());

							if (value != null){
								values.put(key, value);
							}
							else{
								values.putNull(key);
							}
						}

					} catch (Exception e1) {
						e1.printStackTrace();
					}

				}

			}

			String[] _args = { item_id };

			// updating row
			int up = db.updateWithOnConflict(TABLE_ITEMS, values, COL_ITEM_ID + " = ?", _args
					,SQLiteDatabase.CONFLICT_REPLACE);
			if(up != 1){
				db.insert(TABLE_ITEMS, null, values);
			}
			Log.e(TAG, ">>> +++++++++++result insert  @@@@: " + up);

		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(toClose)
				close();
		}

	}
	/**
	 * Needs an open database and TABLE_ITEMS set. It returns "v" when no row matches, the same as
	 * the column default.
	 */
	public String getItemViewID(String item_id) {

		String viewsID ="v";
		String selectQuery = "SELECT " + COL_VIEWS_ID + " FROM " + TABLE_ITEMS + " WHERE "
				+ COL_ITEM_ID + " LIKE ?";
		Cursor cursor = db.rawQuery(selectQuery, new String[] { item_id });

		if (cursor.moveToFirst()) {
			viewsID = cursor.getString(0);
		}
		cursor.close();
		return viewsID;
	}

	/**
	 * Pages through one list's rows with a zero-based pageNb; e.g. 20 items per page and pageNb 2
	 * give LIMIT 20 OFFSET 40, rows 41 to 60.
	 */
	public LinkedList<IBPAItem> getItemsByList(String list_id,int pageNb) {
		open();
		LinkedList<IBPAItem> items = new LinkedList<IBPAItem>();


		ArrayList<String> columns = new ArrayList<String>();
		Cursor ti = db.rawQuery("PRAGMA table_info(" + TABLE_ITEMS + ")", null);
		if (ti.moveToFirst()) {
			do {
				columns.add(ti.getString(1));
			} while (ti.moveToNext());
		}

		ti.close();
		int itemsPerPage = BPAPrefsManager.
				getInstance(mContext).
				getNbListItem();

		String selectQuery = "SELECT * FROM " + TABLE_ITEMS
				+ " WHERE " + "list_id"
				+ " = ?"+" LIMIT "+itemsPerPage+" OFFSET "+itemsPerPage*pageNb;

		Cursor cursor = db.rawQuery(selectQuery, new String[] {list_id});
// looping through all rows and adding to list
		if (cursor.moveToFirst()) {

			do {
				ListItem item = new ListItem();

				item.setListID(cursor.getString(cursor
						.getColumnIndex("list_id")));
				item.setViewsID(cursor.getString(cursor
						.getColumnIndex(COL_VIEWS_ID)));
				// These removes sit inside the row loop but only change the list on the first row;
				// on later rows they find nothing to remove.
				columns.remove(COL_VIEWS_ID);
				columns.remove(COL_ITEM_ID);
				columns.remove("site_id");
				columns.remove("list_id");
				item.setItemFavorite(cursor.getInt(cursor
						.getColumnIndex("is_favorite"))==1);
				columns.remove("is_favorite");
				for (String column : columns) {

					String value = cursor.getString(cursor
							.getColumnIndex(column));
					// The property key uses the stored column name as it is, e.g. "ows_itemID",
					// and no BPA type is set on these items.
					item.setProperty("ows_" + column, value);
				}
				// Adding item to list
				items.add(item);
			} while (cursor.moveToNext());
		}
		Log.i(TAG, ">>> getItemsByList count******************: "
				+ cursor.getCount());
		cursor.close();
		close();
		return items;
	}
	/**
	 * Get all ListItems
	 * 
	 * @return items
	 */
	public ArrayList<IBPAItem> getAllListItems() {

		// Reads every row of the current TABLE_ITEMS table, across all list ids, with no paging.
		open();
		ArrayList<IBPAItem> items = new ArrayList<IBPAItem>();


		ArrayList<String> columns = new ArrayList<String>();
		Cursor c = db.rawQuery("PRAGMA table_info(" + TABLE_ITEMS + ")", null);
		if (c.moveToFirst()) {
			do {
				columns.add(c.getString(1));
			} while (c.moveToNext());
		}
		c.close();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_ITEMS;

		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				ListItem item = new ListItem();


				item.setListID(cursor.getString(cursor
						.getColumnIndex("list_id")));
				item.setViewsID(cursor.getString(cursor
						.getColumnIndex(COL_VIEWS_ID)));
				columns.remove(COL_VIEWS_ID);
				columns.remove(COL_ITEM_ID);
				columns.remove("site_id");
				columns.remove("list_id");
				
				int fav = cursor.getInt(cursor.getColumnIndex("is_favorite"));

				item.setItemFavorite(fav == 1);
				columns.remove("is_favorite");
				
				for (String column : columns) {

					String value = cursor.getString(cursor
							.getColumnIndex(column));
					item.setProperty("ows_" + checkForItemName(column), value);
				}
				item.setBPAtype(BPAItemEnum.item.toString());
				// Adding item to list
				items.add(item);
			} while (cursor.moveToNext());
		}
		Log.i("", ">>> LIST ITEMS COUNT: " + items.size());
		cursor.close();
		close();
		return items;
	}

	/**
	 * Returns true when the current table has no rows; the count comes from a full SELECT cursor.
	 */
	public boolean isListItemsEmpty() {
		open();
		boolean isEmpty = true;

		ArrayList<String> columns = new ArrayList<String>();
		Cursor c = db.rawQuery("PRAGMA table_info(" + TABLE_ITEMS + ")", null);
		if (c.moveToFirst()) {
			do {
				columns.add(c.getString(1));
			} while (c.moveToNext());
		}
		c.close();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_ITEMS;

		Cursor cursor = db.rawQuery(selectQuery, null);
		if(cursor != null){
			if(cursor.getCount() == 0)
				isEmpty = true;
			else
				isEmpty = false;
		}
		cursor.close();
		close();
		
		return isEmpty;
	}
	
	/**
	 * Get list items of a view, one page at a time
	 * 
	 * @param viewID
	 * @param pageNb
	 * @return
	 */
	public ArrayList<IBPAItem> getListItemsByView(int viewID,int pageNb) {
		
		Log.e(TAG, "String.valueOf(viewID) ! "+String.valueOf(viewID) );


		
		// An item belongs to a view when its views_id contains "v<id>v". viewID is an int, so
		// placing it in the SQL text adds only digits and a sign.
		open();
		ArrayList<IBPAItem> items = new ArrayList<IBPAItem>();

		ArrayList<String> columns = new ArrayList<String>();
		Cursor c = db.rawQuery("PRAGMA table_info(" + TABLE_ITEMS + ")", null);
		if (c.moveToFirst()) {
			do {
				columns.add(c.getString(1));
			} while (c.moveToNext());
		}
		
		c.close();
		int itemsPerPage = BPAPrefsManager.
				getInstance(mContext).
				getNbListItem();
		Log.e(TAG, "itemsPerPage **! "+itemsPerPage );
		Log.e(TAG, "pageNb **! "+pageNb );

		// For example, viewID 3, 20 per page and pageNb 1 give views_id LIKE '%v3v%' LIMIT 20
		// OFFSET 20.
		String selectQuery = "SELECT  * FROM " + TABLE_ITEMS
				+ " WHERE views_id LIKE '%v" + String.valueOf(viewID) + "v%' LIMIT "+itemsPerPage+" OFFSET "+itemsPerPage*pageNb;
		Cursor cursor = db.rawQuery(selectQuery, null);


		 // looping through all rows and adding to list
		 if(cursor.moveToFirst()) {
		 do {
			 ListItem item = new ListItem();

			 item.setListID(cursor.getString(cursor
						.getColumnIndex("list_id")));
			 item.setViewsID(cursor.getString(cursor
						.getColumnIndex(COL_VIEWS_ID)));
			 columns.remove(COL_VIEWS_ID);
			 columns.remove(COL_ITEM_ID);
			 columns.remove("site_id");
			 columns.remove("list_id");
			
			 int  fav = cursor.getInt(cursor
						.getColumnIndex("is_favorite"));
			 item.setItemFavorite(fav==1);
			 columns.remove("is_favorite");
			 
			 for (String column : columns) {
				 String value = cursor.getString(cursor
						.getColumnIndex(column));
				 String key = checkForItemName(column);
				 item.setProperty("ows_" + key, value);
			 }
			 item.setBPAtype(BPAItemEnum.item.toString());
			 items.add(item);
		 } while (cursor.moveToNext());
		 }

		 Log.i("", ">>> LIST ITEMS COUNT: " + items.size());
		 cursor.close();
		 close();
		return items;
	}


	/**
	 * search in list items
	 * @return 
	 */
	public LinkedList<IBPAItem> searchListItems(ArrayList<String> fieldToSearch,
							  String keyWord,int viewId) {

		// Results are limited to viewId and then to rows where any listed column contains keyWord.
		// With an empty field list no query runs and the returned list is empty.
		open();
		LinkedList<IBPAItem> items = new LinkedList<IBPAItem>();


		ArrayList<String> columns = new ArrayList<String>();
		Cursor ti = db.rawQuery("PRAGMA table_info(" + TABLE_ITEMS + ")", null);
		if (ti.moveToFirst()) {
			do {
				columns.add(ti.getString(1));
			} while (ti.moveToNext());
		}
		ti.close();
		String selectQuery = "SELECT  * FROM " + TABLE_ITEMS
				+" WHERE ";
		
		selectQuery+="views_id LIKE '%"+"v"+viewId+"v%'";

			if(fieldToSearch.size()>0){
				ArrayList<String> searchArgs = new ArrayList<String>();
				
				// Parentheses group the OR terms so the view filter applies to all of them; e.g.
				// fields Title and ID give ("Title" LIKE ? OR "itemID" LIKE ? ) with "%key%" bound
				// to each.
				selectQuery+="AND (";
				for(int  i =0 ;i <fieldToSearch.size();i++ ){
					
					String searchCol =fieldToSearch.get(i);
					selectQuery+=quoteIdentifier(checkForColumnName(searchCol))
							+" LIKE ? ";
					// keyWord is bound as a parameter, but any '%' or '_' in it still acts as a
					// LIKE wildcard.
					searchArgs.add("%"+keyWord+"%");
						if(i<fieldToSearch.size()-1){
							selectQuery+=" OR ";
					
					}
					
				}
				
				selectQuery+=" );";

				Log.e("selectQuery", selectQuery);
				Cursor cursor = db.rawQuery(selectQuery, searchArgs.toArray(new String[0]));

				if (cursor.moveToFirst()) {
					do {
						ListItem item = new ListItem();

						item.setListID(cursor.getString(cursor
								.getColumnIndex("list_id")));
						item.setViewsID(cursor.getString(cursor
								.getColumnIndex(COL_VIEWS_ID)));
						columns.remove(COL_VIEWS_ID);
						columns.remove(COL_ITEM_ID);
						columns.remove("site_id");
						columns.remove("list_id");
						item.setItemFavorite(cursor.getInt(cursor
								.getColumnIndex("is_favorite"))==1);
						columns.remove("is_favorite");
						for (String column : columns) {

							String value = cursor.getString(cursor
									.getColumnIndex(column));
							item.setProperty("ows_" + checkForItemName(column), value);
						}
						item.setBPAtype(BPAItemEnum.item.toString());
						// Adding item to list
						items.add(item);
					} while (cursor.moveToNext());
				}
				Log.i("", ">>> LIST ITEMS COUNT: " + items.size());
				cursor.close();
				close();
			}
			else {
				// The database is closed on both branches.
				close();
			}
		



		return items;
	}

	/**
	 * Searches one column across the whole current table, with no view or list filter, for values
	 * containing keyWord.
	 */
	public LinkedList<IBPAItem> searchListItemsByShowField(String lookup_field,String keyWord) {

		open();
		LinkedList<IBPAItem> items = new LinkedList<IBPAItem>();


		ArrayList<String> columns = new ArrayList<String>();
		Cursor ti = db.rawQuery("PRAGMA table_info(" + TABLE_ITEMS + ")", null);
		if (ti.moveToFirst()) {
			do {
				columns.add(ti.getString(1));
			} while (ti.moveToNext());
		}
		ti.close();
		String selectQuery = "SELECT  * FROM " + TABLE_ITEMS
				+" WHERE "+quoteIdentifier(checkForColumnName(lookup_field))+" LIKE ?";

		Cursor cursor = db.rawQuery(selectQuery, new String[] { "%"+keyWord+"%" });

		if (cursor.moveToFirst()) {
			do {
				ListItem item = new ListItem();

				item.setListID(cursor.getString(cursor
						.getColumnIndex("list_id")));
				item.setViewsID(cursor.getString(cursor
						.getColumnIndex(COL_VIEWS_ID)));
				columns.remove(COL_VIEWS_ID);
				columns.remove(COL_ITEM_ID);
				columns.remove("site_id");
				columns.remove("list_id");
				item.setItemFavorite(cursor.getInt(cursor
						.getColumnIndex("is_favorite"))==1);
				columns.remove("is_favorite");
				for (String column : columns) {

					String value = cursor.getString(cursor
							.getColumnIndex(column));
					item.setProperty("ows_" + checkForItemName(column), value);
				}
				item.setBPAtype(BPAItemEnum.item.toString());
				// Adding item to list
				items.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();
		close();


		return items;
	}


	/**
	 * Compares item_id exactly against the stored key, so callers pass the combined list id plus
	 * item id; returns false when no row matches.
	 */
	public boolean isFavorites(String item_id){
		open();
		boolean isFav = false;

		String selectQuery = "SELECT " + "is_favorite"
				+ " FROM " + TABLE_ITEMS + " WHERE "
				+ COL_ITEM_ID + " = ?";

		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(item_id) });
		if(cursor.moveToFirst()){
			int value = cursor.getInt(0);
			if(value == 1)
				isFav = true;
			else
				isFav = false;
		}

			Log.i(TAG, item_id + " is " + (isFav ? "" : "not")+ " favorite");
				
		cursor.close();
		close();
		return isFav;
	}
	
	/**
	 * Sets is_favorite to 1 or 0 on rows whose key matches item_id through LIKE; returns false
	 * when no row changed, e.g. for an unknown id.
	 */
	public boolean updateFavorites(String item_id,boolean isFav){
		open();
		boolean isUpdated = true;
		int value =  isFav ? 1 : 0;
		ContentValues values = new ContentValues();
		values.put("is_favorite", value);
		
		String whereClause = COL_ITEM_ID+ " LIKE ?";
		String[] whereArgs = { item_id };
		
		int rowUpdated  = db.update(TABLE_ITEMS, values, whereClause, whereArgs);
		
		if(rowUpdated > 0)
			Log.i(TAG, "item " + item_id + " is now " + (isFav ? "" : "not") + " favorite");
		else {
			Log.i(TAG, "item " + item_id + " failed to set it to " + (isFav ? "" : "not") + " favorite");
			isUpdated = false;
		}
		
		close();
		
		return isUpdated;
	}
	
	/**
	 * Opens only when needed and closes only what it opened, so it works both inside a caller's
	 * open session and on its own.
	 */
	public boolean isTableExist(String tableName){
		
		boolean toClose = false;
		if (db == null || db.isOpen() == false){
			open();
			toClose = true;
		}

		boolean  isExist = false;

		// sqlite_master has a row per schema object; tableName is bound as a parameter and must
		// already be the formatted name.
		String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(tableName) });

		if(cursor != null){
			if(cursor.getCount() > 0)
				isExist = true;
		}
		
		cursor.close();

		if(toClose)
			close();

		return isExist;
	}
	
	/**
	 * Takes the table name from the caller rather than TABLE_ITEMS, so callers pass a formatted
	 * name; only rows with is_favorite = 1 are returned.
	 */
	public ArrayList<BPAItemBase> getAllListItemsFavourites(String tableName) {
		
		open();
		ArrayList<BPAItemBase> items = new ArrayList<BPAItemBase>();

		ArrayList<String> columns = new ArrayList<String>();
		Cursor ti = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
		if (ti.moveToFirst()) {
			do {
				columns.add(ti.getString(1));
			} while (ti.moveToNext());
		}
		ti.close();
		String selectQuery = "SELECT  * FROM " + tableName + " WHERE "
				+ "is_favorite" + " = 1";

		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				ListItem item = new ListItem();

				item.setListID(cursor.getString(cursor
						.getColumnIndex("list_id")));
				item.setViewsID(cursor.getString(cursor
						.getColumnIndex(COL_VIEWS_ID)));
				columns.remove(COL_VIEWS_ID);
				columns.remove(COL_ITEM_ID);
				columns.remove("site_id");
				columns.remove("list_id");
				
				int fav = cursor.getInt(cursor.getColumnIndex("is_favorite"));

				item.setItemFavorite(fav == 1);
				columns.remove("is_favorite");
				
				for (String column : columns) {

					String value = cursor.getString(cursor
							.getColumnIndex(column));
					item.setProperty("ows_" + checkForItemName(column), value);
				}
				item.setBPAtype(BPAItemEnum.item.toString());
				// Adding item to list
				items.add(item);
			} while (cursor.moveToNext());
		}
		Log.i("", "views cursor count******************: "
				+ cursor.getCount());
		cursor.close();
		close();
		return items;
	}
	
	/**
	 * Quote a column name for use as an SQL identifier.
	 */
	private static String quoteIdentifier(String name) {
		// Wraps the name in double quotes and doubles any quote inside it, e.g. say"hi becomes
		// "say""hi", so field names with spaces or symbols work as column names.
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Map field names that clash with SQL keywords to safe column names.
	 */
	public String checkForColumnName(String key){
		// The comparison ignores case, so "Order" and "order" both become itemORDER; any other
		// name passes through unchanged.
		if (key.toUpperCase().equalsIgnoreCase("CASE")) 
	    	key = "itemCASE";
	    else if (key.toUpperCase().equalsIgnoreCase("GROUP")) 
	    	key = "itemGROUP";
	    else if (key.toUpperCase().equalsIgnoreCase("ORDER")) 
	    	key = "itemORDER";
	    else if (key.toUpperCase().equalsIgnoreCase("TO")) 
	    	key = "itemTO";
	    else if (key.toUpperCase().equalsIgnoreCase("ID")) 
	    	key = "itemID";
		
		return key;
	}
	
	/**
	 * Map stored column names back to the original field names.
	 */
	public String checkForItemName(String key){
		// Inverse of checkForColumnName for the five mapped names; a field first named "Id" comes
		// back as "ID".
		if (key.toUpperCase().equalsIgnoreCase("itemCASE")) 
	    	key = "CASE";
	    else if (key.toUpperCase().equalsIgnoreCase("itemGROUP")) 
	    	key = "GROUP";
	    else if (key.toUpperCase().equalsIgnoreCase("itemORDER")) 
	    	key = "ORDER";
	    else if (key.toUpperCase().equalsIgnoreCase("itemTO")) 
	    	key = "TO";
	    else if (key.toUpperCase().equalsIgnoreCase("itemID")) 
	    	key = "ID";
		return key;
	}
	
	/**
	 * delete a ListItem.
	 * 
	 * @param list_id
	 * @param item_id
	 */
	public void deleteItem(String list_id, String item_id) {
		// setTableName changes the shared TABLE_ITEMS as a side effect; the key is list id plus
		// item id, as in the writers.
		open();
		setTableName(list_id);
		int del = db.delete(TABLE_ITEMS, COL_ITEM_ID + "=?", new String[]{list_id + item_id});
		Log.i(TAG, "delete item from db: " + del);
		close();
	}

	/**
	 * delete a ListItems.
	 * 
	 * @param list_id
	 */
	public void deleteItemsByListId(String list_id) {
		// Removes every row of this list from its own table; the table itself remains.
		open();
		setTableName(list_id);
		int del = db.delete(TABLE_ITEMS, "list_id" + "=?", new String[]{list_id});
		Log.i(TAG, "delete items from db: " + del);
		close();
	}

	/**
	 * Get the list items whose lookup field equals the given value
	 * 
	 * @param list_id
	 * @param val
	 * @param lookup_field
	 * @return
	 */
	public LinkedList<IBPAItem> getChildListItems(String list_id,String val,Field lookup_field) {
		// Needs TABLE_ITEMS already pointing at the child list's table. list_id must match, and
		// val is compared exactly against the lookup column.
		open();
		LinkedList<IBPAItem> items = new LinkedList<IBPAItem>();


		ArrayList<String> columns = new ArrayList<String>();
		Cursor ti = db.rawQuery("PRAGMA table_info(" + TABLE_ITEMS + ")", null);
		if (ti.moveToFirst()) {
			do {
				columns.add(ti.getString(1));
			} while (ti.moveToNext());
		}
		ti.close();

		String lookupFieldName = quoteIdentifier(checkForColumnName(lookup_field.getName()));
		String selectQuery = "SELECT * FROM " + TABLE_ITEMS
				+ " WHERE " + "list_id" + " = ?"+" AND "
				+lookupFieldName+" = ?";

		Cursor cursor = db.rawQuery(selectQuery, new String[] {list_id,val});

// looping through all rows and adding to list
		if (cursor.moveToFirst()) {

			do {
				ListItem item = new ListItem();

				item.setListID(cursor.getString(cursor
						.getColumnIndex("list_id")));
				item.setViewsID(cursor.getString(cursor
						.getColumnIndex(COL_VIEWS_ID)));
				columns.remove(COL_VIEWS_ID);
				columns.remove(COL_ITEM_ID);
				columns.remove("site_id");
				columns.remove("list_id");
				item.setItemFavorite(cursor.getInt(cursor
						.getColumnIndex("is_favorite"))==1);
				columns.remove("is_favorite");
				for (String column : columns) {

					String value = cursor.getString(cursor
							.getColumnIndex(column));
					item.setProperty("ows_" + column, value);
				}
				// Adding item to list
				items.add(item);
			} while (cursor.moveToNext());
		}
		Log.i(TAG, ">>> ChildListItems count******************: "
				+ cursor.getCount());
		cursor.close();
		close();
		return items;
	}
}

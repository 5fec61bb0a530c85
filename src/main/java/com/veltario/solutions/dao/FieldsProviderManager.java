package com.veltario.solutions.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.FieldTypeEnum;
import com.veltario.solutions.entities.IBPAItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * This class manages the fields table.
 */
public class FieldsProviderManager extends BPADatabaseManager {

	// Cursor Columns || Fields DB Column
	public static final String COL_DISPLAYNAME = "display_name";
	public static final String COL_INTERNALNAME = "internal_name";
	public static final String COL_TYPE = "type";
	public static final String COL_IS_SEARCH_FIELD = "is_search_field";
	public static final String COL_FIELD_CHECKED = "col_field_checked";

	public static final String COL_LIST = "list";
	public static final String COL_CONTENT_ORDER_INDEX = "content_order_index";
	public static final String COL_IS_LIST_DISPLAYED = "is_list_displayed";
	public static final String COL_IS_CONTENT__DISPLAYED = "is_content_displayed";
	public static final String COL_SHOW_FIELD = "show_field";
	public static final String COL_READONLY = "read_only";
	public static final String COL_REQUIRED = "required";
	public static final String COL_PERCENT = "percent";

	/*
	 * Declare an instance of this class add make it private and static to be
	 * used by Application Class getInstance function to have one instance.
	 */
	private static FieldsProviderManager mInstance;

	// To manage ChoicesFields table
	private ChoicesProviderManager choicesPM;
	static final String TAG = FieldsProviderManager.class.getSimpleName();
	private Context ctx;

	/*
	 * getInstance is static function and public to make an instance of this
	 * class and used it in application.
	 */
	public static FieldsProviderManager getInstance(Context _context) {

		/*
		 * check if there is not any instance of FieldsProviderManager
		 */
		if (mInstance == null) {
			/*
			 * create one instance of FieldsProviderManager and save it in
			 * private static instance.
			 */
			mInstance = new FieldsProviderManager(_context);
		}
		// Only the context of the first call is kept. Later calls get this same instance whatever
		// context they pass.
		return mInstance;
	}

	/*
	 * this constructor receives application context and send it to the super
	 * class then open the db to be used for any function that manages the data.
	 */
	public FieldsProviderManager(Context ctx) {
		super(ctx);
		this.ctx = ctx;
		this.choicesPM = new ChoicesProviderManager(ctx);
		// The connection is opened at construction so the instance can query straight away. The
		// per-method checks reopen it after any close().
		this.open();
	}

	/**
	 * Updates the field row of its list, or inserts it if no single row was updated.
	 * 
	 * @param field
	 * 			: the field to write into the fields table
	 */
	public void insertOrUpdateField(Field field) {
		// The connection is opened only when none is usable, and only a connection opened here is
		// closed, so a caller that already holds it open keeps it open. The other read and update
		// methods follow the same rule.
		boolean manualClose = false;
		if (db == null || !db.isOpen()) {
			this.open();
			manualClose = true;
		}
		// Get the  older  content types ids of field (if any) from the database
		// Make sure that they will be inserted into cv (content types value- string builder) of the field.
		String contentID = getFieldContentTypeID(field.getID(), field.getParentList());
		
		// Create the new content type id of field (if any) 
		// if there is a content type id => add a new "v" plus the new content type id.
		if ((field.getContentTypeId() != null) && (!contentID.contains("v" + field.getContentTypeId() + "v"))) {
			// Stored ids form one string in which the leading "v" opens the first id and a "v"
			// closes every id. Starting from "v", adding id "A" gives "vAv", and then adding "B"
			// gives "vAvBv". Every write must keep this shape because the queries find an id with
			// LIKE "%vAv%".
			contentID = contentID + field.getContentTypeId() + "v";
		}
	
		// The checked column is not written here, so an update keeps the field's checked state.
		// is_selected, the search flag and site_id are reset to empty on every write.
		ContentValues values = new ContentValues();
		values.put("field_id", field.getID());
		values.put(COL_DISPLAYNAME, field.getDisplayName());
		values.put(COL_INTERNALNAME, field.getName());
		values.put(COL_TYPE, field.getType());
		// A null target list is stored as an empty string rather than NULL.
		values.put(COL_LIST, field.getList() != null ? field.getList() : "");
		values.put("is_selected", "");
		values.put(COL_IS_SEARCH_FIELD, "");
		values.put(COL_SHOW_FIELD, field.getShowField());
		values.put("site_id", "");
		values.put("list_id", field.getParentList());
		values.put(COL_READONLY, field.getReadOnly());
		values.put(COL_PERCENT, field.getPercentage());
		values.put("content_type_id", contentID);
		values.put(COL_REQUIRED, field.getRequired());

		String[] whereArgs = { field.getID() , field.getParentList()};
		String whereClause = "field_id" + " LIKE ?" + " AND " + "list_id" + " LIKE ?";

		// log the field columns before insertion
		String update_log = field.getDisplayName() + " ... " + field.getName() + " ... " + field.getType() + " ... "; 
		
		// With CONFLICT_REPLACE, an update that breaks a unique constraint deletes the conflicting
		// row instead of failing.
		long insertedId = db.updateWithOnConflict("fields", values, whereClause, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
		Log.e(TAG, ">>> UPDATE ------------ " + update_log + (insertedId > 0 ? "DONE" : "NOT DONE"));

		// Zero updated rows means the field is not yet stored for this list, so the same values
		// are inserted as a new row.
		if (insertedId != 1) {
			insertedId = db.insert("fields", null, values);
			Log.e(TAG,
					">>> INSERT ------------ " + (insertedId > 0 ? "DONE" : "NOT DONE"));
		}
		
		if (manualClose == true)
			this.close();

	}
	/**
	 * Appends a content type id to the stored content type ids of a field.
	 * 
	 * @param fieldId
	 * 			: the field id
	 * @param listId
	 * 			: the list id of the field
	 * @param contentTypeID
	 * 			: the content type id to add
	 * @return the new content type ids, or null if the content type id was already stored
	 */
	public String setContentTypeID(String fieldId, String listId, String contentTypeID) {
		boolean manualClose = false;
		if (db == null || !db.isOpen()) {
			this.open();
			manualClose = true;
		}
		// Get the  older  content types ids of field (if any) from the database
		// Make sure that they will be inserted into cv (content types value- string builder) of the field.
		String contentID = getFieldContentTypeID(fieldId, listId);
		String newContentID = null;
		
		// Create the new content type id of field (if any) 
		// if there is a content type id => add a new "v" plus the new content type id.
		if (!contentID.contains("v" + contentTypeID + "v")) {
			newContentID = contentID + contentTypeID + "v";
			ContentValues values = new ContentValues();
			values.put("content_type_id", newContentID);

			String[] whereArgs = { fieldId , listId};
			// This update compares with = rather than the LIKE used to read the stored ids, so it
			// changes only a row whose ids match exactly, case included.
			String whereClause = "field_id" + " = ?" + " AND " + "list_id" + " = ?";
			db.update("fields", values, whereClause, whereArgs);

		}

		if (manualClose == true)
			this.close();
		
		return newContentID;

	}
	/**
	 * Fill a field with the data of the current cursor row.
	 *  
	 * @param cursor
	 * 			: cursor positioned on a fields row
	 * @param list_id
	 * 			: the parent list id of the field
	 * @return the field data
	 */
	private Field fillFieldData(Cursor cursor, String list_id) {
		Field field = new Field();
		// The parent list comes from the caller, not from the row. getLookupFieldByList passes the
		// list the field points to here.
		field.setParentList(list_id);
		field.setID(cursor.getString(cursor.getColumnIndex("field_id")));
		field.setName(cursor.getString(cursor.getColumnIndex(COL_INTERNALNAME)));
		field.setDisplayName(cursor.getString(cursor.getColumnIndex(COL_DISPLAYNAME)));
		field.setShowField(cursor.getString(cursor.getColumnIndex(COL_SHOW_FIELD)));
		field.setType(cursor.getString(cursor.getColumnIndex(COL_TYPE)));
		field.setList(cursor.getString(cursor.getColumnIndex(COL_LIST)));
		field.setReadOnly(cursor.getString(cursor.getColumnIndex(COL_READONLY)));
		// Only a stored 1 counts as checked, and any other value reads as unchecked.
		field.setChecked(cursor.getInt(cursor.getColumnIndex(COL_FIELD_CHECKED)) == 1);
		field.setContentTypeId(cursor.getString(cursor.getColumnIndex("content_type_id")));
		field.setRequired(cursor.getString(cursor.getColumnIndex(COL_REQUIRED)));
		field.setPercentage(cursor.getString(cursor.getColumnIndex(COL_PERCENT)));

		// Choices are loaded only for Choice and ModStat fields, with one extra query for each
		// such row.
		if (field.getType().equals(FieldTypeEnum.Choice.toString()) || field.getType().equals(FieldTypeEnum.ModStat.toString())) {
			ArrayList<IBPAItem> choices = choicesPM.getAllFieldsChoices(field);
			field.setChoices(choices);
		}
		return field;
	}
	/**
	 * select all checked fields of a list.
	 * 
	 * @param list_id 
	 * 			: String of the List id
	 * @return array of the checked fields
	 */
	public ArrayList<Field> getAllCheckedListFields(String list_id) {
		// Select All Query

		boolean manualClose = false;
		if (db == null || !db.isOpen()) {
			this.open();
			manualClose = true;
		}

		ArrayList<Field> list_fields = new ArrayList<Field>();
		
		String selectQuery = "SELECT  * FROM " + "fields"  + 
				" WHERE " + "list_id" + " LIKE ?" + " AND " + COL_FIELD_CHECKED + " = " + 1 + " ";
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(list_id) });
		// looping through  all rows and adding to list
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Field field = fillFieldData(cursor, list_id);
				list_fields.add(field);
				

			} while (cursor.moveToNext());

		}
		cursor.close();
		if (manualClose == true) 
			this.close();
		return list_fields;
	}
	/**
	 * select all checked lookup and user fields of a list.
	 * 
	 * @param list_id 
	 * 			: String of the List id
	 * @return array of the checked lookup and user fields
	 */
	public ArrayList<Field> getAllCheckedLookupAndUserFields(String list_id) {
		// Select All Query

		boolean manualClose = false;
		if (db == null || !db.isOpen()) {
			this.open();
			manualClose = true;
		}

		ArrayList<Field> list_fields = new ArrayList<Field>();

		String selectQuery = "SELECT * FROM " + "fields" + " WHERE " + "list_id" + " = ?"
				+ " AND " + COL_FIELD_CHECKED + " = ?" 
				+ " AND (" + COL_TYPE + " LIKE ?"
				+ " OR " + COL_TYPE + " LIKE ?" 
				+ " OR " + COL_TYPE + " LIKE ?" 
				+ " OR " + COL_TYPE + " LIKE ?" +" )";
		
		Cursor cursor = db.rawQuery(selectQuery, new String[] { list_id, 1 + "" , 
				FieldTypeEnum.Lookup.toString(), 
				FieldTypeEnum.LookupMulti.toString(), 
				FieldTypeEnum.User.toString(), 
				FieldTypeEnum.UserMulti.toString()} ); 
		
		// looping through  all rows and adding to list
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Field field = fillFieldData(cursor, list_id);
				list_fields.add(field);

			} while (cursor.moveToNext());
		}
		cursor.close();
		if (manualClose == true) 
			this.close();
		return list_fields;
	}
	/**
	 * select all unchecked fields of a list.
	 * 
	 * @param list_id 
	 * 			: String of the List id
	 * @return the unchecked fields keyed by internal name
	 */
	public LinkedHashMap<String, Field> getUnCheckedLookupFields(String list_id) {
		// Select All Query
		boolean manualClose = false;
		if (db == null || !db.isOpen()) {
			this.open();
			manualClose = true;
		}

		// The map keeps cursor order. A later row with the same internal name replaces the earlier
		// entry but keeps its position.
		LinkedHashMap<String, Field> list_fields = new LinkedHashMap<String, Field>();
		String selectQuery = "SELECT  * FROM " + "fields"  + 
				" WHERE " + "list_id" + " LIKE ?" + " AND " + COL_FIELD_CHECKED + " = " + 0 + " " ;
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(list_id) });
		// looping through all rows and adding to list
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Field field = fillFieldData(cursor, list_id);
				list_fields.put(field.getName(), field);			
				Log.i("", ">>> unchecked field: " + field.getName()+" ... " + field.getDisplayName());
			} while (cursor.moveToNext());
		}
		Log.i("", "fields cursor count******************: " + cursor.getCount());
		cursor.close();
		if (manualClose == true) 
			this.close();
		return list_fields;
	}
	/**
	 * set the checked state of a field of a list.
	 * 
	 * @param list_id 
	 * 			: String of the List id
	 * @param field_id 
	 * 			: String of the field id
	 * @param is_checked 
	 * 			: the new checked state
	 * @return true if a row was updated
	 */
	public boolean setFieldCheckedState(String list_id, String field_id, boolean is_checked) {
		boolean manualClose = false;
		if (db == null || !db.isOpen()) {
			this.open();
			manualClose = true;
		}
		
		// Updating 
		ContentValues values = new ContentValues();
		// The state is stored as 1 or 0, the values the checked and unchecked queries filter on.
		values.put(COL_FIELD_CHECKED, is_checked ? 1 : 0);
		
		String whereClause = "list_id" + " LIKE ?" + " AND " + "field_id" + " LIKE ?";
		String[] whereArgs = { String.valueOf(list_id), String.valueOf(field_id) };
		int updatedRows = db.updateWithOnConflict("fields", values, whereClause, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);

		if (manualClose == true)
			this.close();
		
		// The result is true when at least one row changed. A missing field gives false and no row
		// is inserted.
		return updatedRows > 0;
	}
	/**
	 * select all fields of a list for selection.
	 * 
	 * @param list_id 
	 * 			: String of the List id
	 * @return the fields keyed by internal name
	 */
	public LinkedHashMap<String, Field> getAllListFieldsforSelection(String list_id) {
		// Select All Query

		boolean manualClose = false;
		if (db == null || !db.isOpen()) {
			this.open();
			manualClose = true;
		}

		LinkedHashMap<String, Field> list_fields = new LinkedHashMap<String, Field>();

		String selectQuery = "SELECT  * FROM " + "fields" + " WHERE " + "list_id" + " = ?";

		// looping through all rows and adding to list
		Cursor cursor = db.rawQuery(selectQuery, new String[] { list_id });
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Field field = fillFieldData(cursor, list_id);
				list_fields.put(field.getName(), field);

			} while (cursor.moveToNext());
		}
		cursor.close();
		if (manualClose == true) 
			this.close();
		return list_fields;
	}
	/**
	 * count the fields of a list  based on the list id.
	 * 
	 * @param list_id 
	 * 			: String of the List id
	 * @return
	 * 			: number of list fields
	 */
	public int getListFieldsSize(String list_id) {
		// Select All Query

		boolean manualClose = false;
		if (db == null || !db.isOpen()) {
			this.open();
			manualClose = true;
		}

		int count = 0;
		
		String selectQuery = "SELECT  * FROM " + "fields" + " WHERE " + "list_id" + " = ?";

		Cursor cursor = db.rawQuery(selectQuery, new String[] { list_id });
		if (cursor != null ){
			// The count comes from loading every matching row into the cursor rather than from
			// COUNT(*).
			count = cursor.getCount();
		}
		cursor.close();
		if (manualClose == true) 
			this.close();
		return count;
	}
	/**
	 * select all fields of a list  based on the list id.
	 * 
	 * @param list_id 
	 * 			: String of the List id
	 * @return the fields keyed by internal name
	 */
	public LinkedHashMap<String, Field> getAllListFields(String list_id) {
		// Select All Query
		boolean manualClose = false;
		if (db == null || !db.isOpen()) {
			this.open();
			manualClose = true;
		}

		LinkedHashMap<String, Field> list_fields = new LinkedHashMap<String, Field>();

		String selectQuery = "SELECT  * FROM " + "fields" + " WHERE " + "list_id" + " = ?";

		// looping through all rows and adding to list
		Cursor cursor = db.rawQuery(selectQuery, new String[] { list_id });
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Field field = fillFieldData(cursor, list_id);
				list_fields.put(field.getName(), field);
				Log.i(TAG, " >>>> " + field.getDisplayName() + " ... " + field.getList() + " ... " + field.getParentList());

			} while (cursor.moveToNext());
		}
		Log.i(TAG, " >>> "+ list_id + " ... fields cursor count******: " + cursor.getCount());
		cursor.close();
		   if (manualClose == true) 
			this.close();
		return list_fields;
	}
	/**
	 * to return show field in list uses.
	 * 
	 * @param list_id 
	 * 			: String of the List id
	 * @param field_name 
	 * 			: internal name of the field
	 * @return the field, or null if not found
	 */
	public Field getShowFieldInfo(String list_id , String field_name) {
		// Select All Query

		boolean manualClose = false;
		if (db == null || !db.isOpen()) {
			this.open();
			manualClose = true;
		}

		Field field = null;
		String selectQuery = "SELECT  * FROM " + "fields" + " WHERE " + "list_id" + " = ?"
				+ " AND " + COL_INTERNALNAME + " = ?";

		Cursor cursor = db.rawQuery(selectQuery, new String[] { list_id, field_name });

		if (cursor.moveToFirst()) {
			field = fillFieldData(cursor, list_id);
		}
		cursor.close();
		if (manualClose == true) 
			this.close();
		return field;
	}
	/**
	 * get all the fields of the same content types.
	 * 
	 * @param list_id 
	 * 			: String of the List id
	 * @param content_type_id 
	 * 			: the content type id
	 * @return array of the fields of the content type
	 */
	public ArrayList<Field> getAllContentTypesFields(String list_id, String content_type_id) {

		boolean manualClose = false;
		if (db == null || !db.isOpen()) {
			this.open();
			manualClose = true;
		}

		ArrayList<Field> list_fields = new ArrayList<Field>();
		String selectQuery = "SELECT  * FROM " + "fields" + " WHERE" 
				+ " " + "list_id" + " = ? " 
				+ "AND " + "content_type_id" + " LIKE ? ";

		// The "v" on both sides keeps one id from matching inside another. For example, "%vAv%"
		// matches "vAvBv" but not "vABv".
		Cursor cursor = db.rawQuery(selectQuery,new String[] { list_id, "%v" + content_type_id + "v%" });
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Field field = fillFieldData(cursor, list_id);
				list_fields.add(field);
			} while (cursor.moveToNext());

		}

		cursor.close();
		if (manualClose == true) 
			this.close();
		return list_fields;
	}
	/**
	 * get all the fields of the same content types.
	 * 
	 * @param list_id 
	 * 			: String of the List id
	 * @param content_type_id 
	 * 			: the content type id
	 * @return the fields of the content type keyed by internal name
	 */
	public LinkedHashMap<String, Field> getAllContentTypesFields2(String list_id, String content_type_id) {

		boolean manualClose = false;
		if (db == null || !db.isOpen()) {
			this.open();
			manualClose = true;
		}

		LinkedHashMap<String, Field> list_fields = new LinkedHashMap<String, Field>();
		String selectQuery = "SELECT  * FROM " + "fields" + " WHERE" 
				+ " " + "list_id" + " = ? " 
				+ "AND " + "content_type_id" + " LIKE ? ";

		Cursor cursor = db.rawQuery(selectQuery,new String[] { list_id, "%v" + content_type_id + "v%" });
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Field field = fillFieldData(cursor, list_id);
				list_fields.put(field.getName(), field);

			} while (cursor.moveToNext());

		}
		Log.i("", "fields by content type cursor count******************: " + cursor.getCount());
		cursor.close();
		if (manualClose == true) 
			this.close();
		return list_fields;
	}
	
	/**
	 * get the stored content type ids of a field.
	 * 
	 * @param field_id 
	 * 			: the field id
	 * @param list_id 
	 * 			: the list id of the field
	 * @return the field content type ids, "v" if the field is not stored
	 */
	public String getFieldContentTypeID(String field_id, String list_id) {
		
		// A field with no stored row gets "v", the empty form of the "v"-delimited string, so the
		// first append yields "vAv" rather than "Av".
		String contentID = "v" ;
		String selectQuery = "SELECT " + "content_type_id" + " FROM " + "fields" + " WHERE" 
				+ " " + "field_id" + " LIKE ? " 
				+ "AND " + "list_id" + " LIKE ?";

		
		// This uses db as it is and never opens it, so callers must open the connection first, as
		// insertOrUpdateField and setContentTypeID do. Matching is by LIKE, so ASCII case in the
		// ids is ignored here.
		Cursor cursor = db.rawQuery(selectQuery, new String[] {field_id , list_id });
		if (cursor.moveToFirst()) 
			 contentID = cursor.getString(0);
		
		cursor.close();
		return contentID;
	}
	/**
	 * select the fields of a content type by their displayed state.  
	 * 
	 * @param list_id 
	 * 			: String of the List id
	 * @param content_type_id 
	 * 			: the content type id
	 * @param is_content_displayed 
	 * 			: the displayed state to match
	 * @return list of the matching fields
	 */
	public LinkedList<Field> getContentDisplayedFields(String list_id, String content_type_id, String is_content_displayed) {
		// Select All Query

		LinkedList<Field> content_fields = new LinkedList<Field>();
		// Unlike most reads here, this method neither opens nor closes the connection, so the
		// caller must hold it open.
		String selectQuery = "SELECT  * FROM " + "fields" + " WHERE" 
				+ " " + "list_id" + " LIKE ? " 
				+ "AND " + "content_type_id" + " LIKE ? " 
				+ "AND " + COL_IS_CONTENT__DISPLAYED + " LIKE ? ";
		
		// looping through all rows and adding to list
		Cursor cursor = db.rawQuery(selectQuery, new String[] { list_id, "%v" + content_type_id + "v%" , is_content_displayed });
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Field field = fillFieldData(cursor, list_id);
				content_fields.add(field);

			} while (cursor.moveToNext());
		}
		Log.i("", "fields by content type cursor count******************: " + cursor.getCount());
		cursor.close();
		return content_fields;
	}
	/**
	 * select all fields of a list that belong to a content type. 
	 * @param list_id 
	 * 			: String of the List id
	 * @param content_type_id 
	 * 			: the content type id
	 * @return 
	 * 			: array of the fields of the content type
	 */
	public ArrayList<Field> getContentByFields(String list_id, String content_type_id) {
		// Select All Query

		boolean manualClose = false;
		if (db == null || !db.isOpen()) {
			this.open();
			manualClose = true;
		}

		ArrayList<Field> content_fields = new ArrayList<Field>();
		String selectQuery = "SELECT  * FROM " + "fields" + " WHERE" 
				+ " " + "list_id" + " = ? " 
				+ "AND " + "content_type_id" + " LIKE ? ";
		// looping through all rows and adding to list
		Cursor cursor = db.rawQuery(selectQuery, new String[] { list_id, "%v" + content_type_id + "v%" });
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Field field = fillFieldData(cursor, list_id);
				content_fields.add(field);

			} while (cursor.moveToNext());
		}
		cursor.close();
		if (manualClose == true) 
			this.close();
		return content_fields;
	}
	/**
	 * select all user fields of a list  based on the list id.
	 * 
	 * @param list_id 
	 * 			: String of the List id
	 * @return array of the user fields
	 */
	public ArrayList<Field> getUserFields(String list_id) {
		// Select All Query

		boolean manualClose = false;
		if (db == null || !db.isOpen()) {
			this.open();
			manualClose = true;
		}

		ArrayList<Field> user_fields = new ArrayList<Field>();
		String selectQuery = "SELECT * FROM " + "fields" + " WHERE " + "list_id" + " = ? AND (" + COL_TYPE + " LIKE ? OR " + COL_TYPE + " LIKE ?)";

		// looping through all rows and adding to list
		Cursor cursor = db.rawQuery(selectQuery, new String[] { list_id, FieldTypeEnum.User.toString(), FieldTypeEnum.UserMulti.toString() });
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Field field = fillFieldData(cursor, list_id);
				user_fields.add(field);

			} while (cursor.moveToNext());
		}

		cursor.close();
		if (manualClose == true) 
			this.close();
		return user_fields;
	}
	/**
	 * select all lookup fields of a list, except "FileRef".
	 * 
	 * @param list_id 
	 * 			: String of the List id
	 * @return array of the lookup fields
	 */
	public ArrayList<Field> getLookupFields(String list_id) {
		// Select All Query
		boolean manualClose = false;
		if (db == null || !db.isOpen()) {
			this.open();
			manualClose = true;
		}

		ArrayList<Field> lookup_fields = new ArrayList<Field>();
		String selectQuery = "SELECT * FROM " + "fields" + " WHERE " + "list_id" + " = ? AND (" 
				+ COL_TYPE + " LIKE ? OR " + COL_TYPE + " LIKE ?)"; 

		// looping through all rows and adding to list
		Cursor cursor = db.rawQuery(selectQuery, new String[] { list_id , FieldTypeEnum.Lookup.toString(), FieldTypeEnum.LookupMulti.toString()});
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Field field = fillFieldData(cursor, list_id);
				// FileRef is dropped after its row is read, so the count logged below still
				// includes it.
				if(!field.getName().equals("FileRef"))
				lookup_fields.add(field);

			} while (cursor.moveToNext());
		}
		Log.i("", "getLookupFields******************: " + cursor.getCount());
		cursor.close();
		if (manualClose == true) 
			this.close();
		return lookup_fields;
	}
	/**
	 * select the first field of a list that points to another list.
	 * 
	 * @param list_id 
	 * 			: String of the List id
	 * @param parent_list_id
	 * 			: String of the list the field points to
	 * @return the field, or null if not found
	 */
	public Field getLookupFieldByList(String list_id, String parent_list_id) {
		// Select All Query
		boolean manualClose = false;
		if (db == null || !db.isOpen()) {
			this.open();
			manualClose = true;
		}

		Field field = null;
		String selectQuery = "SELECT  * FROM " + "fields" + " WHERE " 
							+ "list_id" + " LIKE ?" 
							+ " AND " + COL_LIST + " LIKE ?";

		Cursor cursor = db.rawQuery(selectQuery, new String[] { list_id , parent_list_id });
		if (cursor != null && cursor.moveToFirst()) {
			// The field's parent list is set to parent_list_id, the list it points to, not to
			// list_id, the list the row belongs to.
			field = fillFieldData(cursor, parent_list_id);
		}
		cursor.close();
		if (manualClose == true) 
			this.close();
		return field;
	}
	/**
	 * select a field of a list  based on its internal name.
	 * 
	 * @param list_id 
	 * 			: String of the List id
	 * @param field_name 
	 * 			: String of the filed Name to get its Data.
	 * @param site_url 
	 * 			: not used
	 * @return field
	 */
	public Field getFieldByName(String list_id, String field_name, String site_url) {
		// Select All Query
		boolean manualClose = false;
		if (db == null || !db.isOpen()) {
			this.open();
			manualClose = true;
		}

		Field field = null;
		String selectQuery = "SELECT  * FROM " + "fields" + " WHERE " 
		+ "list_id" + " LIKE ?" 
		+ " AND " + COL_INTERNALNAME  + " LIKE ?";
		Cursor cursor = db.rawQuery(selectQuery, new String[] { list_id, field_name });
		if (cursor != null && cursor.moveToFirst()) {
			field = fillFieldData(cursor, list_id);
		}
		cursor.close();
		if (manualClose == true) 
			this.close();
		return field;
	}
	/**
	 * delete field based on the field id.
	 * 
	 * @param field_id 
	 * 			: the field id
	 * @return true if any row was deleted
	 */
	public boolean deleteField(String field_id) {
		// The connection is opened and closed unconditionally, so one the caller had open is
		// closed on return, together with the choices manager.
		open();
		// Rows match on field_id alone, so the field is removed from every list that holds it.
		long deleted_items = db.delete("fields", "field_id" + " = ?", new String[] { field_id });
		close();
		return deleted_items > 0;
	}
	/**
	 * delete all fields of a list
	 */
	public void deleteFieldsByListId(String list_id) {
		// delete current fields if any so new fields will save in fields table
		open();
		int del = db.delete("fields", "list_id" + "=?", new String[] {list_id});
		Log.i(TAG, "delete fields from db: " + del);
		close();
	}

	@Override
	public void close() {
		// The choices manager is closed as well, and fillFieldData reads the choices of Choice and
		// ModStat fields through it.
		super.close();
		if (choicesPM != null) {
			choicesPM.close();
		}
	}
	
}

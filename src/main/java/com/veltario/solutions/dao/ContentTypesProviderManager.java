/*
 * Stores each list's content types and looks them up by list plus name or id. Its column-name
 * constants are also used by BPADatabaseManager to build the content_types table.
 * insertOrUpdateContentType and getListContentTypesSize always open and close the database. The
 * lookup methods open only when db is null or closed, and close only what they opened.
 */
package com.veltario.solutions.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.ListContentType;

import java.util.ArrayList;

public class ContentTypesProviderManager extends BPADatabaseManager {

	/**
	 * Referenced by the base class DDL, so renaming one changes the schema as well as the queries
	 * here.
	 */
	public static final String COL_CONTENT_ID = "content_type_id";
	public static final String COL_DESCRIPTION = "description";
	public static final String COL_SCOPE = "scope";
	public static final String COL_VERSION = "version";

	public ContentTypesProviderManager(Context ctx) {
		super(ctx);
	}

	/**
	 * Optional properties that are null are left out of values. An update then keeps the stored
	 * column value, while an insert leaves that column NULL.
	 */
	public void insertOrUpdateContentType(ListContentType contentType) {
		open();

		ContentValues values = new ContentValues();
		values.put(COL_CONTENT_ID, contentType.getID());
		values.put(COL_NAME, contentType.getName());
		if (contentType.getDescription() != null) {
			values.put(COL_DESCRIPTION, contentType.getDescription());
		}
		if (contentType.getScope() != null) {
			values.put(COL_SCOPE, contentType.getScope());
		}
		if (contentType.getVersion() != null) {
			values.put(COL_VERSION, contentType.getVersion());
		}
		if (contentType.getListId() != null) {
			values.put(COL_LIST_ID, contentType.getListId());
		}
		// Matches on content id and list id with LIKE. An update count other than exactly one
		// falls through to an insert, so several matches produce one more row.
		int up = db.update(TABLE_CONTENT_TYPES, values, COL_CONTENT_ID
				+ " LIKE ? AND " + COL_LIST_ID + " LIKE ?", new String[] {
				contentType.getID(), contentType.getListId() });
		Log.i("", "update content type: ------------" + up);
		if (up != 1) {
			db.insert(TABLE_CONTENT_TYPES, null, values);
		}
		
		close();
	}

	/**
	 * Get the id of a list content type by its name
	 * 
	 * @return content_id
	 */
	public String getContentTypeByName(String list_id, String content_name) {
		boolean shouldClose = false;
		if(db == null || !db.isOpen()) {
			open();
			shouldClose = true;
		}
		
		String content_id = null;
		String selectQuery = "SELECT  * FROM " + TABLE_CONTENT_TYPES
				+ " WHERE " + COL_LIST_ID + " LIKE ? AND " + COL_NAME
				+ " LIKE ?";

		Cursor cursor = db.rawQuery(selectQuery, new String[] { list_id,
				content_name });
		if (cursor != null) {

			if (cursor.moveToFirst()) {
				content_id = cursor.getString(cursor.getColumnIndex(COL_CONTENT_ID));
			}
		}
				
		cursor.close();
		if(shouldClose) {
			close();
		}
		return content_id;
	}
	
	/**
	 * Get the name of a list content type by its id
	 * 
	 * @return content_name
	 */
	public String getContentTypeByID(String list_id, String content_id) {
		boolean shouldClose = false;
		if(db == null || !db.isOpen()) {
			open();
			shouldClose = true;
		}
		
		String content_name = null;
		String selectQuery = "SELECT  * FROM " + TABLE_CONTENT_TYPES
				+ " WHERE " + COL_LIST_ID + " LIKE ? AND " + COL_CONTENT_ID
				+ " LIKE ?";

		Cursor cursor = db.rawQuery(selectQuery, new String[] { list_id,
				content_id });
		if (cursor != null) {

			if (cursor.moveToFirst()) {
				content_name = cursor.getString(cursor.getColumnIndex(COL_NAME));
			}
		}
		
		cursor.close();
		if(shouldClose) {
			close();
		}
		
		return content_name;
	}

	/**
	 * Get all list content types
	 */
	public ArrayList<IBPAItem> getListContentTypes(String listId) {
		boolean shouldClose = false;
		if(db == null || !db.isOpen()) {
			open();
			shouldClose = true;
		}
		
		ArrayList<IBPAItem> content_types = new ArrayList<IBPAItem>();
		String selectQuery = "SELECT  * FROM " + TABLE_CONTENT_TYPES
				+ " WHERE " + COL_LIST_ID + " LIKE ?";

		Cursor cursor = db.rawQuery(selectQuery, new String[] { listId });

		if (cursor != null) {

			if (cursor.moveToFirst()) {
				do {
					ListContentType content_type = new ListContentType();
					content_type.setID(cursor.getString(cursor
							.getColumnIndex(COL_CONTENT_ID)));

					content_type.setName(cursor.getString(cursor
							.getColumnIndex(COL_NAME)));
					content_type.setDescription(cursor.getString(cursor
							.getColumnIndex(COL_DESCRIPTION)));
					content_type.setScope(cursor.getString(cursor
							.getColumnIndex(COL_SCOPE)));
					content_type.setVersion(cursor.getString(cursor
							.getColumnIndex(COL_VERSION)));
					content_type.setListId(cursor.getString(cursor
							.getColumnIndex(COL_LIST_ID)));

					content_types.add(content_type);
				} while (cursor.moveToNext());
			}
		}
		Log.i("", "content types cursor count******************: "
				+ cursor.getCount());
		cursor.close();
		if (shouldClose) {
			close();
		}
		return content_types;
	}
	
	/**
	 * Counts rows by running the full SELECT and reading the cursor's count. Unlike the lookups,
	 * it opens and closes this manager's connection unconditionally.
	 */
	public int getListContentTypesSize(String listId) {
		open();
		int curserCount = 0;
		String selectQuery = "SELECT  * FROM " + TABLE_CONTENT_TYPES
				+ " WHERE " + COL_LIST_ID + " LIKE ?";

		Cursor cursor = db.rawQuery(selectQuery, new String[] { listId });
		if (cursor != null) {
			curserCount = cursor.getCount();
		}
		Log.i("", "content types cursor count******************: "
				+ cursor.getCount());
		cursor.close();
		close();

		return curserCount;
	}
}

/*
 * Records which lists are children of which parent list in the children table and a per-link
 * displayed flag. Every method opens the database on entry and closes it on exit. Reading children
 * returns full list objects: each stored child list_id is passed to
 * ListsProviderManager.getListById.
 */
package com.veltario.solutions.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.ListObject;

import java.util.LinkedList;

public class ChildrenProviderManager extends BPADatabaseManager {

	private Context ctx;
	public static final String COL_PARENT_LIST_ID = "parent_list_id";

	public ChildrenProviderManager(Context ctx) {
		super(ctx);
		this.ctx = ctx;
	}

	/**
	 * Upsert keyed on child list id plus parent id. If the update touches exactly one row nothing
	 * more happens. Zero matches insert a new row, and so does a match count above one.
	 */
	public void insertOrUpdateChildList(ListObject list, String parent_id) {
		open();

		ContentValues values = new ContentValues();
		values.put(COL_LIST_ID, list.getID());
		values.put(COL_PARENT_LIST_ID, parent_id);
		values.put(COL_SITE_ID, list.getSite_url());
		int up = db.updateWithOnConflict(TABLE_CHILDREN, values, COL_LIST_ID
				+ " = ? AND " + COL_PARENT_LIST_ID + " = ?", new String[] { list.getID(),
				parent_id }, SQLiteDatabase.CONFLICT_REPLACE);

		if (up != 1) {

			db.insert(TABLE_CHILDREN, null, values);
		}

		close();
	}
	
	/**
	 * With isDisplayed true, only links whose is_selected is 1 are returned. LIKE is used, so '%'
	 * or '_' in parent_id match as wildcards.
	 */
	public LinkedList<IBPAItem> getListChildLists(String parent_id, boolean isDisplayed) {
		open();
		ListsProviderManager listPM = ListsProviderManager.getInstance(ctx);
		String selectQuery;
		
		if (isDisplayed) {
			selectQuery = "select * from " + TABLE_CHILDREN
					+ " where " + COL_PARENT_LIST_ID + " LIKE ? AND is_selected = 1";
		} else {
			selectQuery = "select * from " + TABLE_CHILDREN
					+ " where " + COL_PARENT_LIST_ID + " LIKE ?";
		}
		Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(parent_id) });
		LinkedList<IBPAItem> children_list = new LinkedList<IBPAItem>();
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					String list_id = c.getString(c
							.getColumnIndex(COL_LIST_ID));
					
					// Each child is loaded through the list manager, so the result holds whatever
					// getListById returns for each id, in cursor order.
					children_list.add(listPM.getListById(list_id));
				} while (c.moveToNext());
			}
		}
			
		c.close();
		close();
		Log.i("", "getListChildLists*******************************"+children_list.size());
		return children_list;
	}
	
	/**
	 * Sets is_selected to 1 or 0 on the matching link and returns true when at least one row
	 * changed; false means no link exists for that pair.
	 */
	public boolean setChildListDisplayed(boolean isDisplayed, String list_id, String parent_id) {
		open();
		ContentValues cv = new ContentValues();
        cv.put(COL_IS_SELECTED, isDisplayed ? 1 : 0);
        String whereClause = COL_LIST_ID + " LIKE ? AND " + COL_PARENT_LIST_ID + " LIKE ?";

        int updatedRow = db.updateWithOnConflict(TABLE_CHILDREN, cv, whereClause,
        		new String[] { String.valueOf(list_id), String.valueOf(parent_id) }, SQLiteDatabase.CONFLICT_REPLACE);
        Log.i("", "setChildListDisplayed???----------"+updatedRow);
        close();
        return updatedRow > 0;
	}
}

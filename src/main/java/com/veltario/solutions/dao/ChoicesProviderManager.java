/*
 * Stores and reads the selectable choices of a list field in the choices table. A shared instance
 * from getInstance opens its connection at construction and keeps it open. Each method opens the
 * database only if it is null or closed, and closes it afterwards only in that case. Calls made
 * through the open shared instance therefore reuse one connection.
 */
package com.veltario.solutions.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltario.solutions.entities.Choice;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.IBPAItem;

import java.util.ArrayList;

public class ChoicesProviderManager extends BPADatabaseManager {
	private static ChoicesProviderManager mInstance = null;
	static final String TAG = ChoicesProviderManager.class.getSimpleName();

	/**
	 * Created lazily on first call; later calls return the same instance and ignore their context
	 * argument.
	 */
	public static ChoicesProviderManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ChoicesProviderManager(context);
		}
		return mInstance;
	}

	public ChoicesProviderManager(Context ctx) {
		super(ctx);
		// Opening here means the open-and-close path in the methods runs only after something has
		// closed this instance's connection.
		this.open();
	}

	public void insertOrUpdateFieldChoice(Choice choice) {
		boolean shouldClose = false;
		// shouldClose records whether this call did the opening, so the method closes only a
		// connection it opened itself.
		if(db == null || !db.isOpen()) {
			open();
			shouldClose = true;
		}

		ContentValues values = new ContentValues();
		values.put(COL_CHOICE_ID, choice.getID());
		values.put(COL_TITLE, choice.getTitle());
		values.put(COL_FIELD_ID, choice.getField_id());
		values.put(COL_SITE_ID, choice.getSite_id());
		values.put(COL_LIST_ID, choice.getList_id());

		// A choice is matched by title, field and list rather than by choice id. For example, a
		// second "Red" for the same field and list overwrites the first row's values, including
		// its choice_id.
		String whereStatement = COL_TITLE + " = ? AND " + COL_FIELD_ID + " = ? AND " + COL_LIST_ID + " = ?";
		String[] whereArgs = new String[3];
		whereArgs[0] = choice.getTitle();
		whereArgs[1] = choice.getField_id();
		whereArgs[2] = choice.getList_id();

		int up = db.updateWithOnConflict(TABLE_CHOICES, values, whereStatement, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
		// When no row matches, the values are inserted. When several rows match, all are updated
		// and one more is inserted.
		if(up != 1)
			db.insert(TABLE_CHOICES, null, values);
		
		if(shouldClose) {
			close();
		}
	}
	
	/**
	 * Get all choices of the given field
	 */
	public ArrayList<IBPAItem> getAllFieldsChoices(Field field) {
		boolean shouldClose = false;
		if(db == null || !db.isOpen()) {
			open();
			shouldClose = true;
		}
		
		ArrayList<IBPAItem> field_choices = new ArrayList<IBPAItem>();
		// Both filters use LIKE, so the field id and the list id are matched as patterns; the list
		// comes from field.getParentList().
		String selectQuery = "SELECT  * FROM " + TABLE_CHOICES + " WHERE " + COL_FIELD_ID + " LIKE ?" + " AND " + COL_LIST_ID + " LIKE ?";

		Cursor cursor = db.rawQuery(
				selectQuery,
				new String[] { field.getID(),
						field.getParentList()});

		if (cursor != null) {

			if (cursor.moveToFirst()) {
				do {
					Choice choice = new Choice();
					choice.setID(cursor.getString(cursor
							.getColumnIndex(COL_CHOICE_ID)));
					choice.setTitle(cursor.getString(cursor
							.getColumnIndex(COL_TITLE)));
					choice.setField_id(cursor.getString(cursor
							.getColumnIndex(COL_FIELD_ID)));
					choice.setList_id(cursor.getString(cursor
							.getColumnIndex(COL_LIST_ID)));
					choice.setSite_id(cursor.getString(cursor
							.getColumnIndex(COL_SITE_ID)));

					field_choices.add(choice);
				} while (cursor.moveToNext());
			}
		}
		
		cursor.close();
		if(shouldClose) {
			close();
		}
		return field_choices;
	}
}

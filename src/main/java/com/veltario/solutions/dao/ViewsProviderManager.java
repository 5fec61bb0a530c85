/*
 * Keeps per-list view rows in the "views" table, identified by the pair list_id and view_id. It
 * records which view is the list default and which is selected, both as the text "TRUE" or
 * "FALSE". It also holds sync settings for each view as integer flags and counts. The writers
 * update only the columns they own, and retrieveBPAView maps a full row back into a BPAView. Each
 * method opens and closes the inherited database itself.
 */
package com.veltario.solutions.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.veltario.solutions.entities.BPAView;

import java.util.ArrayList;

public class ViewsProviderManager extends BPADatabaseManager
{

    private static final String TAG = ViewsProviderManager.class.getSimpleName();

    public ViewsProviderManager(Context ctx)
    {
        super(ctx);
    }


    public static final String COL_VIEW_ID = "view_id";
    public static final String COL_IS_DEFAULT = "is_default";
    public static final String COL_SYNCHRO_MODE = "synchro_mode";
    public static final String COL_USE_WIFI = "use_wifi";

	/* Creating new view or updating an existing one */

    public void insertOrUpdateView(BPAView view, String list_id)
    {
        open();
        ContentValues values = new ContentValues();

        // The view's name goes into view_id and its display name into the name column.
        // getViewByName therefore matches on the display name.
        values.put(COL_VIEW_ID, view.getName());
        values.put("name", view.getDisplayName());
        // A missing default flag is stored as "FALSE", so the column holds text that
        // getListDefaultView compares with "TRUE".
        values.put(COL_IS_DEFAULT, view.getDefaultView() != null ? view.getDefaultView() : "FALSE");
        // last_page_id and site_id are reset to the empty string on every save.
        values.put("last_page_id", "");
        values.put("site_id", "");
        values.put("list_id", list_id);

        String whereClause = COL_VIEW_ID + " = ? AND list_id = ?";
        String[] whereArgs = new String[]{view.getName(), list_id};
        // is_selected and the sync columns are not in the values, so an update keeps them.
        // Anything other than exactly one updated row leads to an insert.
        int updated_rows = db.update("views", values, whereClause, whereArgs);

        if (updated_rows != 1)
        {
            db.insert("views", null, values);
        }

        close();
    }


    /**
     * Expects a cursor from SELECT *, because it reads col_id, is_selected and the sync columns by
     * name. use_wifi and synchro_items_count are not read.
     */
    private BPAView retrieveBPAView(Cursor cursor)
    {
        BPAView view = new BPAView();
        view.setDbID(cursor.getInt(cursor
                .getColumnIndex("col_id")));
        view.setName(cursor.getString(cursor
                .getColumnIndex(COL_VIEW_ID)));
        view.setDisplayName(cursor.getString(cursor
                .getColumnIndex("name")));
        view.setDefaultView(cursor.getString(cursor.getColumnIndex(COL_IS_DEFAULT)));
        String is_selected = cursor.getString(cursor
                .getColumnIndex("is_selected"));
        // Boolean.parseBoolean ignores case and gives false for null or any other text. So "TRUE"
        // and "true" both mean selected.
        view.setSelected(Boolean.parseBoolean(is_selected));
        view.setToSync(cursor.getInt(cursor
                .getColumnIndex("to_synchronize")) != 0);

        view.setSyncFinished(cursor.getInt(cursor
                .getColumnIndex("synchro_is_finished")) != 0);
        view.setSyncMode(cursor.getString(cursor
                .getColumnIndex(COL_SYNCHRO_MODE)));
        return view;
    }


    // getting All views
    public ArrayList<BPAView> getAllListViews(String list_id)
    {
        open();
        ArrayList<BPAView> listViews = new ArrayList<BPAView>();
        // Select All Query
        String selectQuery = "SELECT  * FROM views WHERE list_id = ?";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{list_id});

        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            // moveToFirst has already placed the cursor on the first row, so the do-while reads it
            // before advancing. A list with no views gives an empty list.
            do
            {
                // Adding view to list
                listViews.add(retrieveBPAView(cursor));
            }
            while (cursor.moveToNext());
        }

        cursor.close();
        close();

        return listViews;
    }

    public BPAView getListDefaultView(String list_id)
    {
        open();
        BPAView retourView = null;
        // LIKE in SQLite ignores ASCII case, so a stored "true" also counts as default. The first
        // matching row is returned, or null when none matches.
        String selectQuery = "SELECT  * FROM views WHERE list_id LIKE ? AND " + COL_IS_DEFAULT + " LIKE ? ";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{list_id, "TRUE"});

        if (cursor.moveToFirst())
        {
            retourView = retrieveBPAView(cursor);
        }
        cursor.close();
        close();
        return retourView;
    }

    public BPAView getSelectedViewByList(String list_id)
    {
        open();
        BPAView retourView = null;
        // Unlike the default lookup, "=" matches only the exact uppercase "TRUE".
        String selectQuery = "SELECT  * FROM views WHERE list_id = ? AND is_selected = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{list_id, "TRUE"});

        if (cursor.moveToFirst())
        {
            retourView = retrieveBPAView(cursor);
        }
        cursor.close();
        close();
        return retourView;
    }

    public BPAView getViewByName(String list_id, String viewName)
    {
        open();
        BPAView retourView = null;
        String selectQuery = "SELECT  * FROM views WHERE list_id = ? AND name = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{list_id, viewName});

        if (cursor.moveToFirst())
        {
            retourView = retrieveBPAView(cursor);
        }
        cursor.close();
        close();
        return retourView;
    }

    public void setSelectedViewByList(String list_id, String view_id)
    {
        open();

        // set all to false
        ContentValues unselectedValues = new ContentValues();
        unselectedValues.put("is_selected", "FALSE");

        ContentValues selectedValues = new ContentValues();
        selectedValues.put("is_selected", "TRUE");

        // Clears the old selection before setting the new one. This leaves only the chosen view_id
        // selected within the list. If view_id does not exist in this list, the list ends with no
        // view selected.
        db.update("views", unselectedValues,
                "list_id = ? AND is_selected = ?",
                new String[]{list_id, "TRUE"}
        );


        db.update("views", selectedValues,
                "list_id = ? AND " + COL_VIEW_ID + " = ?",
                new String[]{list_id, view_id}
        );


        close();
    }

    public void registerViewToSync(String list_id, String view_id, boolean use_wifi, int sync_items_nb)
    {
        open();

        ContentValues values = new ContentValues();

        // Marks the view to sync and resets its finished flag, so a view that was registered again
        // starts over. No row is created if the pair does not exist.
        values.put("to_synchronize", 1);
        values.put("synchro_is_finished", 0);
        values.put(COL_USE_WIFI, use_wifi ? 1 : 0);
        values.put("synchro_items_count", sync_items_nb);

        db.update("views", values,
                "list_id = ? AND " + COL_VIEW_ID + " = ?",
                new String[]{list_id, view_id}
        );
        close();
    }

    public void updateViewSync(String list_id, String view_id, boolean toSync, boolean syncFinished)
    {
        open();
        ContentValues values = new ContentValues();
        // Changes only the two flags. The wifi setting and item count from registerViewToSync are
        // kept.
        values.put("to_synchronize", toSync ? 1 : 0);
        values.put("synchro_is_finished", syncFinished ? 1 : 0);

        db.update("views", values,
                "list_id = ? AND " + COL_VIEW_ID + " = ?",
                new String[]{list_id, view_id}
        );

        close();
    }


    public void unregisterViewFromSync(String list_id, String view_id)
    {
        open();

        // reset sync settings to their defaults
        ContentValues values = new ContentValues();

        values.put("to_synchronize", 0);
        values.put("synchro_is_finished", 0);
        values.put(COL_USE_WIFI, 0);
        // Restores the item count to 1000 along with clearing the sync flags.
        values.put("synchro_items_count", 1000);

        db.update("views", values,
                "list_id = ? AND " + COL_VIEW_ID + " = ?",
                new String[]{list_id, view_id}
        );

        close();
    }


    // delete a view
    public boolean deleteView(String view_id)
    {
        open();
        // Deletes by view_id alone, so a matching view_id is removed from every list. Returns true
        // if any row was removed.
        long removed_rows = db.delete("views", COL_VIEW_ID + " = ?",
                new String[]{view_id});
        close();

        return removed_rows > 0;

    }

    public void deleteViewsByListId(String list_id)
    {
        open();
        int del = db.delete("views", "list_id=?", new String[]{list_id});
        Log.i(TAG, "delete views from db: " + del);
        close();
    }

}

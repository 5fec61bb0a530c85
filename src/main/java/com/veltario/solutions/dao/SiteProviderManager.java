/*
 * Stores and reads site rows in the "sites" table, keyed in practice by URL, and turns them into
 * Site objects. insertOrUpdateSite is the only writer of name, URL, parent, account and result
 * code. The other writers change only the favourite flag or delete rows. Top-level sites are told
 * apart from sub-sites by an empty parent_id, which the writer stores when a site has no parent.
 * Account ids read back are resolved through a private AccountProviderManager in some readers
 * only. Most methods open the inherited database at the start and close it before returning.
 */
package com.veltario.solutions.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.veltario.solutions.entities.Account;
import com.veltario.solutions.entities.BPAItemEnum;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.Site;
import com.veltario.solutions.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

public class SiteProviderManager extends BPADatabaseManager
{

    /**
     * Created lazily by getInstance, so the Context given on the first call is the one kept.
     * Contexts passed on later calls are ignored.
     */
    private static SiteProviderManager mInstance = null;
    private static final String TAG = SiteProviderManager.class.getSimpleName();


    public static SiteProviderManager getInstance(Context _context)
    {
        if (mInstance == null)
        {
            mInstance = new SiteProviderManager(_context);
        }

        return mInstance;
    }

    public SiteProviderManager(Context ctx)
    {
        super(ctx);

        // Used to turn a stored account_id into an Account object in getAllSharepointSites,
        // getAccountByUrl and getSiteByUrl.
        accountPM = new AccountProviderManager(ctx);
    }

    public static final String COL_SITE_NAME = "name";
    public static final String COL_SITE_URL = "url";
    private static final String COL_SITE_UPDATE = "last_update";
    public static final String COL_AUTH_MODE = "auth_mode";
    private static final String COL_IS_FAVORITE = "is_favorite";
    public static final String COL_PARENT_ID = "parent_id";
    public static final String COL_ACCOUNT_ID = "account_id";
    public static final String COL_RESULT_CODE = "result_code";

    /**
     * Lists eight column names in table order as written here. auth_mode is listed but never
     * written or read by the methods below.
     */
    public static final String[] ALL_COL = {
            COL_SITE_NAME,
            COL_SITE_URL,
            COL_SITE_UPDATE,
            COL_AUTH_MODE,
            COL_IS_FAVORITE,
            COL_PARENT_ID,
            COL_ACCOUNT_ID,
            COL_RESULT_CODE,
    };


    private AccountProviderManager accountPM;


    public void insertOrUpdateSite(Site site)
    {
        // Tracks whether this call opened the database, so it only closes a connection it opened
        // itself. A connection that was already open stays open for the caller.
        boolean shouldCloseDB = false;
        if(db == null || (db!=null && !db.isOpen())) {
            open();
            shouldCloseDB = true;
        }
        ContentValues values = new ContentValues();
        // get current date
        String updateDate = Utils.getFormattedDate(Calendar.getInstance().getTime());
        // set data in values
        values.put(COL_SITE_NAME, site.getTitle());
        values.put(COL_SITE_URL, site.getUrl());
        values.put(COL_SITE_UPDATE, updateDate);
        values.put(COL_RESULT_CODE, site.getResult_code());
        // A null parent is stored as the empty string. getAllSharepointSites and getSubSites("")
        // rely on this value to find top-level sites.
        values.put(COL_PARENT_ID, site.getParent_id()!=null?site.getParent_id():"");
        // Throws NullPointerException if the site has no user account. is_favorite and auth_mode
        // are not in the values, so an update keeps the stored favourite flag.
        values.put(COL_ACCOUNT_ID, site.getUser_account().getAccount_id());
        int updated_rows=db.updateWithOnConflict("sites", values, COL_SITE_URL+" = ?", new String[]{String.valueOf(site.getUrl())},SQLiteDatabase.CONFLICT_REPLACE);
        // The update matches on URL. Any count other than exactly one falls through to a plain
        // insert, including zero when the URL is new. For example, a first save of a URL updates 0
        // rows and then inserts one.
        if(updated_rows != 1)
        {
                db.insert("sites", null,
                                values);
        }
        if(shouldCloseDB)
            close();

    }


    /**
     * Scans every row and builds a Site with its Account for each one. Only rows whose parent_id
     * is the empty string are returned, so sub-sites cost an account lookup but are dropped.
     */
    public LinkedList<IBPAItem> getAllSharepointSites() {

        LinkedList<IBPAItem> allSites = new LinkedList<IBPAItem>();
        open();
        Cursor cursor = db.query("sites", null, null, null, null, null,
                        null);

        while (cursor.moveToNext()) {


                Site site = new Site();
                site.setTitle(cursor.getString(cursor
                                .getColumnIndex(SiteProviderManager.COL_SITE_NAME)));
                site.setUrl(cursor.getString(cursor
                                .getColumnIndex(SiteProviderManager.COL_SITE_URL)));
                site.setLastUpdate(cursor.getString(cursor
                                .getColumnIndex(SiteProviderManager.COL_SITE_UPDATE)));
                site.setResult_code(cursor.getInt(cursor.getColumnIndex(SiteProviderManager.COL_RESULT_CODE)));

                site.setItemFavorite(cursor.getInt(cursor
                                .getColumnIndex(SiteProviderManager.COL_IS_FAVORITE)) != 0);

                site.setParent_id(cursor.getString(cursor
                                .getColumnIndex(SiteProviderManager.COL_PARENT_ID)));
                site.setBPAtype(BPAItemEnum.site.toString());
                site.setAccount_id(cursor.getInt(cursor
                        .getColumnIndex(SiteProviderManager.COL_ACCOUNT_ID)));
                site.setUser_account(accountPM.getAccountById(site.getAccount_id()));

                // only top-level sites are returned
                if (site.getParent_id().equals(""))
                {
                    allSites.add(site);
                }

        }

        // Logs the total row count of the table, not the number of top-level sites returned.
        Log.i(TAG, "cursor count: " + cursor.getCount());

        cursor.close();
        close();

        return allSites;
    }

    /**
     * Returns the account of the row with this URL, or null if none matches.
     */
    public Account getAccountByUrl(String site_url)
    {
        Account account=null;
        open();
        String selectQuery = "SELECT "+SiteProviderManager.COL_ACCOUNT_ID+" FROM sites WHERE " + SiteProviderManager.COL_SITE_URL + " = ?";
        Cursor cursor = db.rawQuery(selectQuery,new String[]{site_url});

        if (cursor.moveToFirst()) {

            // Column 0 is account_id, because the query selects only that column. Only the first
            // matching row is used.
            Integer account_id=cursor.getInt(0);
            account=accountPM.getAccountById(account_id);

        }

        cursor.close();
        close();
        return account;
    }


    /**
     * Removes the row with this URL and returns true if it was removed.
     */
    public boolean deleteSite(String site_url)
    {
        open();

        // Every row with this URL is deleted. The result is true when at least one was removed,
        // and false for an unknown URL.
        int deletedRows = db.delete("sites", COL_SITE_URL + " = ?",
                        new String[]
                        {
                            site_url
                        });
        close();
        return deletedRows > 0;
    }

    public void deleteAllSites()
    {
        open();
        // A null where clause deletes every row in the table.
        db.delete("sites", null, null);

        close();
    }


    /**
     * Stores the flag as 1 or 0 on every row with this URL. Returns false when no row matches, and
     * no row is created in that case.
     */
    public boolean setSiteFavouriteState(String site_url, boolean isFavourite) {
        open();

        ContentValues values = new ContentValues();
        values.put(COL_IS_FAVORITE, isFavourite ? 1 : 0);
        String whereClause=COL_SITE_URL + " = ? ";
        String[] whereArgs=new String[]{site_url};
        // updating row
        int update_site_fav = db.update("sites", values,
                        whereClause,  whereArgs);
        close();
        Log.i(TAG,"update site fav: "+update_site_fav);
        return update_site_fav > 0;
    }

    public boolean isSiteFavourite(String site_url) {
        open();
        String selectQuery = "select * from sites where "
                        + SiteProviderManager.COL_SITE_URL + " = ?";
        Cursor cursor = db.rawQuery(selectQuery,new String[]{site_url});
        int isFav_check = 0;
        // Only the first matching row is read. A URL with no row is reported as not favourite.
        if (cursor.moveToFirst()) {
            // favourite flag is stored as 0 or 1
            isFav_check = cursor.getInt(cursor
                            .getColumnIndex(SiteProviderManager.COL_IS_FAVORITE));
        }
        cursor.close();
        close();

        boolean isFav;

        // Only the exact value 1 counts as favourite. This matches the 1/0 written by
        // setSiteFavouriteState.
        if (isFav_check==1)
            isFav = true;
        else
            isFav = false;


        return isFav;
    }


    public ArrayList<IBPAItem> getAllSiteFavourite() {
        open();
        ArrayList<IBPAItem> sites = new ArrayList<IBPAItem>();

        // Matches favourites at any level, both top-level sites and sub-sites. Unlike
        // getAllSharepointSites, it fills in the account id but not the Account object.
        String selection = COL_IS_FAVORITE + " = 1";
        Cursor cursor = db.query("sites", null, selection, null, null, null,
                        null);

        while (cursor.moveToNext()) {

            Site site = new Site();
            site.setTitle(cursor.getString(cursor
                            .getColumnIndex(SiteProviderManager.COL_SITE_NAME)));
            site.setUrl(cursor.getString(cursor
                            .getColumnIndex(SiteProviderManager.COL_SITE_URL)));
            site.setResult_code(cursor.getInt(cursor.getColumnIndex(SiteProviderManager.COL_RESULT_CODE)));
            site.setLastUpdate(cursor.getString(cursor
                            .getColumnIndex(SiteProviderManager.COL_SITE_UPDATE)));

            site.setItemFavorite(cursor.getInt(cursor
                            .getColumnIndex(SiteProviderManager.COL_IS_FAVORITE)) != 0);

            site.setParent_id(cursor.getString(cursor
                            .getColumnIndex(SiteProviderManager.COL_PARENT_ID)));
            site.setBPAtype(BPAItemEnum.site.toString());
            site.setAccount_id(cursor.getInt(cursor
                    .getColumnIndex(SiteProviderManager.COL_ACCOUNT_ID)));
            sites.add(site);

        }

        Log.i(TAG, "cursor count: " + cursor.getCount());

        cursor.close();
        close();

        Log.i(TAG, "getAllSiteFavourite: " + sites.size());
        return sites;
    }

    /**
     * Returns the sites whose parent_id is parentId, with the account id only. A null
     * parentId becomes the text "null" through String.valueOf.
     */
    public ArrayList<IBPAItem> getSubSites(String parentId)
    {
        open();
        ArrayList<IBPAItem> subSites = new ArrayList<IBPAItem>();
        String selection = COL_PARENT_ID + " = ?";
        // Passing the empty string returns top-level sites, since insertOrUpdateSite stores "" for
        // a missing parent.
        Cursor cursor = db.query("sites", null, selection, new String[]{String.valueOf(parentId)}, null, null,
                        null);

        while (cursor.moveToNext()) {

            Site site = new Site();
            site.setTitle(cursor.getString(cursor
                            .getColumnIndex(SiteProviderManager.COL_SITE_NAME)));
            site.setUrl(cursor.getString(cursor
                            .getColumnIndex(SiteProviderManager.COL_SITE_URL)));
            site.setResult_code(cursor.getInt(cursor.getColumnIndex(SiteProviderManager.COL_RESULT_CODE)));
            site.setLastUpdate(cursor.getString(cursor
                            .getColumnIndex(SiteProviderManager.COL_SITE_UPDATE)));
            site.setItemFavorite(cursor.getInt(cursor
                            .getColumnIndex(SiteProviderManager.COL_IS_FAVORITE)) != 0);
            site.setParent_id(cursor.getString(cursor
                            .getColumnIndex(SiteProviderManager.COL_PARENT_ID)));
            site.setBPAtype(BPAItemEnum.site.toString());
            site.setAccount_id(cursor.getInt(cursor
                    .getColumnIndex(SiteProviderManager.COL_ACCOUNT_ID)));
            subSites.add(site);

        }

        Log.i(TAG, "cursor count: " + cursor.getCount());

        cursor.close();
        close();

        Log.i(TAG, "getSubSites: " + subSites.size());
        return subSites;
    }

    /**
     * get Site by Url
     */
    public Site getSiteByUrl(String site_url) {
        open();
        String selectQuery = "select * from sites where "
                        + SiteProviderManager.COL_SITE_URL + " = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{site_url});
        // A Site is always returned. When no row has this URL, the caller gets a Site left at its
        // defaults, not null, so a null check cannot detect a missing site.
        Site site = new Site();
        if (cursor != null && cursor.moveToFirst()) {
            Log.i(TAG,"getSiteByUrl...........");
            site.setTitle(cursor.getString(cursor
                            .getColumnIndex(SiteProviderManager.COL_SITE_NAME)));
            site.setUrl(cursor.getString(cursor
                            .getColumnIndex(SiteProviderManager.COL_SITE_URL)));
            site.setResult_code(cursor.getInt(cursor.getColumnIndex(SiteProviderManager.COL_RESULT_CODE)));
            site.setLastUpdate(cursor.getString(cursor
                            .getColumnIndex(SiteProviderManager.COL_SITE_UPDATE)));
            site.setItemFavorite(cursor.getInt(cursor
                            .getColumnIndex(SiteProviderManager.COL_IS_FAVORITE)) != 0);
            site.setParent_id(cursor.getString(cursor
                            .getColumnIndex(SiteProviderManager.COL_PARENT_ID)));
            site.setBPAtype(BPAItemEnum.site.toString());
            site.setAccount_id(cursor.getInt(cursor
                    .getColumnIndex(SiteProviderManager.COL_ACCOUNT_ID)));
            site.setUser_account(accountPM.getAccountById(site.getAccount_id()));
        }
        cursor.close();
        close();
        return site;
    }

    public int getSiteAccountId(String site_url) {
        open();
        // -1 is returned when no row has this URL. Otherwise the account_id of the first matching
        // row is returned.
        int account_id=-1;
        String selectQuery = "select * from sites where "
                        + SiteProviderManager.COL_SITE_URL + " = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{site_url});
        if (cursor != null && cursor.moveToFirst()) {
            account_id=cursor.getInt(cursor
                    .getColumnIndex(SiteProviderManager.COL_ACCOUNT_ID));
        }
        cursor.close();
        close();
        return account_id;
    }



}

/*
 * Keeps login and password pairs in the "accounts" table, using the db handle inherited from
 * BPADatabaseManager, with rows identified by col_id. insertOrUpdateAccount looks up a row by an
 * exact login-and-password match, then updates it or inserts a new one and looks it up again to
 * return its id. checkForAccount opens the database only if it is not already open and closes only
 * what it opened, which lets insertOrUpdateAccount call it while holding the connection.
 * deleteAccount and getSinlgeAccount use db directly, so callers must have it open.
 */
package com.veltario.solutions.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltario.solutions.entities.Account;

public class AccountProviderManager extends BPADatabaseManager {

	public static final String COL_LOGIN = "login";
	public static final String COL_PASSWORD = "password";

	public AccountProviderManager(Context ctx) {
		super(ctx);
	}

	/**
	 * Opens and closes the database itself; returns col_id, or -1 if the row cannot be found after
	 * the insert.
	 */
	public int insertOrUpdateAccount(Account account) {
                this.open();
                ContentValues values = new ContentValues();
                values.put(COL_LOGIN, account.getLogin());
                values.put(COL_PASSWORD, account.getPassword());
                int account_id = checkForAccount(account);
                // The match uses both fields, so a known login with a new password matches nothing
                // and gets a new row.
                if (account_id != -1) {
                	db.updateWithOnConflict("accounts", values, "col_id = ?",
                            new String[]{String.valueOf(account_id)},SQLiteDatabase.CONFLICT_REPLACE);
                } else {
                    db.insert("accounts", null, values);
                    // The id is read back by query instead of being taken from insert's return
                    // value.
                    account_id = checkForAccount(account);
                    
                }
                this.close();
                return account_id;
	}

	public int checkForAccount(Account account) {
                // Tracks whether this call opened the connection, so a caller's open connection is
                // left open.
                boolean shouldClose = false;
                if (db == null || !db.isOpen()) {
                    open();
                    shouldClose = true;
                }                
		int id = -1;
                String selectQuery = "SELECT  * FROM accounts WHERE login = ? AND password = ? ";

                Cursor cursor = db.rawQuery(selectQuery, new String[]{account.getLogin(),account.getPassword()});
                // Only the first matching row's id is used.
                if (cursor != null && cursor.moveToFirst()) {
                    id = cursor.getInt(cursor.getColumnIndex("col_id"));
                }
                if (cursor != null) {
                    cursor.close();
                }

                if (shouldClose) {
                    close();
                }

                return id;
	}

	/**
	 * Removes every row with that login and returns the number of rows deleted.
	 */
	public long deleteAccount(String login) {
                String where = "login = ? ";
                return db.delete("accounts", where, new String[]{login});
	}

        /**
         * Returns null when no row has that id.
         */
        public Account getAccountById(int account_id) {
                open();
                String selectQuery = "SELECT * FROM accounts WHERE col_id = ?";
                Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(account_id)});
                Account account = null;
                if (cursor != null && cursor.moveToFirst()) {
                    account = new Account();
                    account.setAccount_id(cursor.getInt(cursor.getColumnIndex("col_id")));
                    account.setLogin(cursor.getString(cursor.getColumnIndex(COL_LOGIN)));
                    account.setPassword(cursor.getString(cursor.getColumnIndex(COL_PASSWORD)));
                }
                if (cursor != null) {
                    cursor.close();
                }
                close();
                return account;
        }

	/**
	 * Returns the password of the first row with this login, or the literal "NOT EXIST" when there
	 * is none.
	 */
	public String getSinlgeAccount(String login) {

		String password;
		Cursor cursor = db.query("accounts", null, "login = ?",
				new String[] { login }, null, null, null);

		if (cursor.getCount() < 1) {
			cursor.close();
			return "NOT EXIST";
		}
		cursor.moveToFirst();
		password = cursor.getString(cursor.getColumnIndex(COL_PASSWORD));

		cursor.close();
		return password;
	}

}

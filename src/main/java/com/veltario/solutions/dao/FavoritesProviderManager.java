/*
 * Defines the favorites table's item and table-name columns; adds no queries beyond the base
 * manager.
 */
package com.veltario.solutions.dao;

import android.content.Context;

public class FavoritesProviderManager extends BPADatabaseManager {

	public static final String COL_ITEM_ID = "item_id";
	public static final String COL_TABLE_NAME = "table_name";

	public FavoritesProviderManager(Context ctx) {
		super(ctx);

	}

}

/*
 * Declares the callbacks screens provide for context menus, favorites and config import or export.
 */
package com.veltario.solutions.ihm;

import com.veltario.solutions.entities.IBPAItem;

public interface IBPAActivity {

	void showContextualMenu(String type, boolean isFavorite);

	IBPAItem getSelectedItem();

	void onMenuCanceled();
	
	void AddItemToFavorites();
	
	void RemoveItemFromFavorites();
	
	void startImportConfig();
	
	void startExportConfig();

}

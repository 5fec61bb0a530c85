package com.veltario.solutions.ihm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.veltario.solutions.entities.ListItem;

/**
 * Shows the address of the item received in the "item" extra on the device's map, through a geo
 * intent, and closes.
 */
public class BPAMap extends Activity {

	static final String TAG = BPAMap.class.getSimpleName();
	// Standard address fields of a SharePoint contact, in address order.
	private static final String[] ADDRESS_FIELDS = { "ows_WorkAddress", "ows_WorkCity", "ows_WorkState", "ows_WorkZip", "ows_WorkCountry" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ListItem item = (ListItem) getIntent().getSerializableExtra("item");
		StringBuilder address = new StringBuilder();
		for (String field : ADDRESS_FIELDS) {
			String value = item.getAttributes().get(field);
			if (value != null) {
				if (address.length() > 0)
					address.append(", ");
				address.append(value);
			}
		}
		Log.i(TAG, "address: " + address);

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address.toString())));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no map application", e);
		}
		finish();
	}
}

/*
 * Edits the request timeout and the number of list items per page with plus and minus buttons, and
 * offers a confirmation dialog that clears cached lists and sites. initPrefs loads the current
 * values from BPAPrefsManager into fields and labels. The click handlers change only those
 * in-memory values. onPause writes both values back, so edits persist only once the fragment
 * pauses. The clear-cache and back actions delegate to the hosting activity, which the dialog
 * casts to HomeActivity.
 */
package com.veltario.solutions.ihm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltario.solutions.utils.BPAFonts;
import com.veltario.solutions.utils.BPAPrefsManager;

/**
* Settings fragment
* 
*/
public class SettingsFragment extends Fragment {

	private int requestTimeOut;
	private int nbListItems;
	private boolean isSelected;

	private TextView title;
	private TextView clear_cach;
	private TextView request_timeout;
	private TextView request_timeout_txt;
	private TextView list_items;
	private TextView list_items_txt;
	private TextView refresh_delay;
	private TextView refresh_delay_txt;

	private ImageView sub_request;
	private ImageView add_request;
	private ImageView sub_list_items;
	private ImageView add_list_items;
	private ImageView sub_refresh;
	private ImageView add_refresh;
	
	private ImageView back;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.settings,
				container, false);

		title = (TextView) view.findViewById(R.id.title);

		clear_cach = (TextView) view.findViewById(R.id.clear_cach);

		request_timeout = (TextView) view.findViewById(R.id.request_timeout);
		request_timeout_txt = (TextView) view
				.findViewById(R.id.request_timeout_txt);

		list_items = (TextView) view.findViewById(R.id.list_items);
		list_items_txt = (TextView) view.findViewById(R.id.list_items_txt);

		sub_request = (ImageView) view.findViewById(R.id.sub_request);
		add_request = (ImageView) view.findViewById(R.id.add_request);

		sub_list_items = (ImageView) view.findViewById(R.id.sub_list_items);
		add_list_items = (ImageView) view.findViewById(R.id.add_list_items);
		
		back = (ImageView) view.findViewById(R.id.back);
		
		isSelected = false;

		// Applies the shared Segoe typeface to every label that the settings screen shows.
		title.setTypeface(BPAFonts.getFont_segoe());
		clear_cach.setTypeface(BPAFonts.getFont_segoe());
		request_timeout.setTypeface(BPAFonts.getFont_segoe());
		request_timeout_txt.setTypeface(BPAFonts.getFont_segoe());
		list_items.setTypeface(BPAFonts.getFont_segoe());
		list_items_txt.setTypeface(BPAFonts.getFont_segoe());

		title.setText(R.string.settings);

		// Must run after request_timeout and list_items are bound, since it writes into them.
		initPrefs();

		sub_request.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The timeout steps by 1 up to 10 and by 10 above, with 1 as the floor. For
				// example 20 goes to 10, then 9, and so on down to 1.
				if (requestTimeOut != 1) {
					if (requestTimeOut <= 10)
						requestTimeOut--;
					else
						requestTimeOut -= 10;
					request_timeout.setText(String.valueOf(requestTimeOut));
				}

			}
		});

		add_request.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ceiling is 60. Below 10 it steps by 1, then by 10: 9 goes to 10, then 20, up
				// to 60.
				if (requestTimeOut != 60) {
					if (requestTimeOut < 10)
						requestTimeOut++;
					else
						requestTimeOut += 10;
					request_timeout.setText(String.valueOf(requestTimeOut));
				}
			}
		});

		sub_list_items.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps down by 10 and stops at 30.
				if (nbListItems != 30) {
					nbListItems -= 10;
					list_items.setText(String.valueOf(nbListItems));
				}
			}
		});
		add_list_items.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap adds 10, and no upper bound is checked here.
				nbListItems += 10;
				list_items.setText(String.valueOf(nbListItems));
			}
		});
		clear_cach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRequestClearCache();
			}
		});
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
				
			}
		});
		

		return view;
	}

	private void initPrefs() {
		requestTimeOut = BPAPrefsManager.getInstance(getActivity())
				.getRequestTimeOut();
		nbListItems = BPAPrefsManager.getInstance(getActivity())
				.getNbListItem();

		request_timeout.setText(String.valueOf(requestTimeOut));
		list_items.setText(String.valueOf(nbListItems));

	}

	/**
	 * The dialog cannot be dismissed by back or outside touches. "Yes" deletes all stored lists,
	 * then sites, then calls the activity's onClearCache, and "No" only closes it.
	 */
	public void showRequestClearCache() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());

		alertDialogBuilder.setMessage(R.string.cache_request).setCancelable(false)
				.setPositiveButton(getActivity().getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								((HomeActivity) getActivity()).listPM.deleteAllLists();
								((HomeActivity) getActivity()).sitePM.deleteAllSites();
								((HomeActivity) getActivity()).onClearCache();
							}
						})
				.setNegativeButton(getActivity().getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});

		alertDialogBuilder.show();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Persists whatever values the buttons left, whether or not they changed.
		BPAPrefsManager.getInstance(getActivity()).setSiteSettings(
				requestTimeOut, nbListItems);
	}

}

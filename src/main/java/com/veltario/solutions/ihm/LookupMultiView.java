/*
 * Lists the entries of a multi-value lookup field and opens the parent item of the tapped entry.
 * newInstance stores the raw value string and the Field in the arguments, and onCreate reads them
 * back. onActivityCreated parses the value twice with ListItemUtils: formatValueTable gives the
 * rows shown, and formatValueLookupMulti gives the values passed on a tap. A tap hands the
 * matching value, the field and this fragment's loader views to the hosting activity, which must
 * be a ListItemDetails.
 */
package com.veltario.solutions.ihm;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veltario.solutions.entities.Field;
import com.veltario.solutions.utils.ListItemUtils;

import java.util.ArrayList;

public class LookupMultiView extends ListFragment{

	/**
	 * Argument keys shared by newInstance and onCreate.
	 */
	private static String LOOKUP_FIELD_ARGUMENT = "lookup_field";
	private static String VALUE_ARGUMENT = "value";
	private String value;
	private Field lookup_field;
	private ArrayList<String> lookup_fields;
	/**
	 * Read by row position in onListItemClick, so it must keep the same order as lookup_fields and
	 * have at least as many entries.
	 */
	private ArrayList<String> lookup_fields_values;
	private LinearLayout loader_container;
	private TextView loadingTxt;
	
	public static LookupMultiView newInstance(String value, Field lookup_field){

		LookupMultiView fragment = new LookupMultiView();
		Bundle b = new Bundle();
		b.putSerializable(LOOKUP_FIELD_ARGUMENT, lookup_field);
		b.putString(VALUE_ARGUMENT, value);
		fragment.setArguments(b);
		return fragment;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lookup_field = (Field)getArguments().getSerializable(LOOKUP_FIELD_ARGUMENT);
		value = getArguments().getString(VALUE_ARGUMENT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.items_settings, container, false);
		loader_container = (LinearLayout)root.findViewById(R.id.loader_container);
		loadingTxt = (TextView)root.findViewById(R.id.loadingTxt);
		TextView header_text = (TextView)root.findViewById(R.id.title);
		header_text.setText(lookup_field.getDisplayName());

		ImageView back = (ImageView)root.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getActivity().onBackPressed();
			}
		});

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// Both lists are rebuilt from the same value string each time onActivityCreated runs.
		lookup_fields = ListItemUtils.formatValueTable(value);
		lookup_fields_values = ListItemUtils.formatValueLookupMulti(value);
		getListView().setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.settings_item, R.id.text1,lookup_fields));    
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Log.v("",lookup_fields_values.get(position));
		Log.e("LookupMultiView", "lookup_field displayName "+lookup_field.getDisplayName());
		((ListItemDetails)getActivity()).loadParentItem(loadingTxt, loader_container, lookup_fields_values.get(position),lookup_field);
		
	}
}

/*
 * Shows one field's full text on its own screen, as plain text in a TextView or as HTML in a
 * WebView, with a back button. newInstance packs the title, text and HTML flag into the fragment
 * arguments, and onCreateView reads them back, so the fragment is meant to be created through
 * newInstance. The back button casts the host activity to ListItemDetails, so the fragment expects
 * to sit inside that activity.
 */
package com.veltario.solutions.ihm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

public class FullTextFragment extends Fragment {
	
	private TextView txv_full;
	private WebView webview;
	
	/**
	 * Arguments go into a Bundle so they are still there when the system recreates the fragment.
	 */
	public static FullTextFragment newInstance(String field_title, String oldDesc, boolean isHTML){
		FullTextFragment fragment = new FullTextFragment();
		
		Bundle argument = new Bundle();
		argument.putString("field_title", field_title);
		argument.putString("full_text", oldDesc);
		argument.putBoolean("is_html", isHTML);
		fragment.setArguments(argument);
		
		// return the instance
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		//inflate the layout 
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.full_text_fragment, container, false);
		
		String  title = getArguments().getString("field_title");		
		final String  content = getArguments().getString("full_text");
		boolean isHTML = getArguments().getBoolean("is_html");
		
		TextView header_text = (TextView) root.findViewById(R.id.title);
		header_text.setText(title);
		
		txv_full = (TextView) root.findViewById(R.id.txv_full_text);
		webview = (WebView) root.findViewById(R.id.webview);
		
		// Only one of the two views is visible at a time; the other is set to GONE.
		if(isHTML){
			txv_full.setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE);
			
			// JavaScript stays off, so scripts in the field's HTML do not run.
			webview.getSettings().setJavaScriptEnabled(false);
			
			// Given as is, not as a data URL, where a percent sign, hash or question mark would be
			// read as an escape or a delimiter.
			webview.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
		} else {
			webview.setVisibility(View.GONE);	
			txv_full.setVisibility(View.VISIBLE);
			
			txv_full.setText(content);
		}		
		
		ImageView back = (ImageView) root.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ListItemDetails) getActivity()).onBackPressed();
			}
		});
		
		return root;
	}	
}

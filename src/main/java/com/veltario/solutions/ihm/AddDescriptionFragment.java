/*
 * Edits one text description inside an AddUpdateItem host. newInstance packs a field title and the
 * previous text into the fragment arguments, and onCreateView shows them. onViewCreated focuses
 * the text box with the keyboard up, and onPause hands the edited text back through setItemToadd.
 * The host must be an AddUpdateItem, since both the back button and onPause cast getActivity() to
 * it.
 */
package com.veltario.solutions.ihm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltario.solutions.utils.ViewHelper;

public class AddDescriptionFragment extends Fragment {
	
	private EditText desc;
	/**
	 * Tracks whether desc has focus, so that onPause hides the keyboard only when the field was in
	 * use.
	 */
	private boolean isEdtFocused = false;

    public static AddDescriptionFragment newInstance(String field_title, String old_decription) {
        
    	AddDescriptionFragment fragment = new AddDescriptionFragment();
        Bundle argument = new Bundle();
        argument.putString("field_title", field_title);
        // The key "decription" must match the one read in onCreateView, or the old text would not
        // appear.
        argument.putString("decription", old_decription);
        fragment.setArguments(argument);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parentViewGroup, Bundle savedInstanceState) {
        
    	ViewGroup root = (ViewGroup) inflater.inflate(R.layout.add_description, parentViewGroup, false);
    	TextView header_text = (TextView) root.findViewById(R.id.title);
    	header_text.setText(getArguments().getString("field_title"));
    	desc=(EditText) root.findViewById(R.id.desc);
    	desc.setText(getArguments().getString("decription"));
    	desc.setOnFocusChangeListener(new View.OnFocusChangeListener(){

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					isEdtFocused = hasFocus;
				}   		
		});
		ImageView  back = (ImageView) root.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				((AddUpdateItem)getActivity()).onBackPressed();
			}
		});
			
    	return root;
    }
    
    @Override
    public void onViewCreated(View view,Bundle savedInstanceState)
    {
    	super.onViewCreated(view, savedInstanceState);
    	// desc is assigned in onCreateView, which runs before this method.
    	desc.requestFocus();
        ViewHelper.showKeyBoardOnWindow(getActivity(), desc);
    }
    
	@Override
	public void onPause() {
		// The current text reaches the host on every pause, including leaving through the back
		// arrow, so the host always gets the last edit.
		super.onPause();

		((AddUpdateItem)getActivity()).setItemToadd(desc.getText().toString());
		if(isEdtFocused)
		     ViewHelper.hideKeyBoardFromWindow(getActivity(), desc);
	}

}

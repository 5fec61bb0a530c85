/*
 * Lists three shortcut fields: compose e-mail, start call and display picture. Tapping one puts a
 * BasedShortcutFieldsItem fragment into fragment_container, built from that field's string
 * resource id plus the content and list ids taken from the intent. Each swap goes on the back
 * stack, so back returns to the previous fragment before the activity itself closes.
 */
package com.veltario.solutions.ihm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class ShortcutFields extends BPAFragmentActivity {
	private TextView header_text;
	private String list_id, content_id;
	private boolean isContentSupported = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.items_settings);

		if(getIntent().getExtras() != null){
			list_id = getIntent().getExtras().getString("list_id");
			isContentSupported = getIntent().getExtras().getBoolean("isContentSupported");
		}

		// content_id stays null unless content is supported, and that null is passed on unchanged
		// to every fragment.
		if(isContentSupported) 
			content_id = getIntent().getExtras().getString("content_id");

		header_text = (TextView) findViewById(R.id.title);
		header_text.setText(getResources().getString(R.string.shortcut_fields));

		LinearLayout back = (LinearLayout)findViewById(R.id.back_container);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// The order of this array fixes each title's position, and the switch below relies on it:
		// 0 is e-mail, 1 is call, 2 is picture.
		String items[] = {getResources().getString(R.string.compose_email_field), 
				getResources().getString(R.string.start_call_field),getResources().getString(R.string.display_pictur_field)};
		 ListView listView = (ListView) findViewById(android.R.id.list);
		 listView.setSelector(R.drawable.list_selector);
         ArrayAdapter<String> fragment_titles = new ArrayAdapter<String>(this,R.layout.settings_item,R.id.text1,
        		 items);
         listView.setAdapter(fragment_titles);
         
         listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

 			
 			@Override
 			public void onItemClick(AdapterView<?> parent, View view,
 					int position, long id) {
 				// Each case passes the same string resource that its row shows, so adding or
 				// reordering a row means changing both places.
 				switch (position) {
				case 0:
					addFragment(BasedShortcutFieldsItem.newInstance(R.string.compose_email_field,content_id, list_id),true,FragmentTransaction.TRANSIT_NONE);
					break;
				case 1:
					addFragment(BasedShortcutFieldsItem.newInstance(R.string.start_call_field,content_id, list_id),true,FragmentTransaction.TRANSIT_NONE);
					break;
				case 2:
					addFragment(BasedShortcutFieldsItem.newInstance(R.string.display_pictur_field,content_id, list_id),true,FragmentTransaction.TRANSIT_NONE);
					break;
				default:
					break;
				}
 				
 			}
 		});
	}
	
	/**
	 * Replaces whatever is in fragment_container. With addtostack, back pops this fragment instead
	 * of leaving the activity. The last two animations play on that pop. Callers pass
	 * FragmentTransaction.TRANSIT_NONE.
	 */
	void addFragment(Fragment frgnt,boolean addtostack, int transiction) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
       ft.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
            
     ft.replace(R.id.fragment_container, frgnt);
     ft.setTransition(transiction);
     if(addtostack){
     // A null name means this entry can only be popped in order, not by name.
     ft.addToBackStack(null);
     }
     // commit schedules the transaction rather than running it at once, so the new fragment
     // appears on a later pass of the main thread.
     ft.commit();
  }
	
	@Override
	public void onBackPressed() {
		// super pops a stacked fragment if there is one and otherwise finishes; the transition
		// only changes the animation when the activity is finishing.
		super.onBackPressed();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
}

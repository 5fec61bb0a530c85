/*
 * Lets the user pick a start and an end date column of a list item, then opens the calendar's
 * insert screen with those values. onCreate loads the item's fields, keeps the Date and DateTime
 * ones in dateFields, and shows them in two single-choice lists whose taps set startField and
 * endField. The save button runs getFieldsState, which reads, parses and stores startDate and
 * endDate from the item's attributes. It then either shows a warning or calls addToCalendar, which
 * relies on those stored dates, and the activity closes once the calendar screen returns.
 */
package com.veltario.solutions.ihm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veltario.solutions.dao.ContentTypesProviderManager;
import com.veltario.solutions.dao.FieldsProviderManager;
import com.veltario.solutions.dao.ListsProviderManager;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.FieldTypeEnum;
import com.veltario.solutions.entities.ListItem;
import com.veltario.solutions.ihm.adapters.BasedFieldAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AddToCalendar extends Activity {
	private static final String TAG = AddToCalendar.class.getSimpleName();
	
	
	private ListsProviderManager listPM;
	private ContentTypesProviderManager contentPM;
	private FieldsProviderManager fieldsPM;
	
	private TextView title;
	private ListView startDateList,endDateList;
	private BasedFieldAdapter startAdapter,endAdapter;
	
	private ListItem item;
	/**
	 * Holds the date fields shown by both lists; a list position minus one indexes into it.
	 */
	private ArrayList<Field> dateFields=new ArrayList<Field>();
	private Field startField,endField;
	
	private Date startDate,endDate;
	/**
	 * -1 means no field is chosen in that list.
	 */
	private int startPosition=-1,endPosition=-1;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_calendar);
		contentPM=new ContentTypesProviderManager(this);
		fieldsPM=FieldsProviderManager.getInstance(this);
		listPM=ListsProviderManager.getInstance(this);
		
		title=(TextView)findViewById(R.id.title);
		title.setText(getResources().getString(R.string.add_to_calendar));
		LinearLayout back=(LinearLayout)findViewById(R.id.back_container);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		LinearLayout save=(LinearLayout)findViewById(R.id.save_container);
		save.setVisibility(View.VISIBLE);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Codes from getFieldsState: 10 no start field, 20 no end field, 30 start value
				// missing or unparseable, 40 end value missing or unparseable, 50 start after end;
				// any other value (-10) means the dates are usable.
				int state=getFieldsState(startField, endField);
				switch (state) {
				case 10:
					showCustomDialog(getString(R.string.calendar_check_start_date));
					break;
				case 20:
					showCustomDialog(getString(R.string.calendar_check_end_date));
					break;
				case 30:
					showCustomDialog(getString(R.string.calendar_invalid_start_date));
					break;
				case 40:
					showCustomDialog(getString(R.string.calendar_invalid_end_date));
					break;
				case 50:
					showCustomDialog(getString(R.string.calendar_start_before));
					break;

				default:
					addToCalendar();
					break;
				}
			}
		});

		if(getIntent().getExtras()!=null){
			// item is the ListItem passed under the "item" extra, and its list id and attributes
			// drive everything below.
			item=(ListItem)getIntent().getExtras().getSerializable("item");
		}
		
		startDateList=(ListView)findViewById(R.id.list1);
		endDateList=(ListView)findViewById(R.id.list2);
		startDateList.setSelector(R.drawable.list_selector);
		endDateList.setSelector(R.drawable.list_selector);
		startDateList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		endDateList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		ArrayList<Field> allFields=new ArrayList<Field>();
		// When the list supports content types, only the fields of the item's own content type,
		// named by its ows_ContentType attribute, are offered; if no such type is found, nothing
		// is added and both lists stay empty. Otherwise every field of the list is used.
		if(listPM.isListContentSupport(item.getListID())){
			String contentId=contentPM.getContentTypeByName(item.getListID(),item.getAttributes().get("ows_ContentType"));
			if(contentId!=null)
				allFields.addAll(fieldsPM.getContentByFields(item.getListID(), contentId));
		}else{
			allFields.addAll(fieldsPM.getAllListFields(item.getListID()).values());
		}
		 
		for (Field field : allFields) {
			// Type names are matched to the enum names without regard to case, keeping only Date
			// and DateTime fields.
			if(field.getType().equalsIgnoreCase(FieldTypeEnum.DateTime.toString())
					||field.getType().equalsIgnoreCase(FieldTypeEnum.Date.toString())){
				dateFields.add(field);
			}
				
		}
		
		// Each header takes position 0 in its list, which is why clicks at 0 are ignored and item
		// positions are shifted down by one.
		startDateList.addHeaderView(getListHeader(R.string.start_date));
		endDateList.addHeaderView(getListHeader(R.string.end_date));
		
		// Both adapters show the same dateFields, so the same column can be chosen for start and
		// end.
		startAdapter=new BasedFieldAdapter(AddToCalendar.this, dateFields, "");
		endAdapter=new BasedFieldAdapter(AddToCalendar.this, dateFields, "");
		startDateList.setAdapter(startAdapter);
		endDateList.setAdapter(endAdapter);
		
		startDateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				if(position!=0){
					CheckedTextView cv=(CheckedTextView)v;
					if (cv.isChecked()) {
						// For example, tapping the third date row arrives as position 3 because of
						// the header, so startPosition becomes 2 and startField is
						// dateFields.get(2).
						startPosition=position-1;
						startField=dateFields.get(startPosition);
						startAdapter.setShortcut_field(startField.getName());
						Log.i("", "onItemClick: ["+position+"] "+startField.getDisplayName());
					} else {
						// Unchecking clears the choice, so saving afterwards reports a missing
						// start date (state 10).
						startPosition=-1;
						startField=null;
						startAdapter.setShortcut_field(null);
					}
					// Redraws the rows so the field marked by the adapter follows the new choice.
					startAdapter.notifyDataSetChanged();
				}
			}
		});
		
		endDateList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapter, View v,
											int position, long id) {
						if(position!=0){
							
							CheckedTextView cv=(CheckedTextView)v;
							if (cv.isChecked()) {
								// The same one-row shift for the header applies as in the start
								// list.
								endPosition=position-1;
								endField=dateFields.get(endPosition);
								endAdapter.setShortcut_field(endField.getName());
							} else {
								endPosition=-1;
								endField=null;
								endAdapter.setShortcut_field(null);
							}
							endAdapter.notifyDataSetChanged();
						}
					}
				});
		
	}
	/**
    * inflate header of listview
    */
	private View getListHeader(int text_id) {
	    View header=getLayoutInflater().inflate(R.layout.header, null);
		TextView header_text = (TextView) header.findViewById(R.id.header);
	    header_text.setText(getResources().getString(text_id));
	    return header;
	}
	/**
	 * check the field values
	 * @param startField
	 * @param endField
	 * @return state
	 */
	private int getFieldsState(Field startField,Field endField){
		// -10 survives only when every check passes, and it then falls to the default branch of
		// the save switch.
		int state=-10;
		if(startField==null)state=10;
		else if(endField==null)state=20;
		else{
			
			// Attribute keys are the field name prefixed with "ows_", so a field named EventDate
			// is read from "ows_EventDate".
			String startDateStr=this.item.getAttributes().get("ows_"+startField.getName());
			String endDateStr=this.item.getAttributes().get("ows_"+endField.getName());
			Log.i(TAG, " start date "+startDateStr);
			Log.i(TAG, " end date "+endDateStr);
			if(startDateStr==null)state=30;
			else if(endDateStr==null)state=40;
			else{
				// The parsed dates are kept in fields because addToCalendar reads them after this
				// check succeeds.
				startDate=convertStringToDate(startDateStr);
				endDate=convertStringToDate(endDateStr);
				if(startDate==null)state=30;
				else if(endDate==null)state=40;
				else{
					// Equal dates give 0 and are accepted; only a start strictly later than the
					// end is rejected.
					int res=startDate.compareTo(endDate);
					if(res>0)state=50;
				}
			}
		}
		return state;
	}
	
	/**
	 * Convert String into Date
	 * @param str
	 * @return the parsed date, or null if it cannot be parsed
	 */
	private Date convertStringToDate(String str){
		Date convertedDate = null;  
		// The pattern letter Z expects an offset such as +0000, without a colon.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",Locale.US);
		// A trailing "Z" becomes "+00:00", so both forms then carry a colon offset at index 22.
		// For example, "2013-05-20T10:00:00Z" becomes "2013-05-20T10:00:00+00:00", and then
		// "2013-05-20T10:00:00+0000". A string shorter than 23 characters, such as a value
		// without an offset, is invalid too.
		String s=str.replace("Z", "+00:00");
	    try {
	        s = s.substring(0,22) + s.substring(23);  // to get rid of the ":"
	        convertedDate = sdf.parse(s);
	    } catch (ParseException | StringIndexOutOfBoundsException e) {
	    	e.printStackTrace();
	    }
	    // A null result here makes getFieldsState report state 30 or 40.
	    return convertedDate;  
	}

/**
 * Opens the calendar insert screen with the item title and the selected dates
 * @return true
 */
	private boolean addToCalendar() {
		String title=this.item.getAttributes().get("ows_Title");
        
		Intent intent = new Intent(Intent.ACTION_INSERT);
	    intent.setType("vnd.android.cursor.item/event");
	    // Both times are milliseconds since the epoch taken from the parsed dates, and allDay
	    // marks the event as whole days.
	    intent.putExtra("beginTime", startDate.getTime());
	    intent.putExtra("allDay",true);
	    intent.putExtra("endTime", endDate.getTime());
	    intent.putExtra("title", title);
	    // Request code 100 is matched in onActivityResult.
	    startActivityForResult(intent, 100); 
	    
	    return true;	
	}
	
	@Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data) 
    {
        // Any result for request 100, whether saved or cancelled, closes this screen.
        switch(requestCode)
        {
        	case 100 :
        		onBackPressed();
        		break;
        }
    }

	private void showCustomDialog(String msg) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Warning!");
		// The dialog cannot be dismissed by back or by tapping outside; the empty Ok handler only
		// lets the button close it.
		alertDialogBuilder.setMessage(msg).setCancelable(false).setNeutralButton("Ok",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
							}
						});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Set right after super.onBackPressed() so the slide animation replaces the default one
		// for this exit.
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
	
	
}

/*
 * Builds a new device contact from a list item. onCreate pairs six display titles with six item
 * attribute keys; fillData copies each present attribute into an ItemToAdd, and MyAdapter shows
 * these as editable rows. Edits are written back into those ItemToAdd objects when a row's
 * EditText loses focus. The save button clears focus to commit the last edit, then addToContact
 * inserts a raw contact with name, company, email and two phone rows in one batch, and a toast
 * reports success or failure.
 */
package com.veltario.solutions.ihm;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltario.solutions.entities.ListItem;
import com.veltario.solutions.utils.BPAFonts;

import java.util.ArrayList;

public class AddToContacts extends Activity {
	static final String TAG=AddToContacts.class.getSimpleName();
	
	private ListView myListView;
	private MyAdapter myAdapter;
	private ListItem item;
	private ImageView valider, back;
	private TextView title;
	private LinearLayout saveContainer;

	private ArrayList<ItemToAdd> myItems = new ArrayList<ItemToAdd>();
	/**
	 * TO_ADD_TITLES and TO_ADD_PROPERTIES are parallel: entry i of one labels entry i of the
	 * other. addToContact reads rows by these indices: 0 first name, 1 last name, 2 company, 3
	 * mail, 4 business phone, 5 mobile.
	 */
	private ArrayList<String> TO_ADD_TITLES = new ArrayList<String>();
	private ArrayList<String> TO_ADD_PROPERTIES = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_account);

		title = (TextView) findViewById(R.id.title);
		valider = (ImageView) findViewById(R.id.addAccount);
		back = (ImageView) findViewById(R.id.back);
		saveContainer=(LinearLayout)findViewById(R.id.save_container);
		saveContainer.setVisibility(View.VISIBLE);
		title.setTypeface(BPAFonts.getFont_segoe());
		title.setText(R.string.add_contact);
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		valider.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field being typed in commits its text when it loses focus.
				myListView.clearFocus();
				// On success the screen closes; on failure it stays open so the user can try
				// again.
				if(addToContact()){
					Toast.makeText(AddToContacts.this, getString(R.string.contact_added),Toast.LENGTH_SHORT).show();
					onBackPressed();
				}else {
					Toast.makeText(AddToContacts.this,getString(R.string.contact_add_failed), Toast.LENGTH_SHORT).show();

				}
			}
		});

		if (getIntent().getExtras() != null)
			item = (ListItem) getIntent().getExtras().getSerializable("item");

		TO_ADD_TITLES.add("First Name");
		TO_ADD_TITLES.add("Last Name");
		TO_ADD_TITLES.add("Company");
		TO_ADD_TITLES.add("Mail");
		TO_ADD_TITLES.add("Business Phone");
		TO_ADD_TITLES.add("Mobile Phone");
		

		TO_ADD_PROPERTIES.add("ows_FirstName");
		// The last name row is filled from ows_Title.
		TO_ADD_PROPERTIES.add("ows_Title");
		TO_ADD_PROPERTIES.add("ows_Account");
		TO_ADD_PROPERTIES.add("ows_Email");
		TO_ADD_PROPERTIES.add("ows_WorkPhone");
		TO_ADD_PROPERTIES.add("ows_CellPhone");
		
		
		myListView = (ListView) findViewById(R.id.listAddItem);
		myListView.setSelector(R.drawable.list_selector);
		myListView.setItemsCanFocus(true);
		fillData();
		myAdapter = new MyAdapter(myItems);
		myListView.setAdapter(myAdapter);
		
		
	}

	private void fillData() {
		for (String property : TO_ADD_PROPERTIES) {
			ItemToAdd att = new ItemToAdd();
			// The label is found by the property's position in the parallel list; the six
			// properties are distinct, so indexOf returns the right index.
			att.id = TO_ADD_TITLES.get(TO_ADD_PROPERTIES.indexOf(property));
			if (item.getAttributes().containsKey(property)) {
				String v = item.getAttributes().get(property);
				// the company value is a lookup: keep only the text after "#"
				if (property.equals(TO_ADD_PROPERTIES.get(2)))
					v = v.substring(v.indexOf("#") + 1, v.length());
				// If v has no "#", indexOf gives -1 and the substring starts at 0, so the whole
				// value is kept; "5;#Sales" becomes "Sales". An absent attribute leaves value and
				// valueToSend empty.
				att.value = v;
				att.valueToSend = att.value;
			}
			myItems.add(att);
		}
	}

	/**
	 * Caches a row's views so that recycled rows skip findViewById.
	 */
	class ViewHolder {

		EditText caption;
		TextView textview;
		TextView value_text;
		ImageView arrow;
		boolean isToSelect;
	}

	/**
	 * One editable row: id is the label shown and value the text, and valueToSend is always set
	 * together with value.
	 */
	class ItemToAdd {
		public String id;
		public String value = "";
		public String valueToSend = "";
	}

	public class MyAdapter extends BaseAdapter {

		private ArrayList<ItemToAdd> myItems = new ArrayList<ItemToAdd>();
		private LayoutInflater mInflater;

		public MyAdapter(ArrayList<ItemToAdd> items) {
			// The adapter's list is new, but it holds the same ItemToAdd objects, so edits made
			// through the adapter are seen both through getItems() and in the activity's myItems.
			this.myItems.addAll(items);
			this.mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public ArrayList<ItemToAdd> getItems() {
			return this.myItems;
		}

		@Override
		public int getCount() {
			return this.myItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the ItemToAdd; the row data comes from getItems().
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
							ViewGroup parent) {

			ViewHolder holder;

			final ItemToAdd myItem = myItems.get(position);

			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.add_edit_item, null);
				holder.textview = (TextView) convertView
						.findViewById(R.id.add_txv);
				holder.value_text = (TextView) convertView
						.findViewById(R.id.add_value);
				holder.caption = (EditText) convertView
						.findViewById(R.id.add_edt);
				holder.arrow = (ImageView) convertView
						.findViewById(R.id.add_arrow);

				// Every row on this screen uses the EditText, so the arrow and the read-only value
				// view stay hidden.
				holder.caption.setVisibility(View.VISIBLE);
				holder.arrow.setVisibility(View.GONE);
				holder.value_text.setVisibility(View.GONE);
				

				convertView.setTag(holder);

			} else
				holder = (ViewHolder) convertView.getTag();

			holder.textview.setText(myItem.id + " : ");
			holder.value_text.setText(myItem.value);
			
			holder.caption.setText(myItem.value);
			// The tag carries the row position to the focus listener, and it is reset on each bind
			// because the view may be recycled for another row.
			holder.caption.setTag(Integer.valueOf(position));
			// A new listener is set on each bind so it captures the ItemToAdd shown now, replacing
			// the one from the view's previous row.
			holder.caption.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {					
					// Text is saved only when focus leaves the field, not on each keystroke, which
					// is why the save button clears focus first.
					if (!hasFocus) {
						int position = (Integer)v.getTag();
						EditText caption = (EditText)v;
						myItem.value = caption.getText().toString();
						myItem.valueToSend = caption.getText().toString();
						myItems.set(position, myItem);
					}					
				}
			});

			return convertView;
		}
	}

	

	private boolean addToContact() {
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		// The raw contact insert goes first in ops, so its index is 0. Each data row's back
		// reference to index 0 takes the new raw contact id when the batch runs.
		int rawContactId = ops.size();
		// Null account type and name give a contact not tied to a sync account. The five data
		// inserts that follow use row 0 and row 1 as given and family name, row 2 as company, row
		// 3 as a work email, row 4 as a work phone and row 5 as a mobile phone.
		ops.add(ContentProviderOperation
				.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null)
				.build());

		// First and Last name
		ops.add(ContentProviderOperation
				.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						android.provider.ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
						rawContactId)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(
						android.provider.ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
						myAdapter.getItems().get(0).value)
				.withValue(
						android.provider.ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
						myAdapter.getItems().get(1).value).build());

		// Organization
		ops.add(ContentProviderOperation
				.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						android.provider.ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
						rawContactId)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						android.provider.ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
				.withValue(
						android.provider.ContactsContract.CommonDataKinds.Organization.COMPANY,
						myAdapter.getItems().get(2).value).build());
		
		// Email
		ops.add(ContentProviderOperation
				.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						android.provider.ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
						rawContactId)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
				.withValue(
						android.provider.ContactsContract.CommonDataKinds.Email.DATA,
						myAdapter.getItems().get(3).value)
						.withValue(
						ContactsContract.Data.MIMETYPE,
						android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
				.withValue(
						android.provider.ContactsContract.CommonDataKinds.Email.TYPE,
						android.provider.ContactsContract.CommonDataKinds.Email.TYPE_WORK)
						.build());
				
		// phone
		ops.add(ContentProviderOperation
				.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						android.provider.ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
						rawContactId)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(
						android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,
						myAdapter.getItems().get(4).value)
						.withValue(
								android.provider.ContactsContract.CommonDataKinds.Phone.TYPE,
								android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
						.build());	
		
		// mobile
		ops.add(ContentProviderOperation
				.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						android.provider.ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
						rawContactId)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(
						android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,
						myAdapter.getItems().get(5).value)
						.withValue(
								android.provider.ContactsContract.CommonDataKinds.Phone.TYPE,
								android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
						.build());
		
		
		try {
			// applyBatch runs all the operations on the contacts provider and returns one result
			// per operation, six when it succeeds.
			ContentProviderResult[] results = getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, ops);
			return results.length>0;
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Set right after super.onBackPressed() so the slide animation replaces the default one
		// for this exit.
		overridePendingTransition(R.anim.right_in, R.anim.right_out);

	}
}

/*
 * Shows a pop-up action menu whose entries depend on the menu_type argument and on the class of
 * the hosting activity. newInstance stores the type. onCreateView always sets up the add or remove
 * favorites entry and cancel, and adds import and export configuration for the site type. It adds
 * synchronization and lookup fields for the list type when hosted by SharepointSite, and for any
 * other type inside ListItems it adds update, delete and a fourth entry chosen from the selected
 * list. Each handler clears the background, calls the host and pops the menu with onBackPressed,
 * and colours reach the background 200 ms late through mHandler.
 */
package com.veltario.solutions.ihm;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltario.solutions.entities.BPAItemEnum;
import com.veltario.solutions.entities.ListObject;
import com.veltario.solutions.utils.BPAFonts;
import com.veltario.solutions.utils.BPAManager;

public class MenuFragment extends Fragment{


	/**
	 * Argument key for the menu type; its value is compared with the BPAItemEnum.site and
	 * BPAItemEnum.list names in onCreateView.
	 */
	public static final String MENU_TYPE = "menu_type";
	/**
	 * Only read in onCreateView, so setFavorite must be called before the view is built for the
	 * menu to show remove instead of add.
	 */
	private boolean isFavorite = false;
	private TextView add_favorites;
	private TextView remove_favorites;
	private String menu_type;
	static final String TAG = MenuFragment.class.getSimpleName();
	private TextView cancel;
	private View separator2;
	private View separator3;
	private View separator4;
	/**
	 * Kept so mHandler can recolour the menu after the delay.
	 */
	private ViewGroup root;
	
	public static MenuFragment newInstance(String type){

		MenuFragment fragment = new MenuFragment();
		Bundle b = new Bundle();
		b.putString(MENU_TYPE, type);
		fragment.setArguments(b);
		return fragment;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		menu_type = getArguments().getString(MENU_TYPE);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		root = (ViewGroup) inflater.inflate(R.layout.custom_menu, container, false);
		// A tap on the root outside the entries behaves like cancel: it notifies the host through
		// onMenuCanceled and closes the menu.
		root.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setFragmentBackground(Color.TRANSPARENT);
				((IBPAActivity)getActivity()).onMenuCanceled();
				getActivity().onBackPressed();
			}
		});

		// item1 and item11 are the add and remove favorites entries; in each branch below,
		// isFavorite decides which one is set up.
		add_favorites = (TextView)root.findViewById(R.id.item1);
		remove_favorites = (TextView)root.findViewById(R.id.item11);
		TextView menu_item2 = (TextView)root.findViewById(R.id.item2);
		TextView menu_item3 = (TextView)root.findViewById(R.id.item3);
		TextView menu_item4 = (TextView)root.findViewById(R.id.item4);
		cancel = (TextView)root.findViewById(R.id.cancel);
		separator2 = root.findViewById(R.id.separator_2);
		separator3 = root.findViewById(R.id.separator_3);
		separator4 = root.findViewById(R.id.separator_4);

		add_favorites.setTypeface(BPAFonts.getFont_segoe());
		remove_favorites.setTypeface(BPAFonts.getFont_segoe());
		menu_item2.setTypeface(BPAFonts.getFont_segoe());
		menu_item3.setTypeface(BPAFonts.getFont_segoe());
		menu_item4.setTypeface(BPAFonts.getFont_segoe());
		cancel.setTypeface(BPAFonts.getFont_segoe());

		// A site menu, for example, shows favorites plus import and export configuration, whatever
		// activity hosts it.
		if( menu_type.equals(BPAItemEnum.site.toString())){
			//test if the site is a favorite
			if(!isFavorite){
				add_favorites.setText(getActivity().getResources().getString(R.string.add_favorites));
			}
			else{
				remove_favorites.setText(getActivity().getResources().getString(R.string.remove_favorites));
				remove_favorites.setVisibility(View.VISIBLE);
				add_favorites.setVisibility(View.GONE);
			}
			separator2.setVisibility(View.VISIBLE);
			menu_item2.setVisibility(View.VISIBLE);
			menu_item2.setText(getActivity().getResources().getString(R.string.import_config));
			// The menu is popped before startImportConfig runs, the same order as export below,
			// whereas the list-menu handlers call the host first and pop afterwards.
			menu_item2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					setFragmentBackground(Color.TRANSPARENT);
					getActivity().onBackPressed();
					((BPAFragmentActivity)getActivity()).startImportConfig();
				}
			});
			separator3.setVisibility(View.VISIBLE);
			menu_item3.setVisibility(View.VISIBLE);
			menu_item3.setText(getActivity().getResources().getString(R.string.export_config));
			menu_item3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setFragmentBackground(Color.TRANSPARENT);
					getActivity().onBackPressed();
					((BPAFragmentActivity)getActivity()).startExportConfig();
				}
			});
		}
		else if(menu_type.equals(BPAItemEnum.list.toString())){

			//test if the list is a favorite
			if(!isFavorite){
				add_favorites.setText(getActivity().getResources().getString(R.string.add_favorites));
			}
			else{
				remove_favorites.setText(getActivity().getResources().getString(R.string.remove_favorites));
				remove_favorites.setVisibility(View.VISIBLE);
				add_favorites.setVisibility(View.GONE);
			}

			// Outside SharepointSite a list menu keeps only the favorites and cancel entries.
			if(getActivity() instanceof SharepointSite){

				separator2.setVisibility(View.VISIBLE);
				menu_item2.setVisibility(View.VISIBLE);
				menu_item2.setText(getActivity().getResources().getString(R.string.synchronization));
				menu_item2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						setFragmentBackground(Color.TRANSPARENT);
						((SharepointSite)getActivity()).onSynchroClicked();
						getActivity().onBackPressed();						
					}
				});

				separator3.setVisibility(View.VISIBLE);
				menu_item3.setVisibility(View.VISIBLE);
				menu_item3.setText(getActivity().getResources().getString(R.string.lookup_fields));
				menu_item3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setFragmentBackground(Color.TRANSPARENT);
						((SharepointSite)getActivity()).onLookupFieldsClicked();
						getActivity().onBackPressed();
					}
				});

			}
		}
		else{

			//test if the item is a favorite
			if(!isFavorite){
				add_favorites.setText(getActivity().getResources().getString(R.string.add_favorites));
			}
			else{
				remove_favorites.setText(getActivity().getResources().getString(R.string.remove_favorites));
				remove_favorites.setVisibility(View.VISIBLE);
				add_favorites.setVisibility(View.GONE);
			}

			// Only ListItems hosts get item actions; the ListItems casts in the handlers below
			// rely on this check.
			if(getActivity() instanceof ListItems){

				separator2.setVisibility(View.VISIBLE);
				menu_item2.setVisibility(View.VISIBLE);
				menu_item2.setText(getActivity().getResources().getString(R.string.update_item));
				separator3.setVisibility(View.VISIBLE);
				menu_item3.setVisibility(View.VISIBLE);
				menu_item3.setText(getActivity().getResources().getString(R.string.delete_item));

				menu_item2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setFragmentBackground(Color.TRANSPARENT);
						// The menu is popped before updateItem, while delete pops after
						// deletItemFromList.
						getActivity().onBackPressed();
						((ListItems)getActivity()).updateItem();
					}
				});

				menu_item3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setFragmentBackground(Color.TRANSPARENT);
						((ListItems)getActivity()).deletItemFromList();
						getActivity().onBackPressed();
					}
				});

				// The fourth entry depends on the selected list, whose title is matched
				// case-insensitively. Server template "105", Contacts or Contracts gives add to
				// contacts. Otherwise "107", "106", Activities, Cases or Opportunity Stages gives add to
				// calendar. Any other list gets no fourth entry.
				ListObject list = (ListObject)BPAManager.getInstance().getSelectedListObject();
				// Needs a selected list with a non-null template and title. The branches are tried
				// in order, so a list with template "107" titled "Contacts" gets add to contacts,
				// and one with template "100" titled "cases" gets add to calendar.
				if(list.getServerTemplate().equals("105") || list.getTitle().equalsIgnoreCase("Contacts") || list.getTitle().equalsIgnoreCase("Contracts")){
					separator4.setVisibility(View.VISIBLE);
					menu_item4.setVisibility(View.VISIBLE);
					menu_item4.setText(getActivity().getResources().getString(R.string.add_to_contacts));
					menu_item4.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							setFragmentBackground(Color.TRANSPARENT);
							((ListItems)getActivity()).addContactView();
							getActivity().onBackPressed();
						}
					});
				}else if(list.getServerTemplate().equals("107") || list.getServerTemplate().equals("106") 
						|| list.getTitle().equalsIgnoreCase("Activities") 
						|| list.getTitle().equalsIgnoreCase("Cases") 
						|| list.getTitle().equalsIgnoreCase("Opportunity Stages")){

					separator4.setVisibility(View.VISIBLE);
					menu_item4.setVisibility(View.VISIBLE);
					menu_item4.setText(getActivity().getResources().getString(R.string.add_to_calendar));
					menu_item4.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							setFragmentBackground(Color.TRANSPARENT);
							((ListItems)getActivity()).addCalendarView();
							getActivity().onBackPressed();						
						}
					});
				}
			}
		}		
		// The favorites and cancel handlers are set for every menu type and cast the host to
		// IBPAActivity, so any host activity must implement it.
		add_favorites.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setFragmentBackground(Color.TRANSPARENT);
				((IBPAActivity)getActivity()).AddItemToFavorites();
				getActivity().onBackPressed();
			}
		});
		remove_favorites.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setFragmentBackground(Color.TRANSPARENT);
				((IBPAActivity)getActivity()).RemoveItemFromFavorites();
				getActivity().onBackPressed();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setFragmentBackground(Color.TRANSPARENT);
				((IBPAActivity)getActivity()).onMenuCanceled();
				getActivity().onBackPressed();
			}
		});
		return root;
	}

	//tint the menu background once the view is created
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setFragmentBackground(getResources().getColor(R.color.transparent_light));

	}
	/**
	 * Packs the colour into Message.what and lets mHandler apply it 200 ms later. Every call uses
	 * the same delay and no earlier message is removed, so colours are applied in send order:
	 * first the light tint posted in onViewCreated, then transparent from whichever entry is
	 * tapped.
	 */
	private void setFragmentBackground(int bkgColor) {
		Message msg = new Message();
		msg.what = bkgColor;
		mHandler.sendMessageDelayed(msg, 200);

	}
	/**
	 * Created by the field initializer with no Looper argument, so handleMessage runs on the
	 * looper of the thread that constructs the fragment.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			root.setBackgroundColor(msg.what);
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}
}

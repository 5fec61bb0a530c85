package com.veltario.solutions.ihm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veltario.solutions.com.SoapHelper;
import com.veltario.solutions.dao.ListsProviderManager;
import com.veltario.solutions.entities.FieldTypeEnum;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.Site;
import com.veltario.solutions.ihm.adapters.BpaMultiUsersAdapter;
import com.veltario.solutions.utils.BPAManager;
import com.veltario.solutions.utils.ViewHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * Lets the user pick several entries (site users, or items of a lookup list) and hands the chosen
 * IBPAItem objects back to AddUpdateItem. The list loads page by page through fillUsersList.
 */
public class MultiUsersListFragment extends ListFragment {
	 public final static String TAG = MultiUsersListFragment.class.getSimpleName();

	private 	ListsProviderManager listsPM;
    private 	ImageView save,back;
    private 	LinearLayout loader_container,save_container;
    /**
     * all_items and allItemsToShow stay index-aligned, since allItemsToShow is always rebuilt from
     * all_items. items and itemsToShow are aligned the same way by toggleData. Row positions rely
     * on both pairings.
     */
    private 	ArrayList<IBPAItem> all_items = new ArrayList<IBPAItem>();
    private 	ArrayList<IBPAItem> items = new ArrayList<IBPAItem>();
    private 	ArrayList<IBPAItem> filtered_items = new ArrayList<IBPAItem>();
    private 	ArrayList<String> itemsToShow = new ArrayList<String>();
    private		ArrayList<String> allItemsToShow = new ArrayList<String>();

    /**
     * Titles in selectedUsersTitle are compacted (trimmed, all spaces removed). Every title
     * comparison in this class uses that form.
     */
    private 	ArrayList<IBPAItem> selected_users = new ArrayList<IBPAItem>();
    private 	ArrayList<String> selectedUsersTitle = new ArrayList<String>();;

    private 	EditText searchBar;
    private 	ListView listView;
    private 	View footer = null;
    private 	BpaMultiUsersAdapter adapter;
    private		String type = "", selectedUsersValue;
    /**
     * ignoreEdtCheck makes the TextWatcher skip exactly one text change. It is consumed by the
     * next onTextChanged call.
     */
    private 	boolean isSearchMode = false, isCanceled = false, ignoreEdtCheck = false;

    public final static String ARGUMENT_LOOKUP_MULTI_VALUE = "lookup_multi_value";
    public final static String ARGUMENT_SELECTED_USERS_VALUE = "selected_users_value";

    /**
     * @param field_title : le titre du Fragment.
     * @param selectedUsersValue : les utilisateurs deja selectionnes, separes par des virgules.
     * @param type : le type du champ.
     * @return Un objet de la classe "MultiUsersListFragment".
     */
    public static MultiUsersListFragment newInstance(String field_title, String selectedUsersValue, String type) {
        MultiUsersListFragment f = new MultiUsersListFragment();

        // Supply text input as an argument.
        Bundle args = new Bundle();

        args.putString("field_title", field_title);
        args.putString("field_type", type);
        args.putString(ARGUMENT_SELECTED_USERS_VALUE, selectedUsersValue);
        f.setArguments(args);

        return f;
    }

    /**
     * Initialise le gestionnaire des listes et le type du champ.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listsPM = ListsProviderManager.getInstance(getActivity());
        // type is compared against FieldTypeEnum names to choose the data source and the
        // pagination handling.
        type = getArguments().getString("field_type");
    }


    /**
     * * Set-up view.
     * composants graphiques initialiser : title du header,
     * search bar,
     * back button,
     * save button.
	 * 
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	        Log.e("MultiUsersListFragment ", "here " );
	        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.items_settings,container,false);
	        //set the right title for the home header title 
	        TextView header_text = (TextView)root.findViewById(R.id.title);
	        header_text.setText(getArguments().getString("field_title"));
	        
	        loader_container = (LinearLayout) root.findViewById(R.id.loader_container);
	        searchBar = (EditText)root.findViewById(R.id.search);
	        FrameLayout search_container = (FrameLayout)root.findViewById(R.id.search_bar);
	        search_container.setVisibility(View.VISIBLE);
	        
	        // set the first value of the selected users.
	        selectedUsersValue = getArguments().getString(ARGUMENT_SELECTED_USERS_VALUE);
	        // These names come only from the argument string. Loaded items whose compacted title
	        // is in this list are added to selected_users later, in getAllUsersTitles.
	        selectedUsersTitle.addAll(getSelectedUsers(selectedUsersValue)); 
	         
	        
	        
	        back = (ImageView)root.findViewById(R.id.back);
	        back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
					ViewHelper.hideKeyBoardFromWindow(getActivity(), searchBar);
					getActivity().onBackPressed();
				}
			});
	        
	        save_container = (LinearLayout)root.findViewById(R.id.save_container);
	        save_container.setVisibility(View.VISIBLE);
	        save = (ImageView)root.findViewById(R.id.addAccount);
	        save.setImageResource(R.drawable.newsave_selector);
	        
	        save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					ViewHelper.hideKeyBoardFromWindow(getActivity(), searchBar);
					// While searching, the save button acts as cancel. It leaves search mode and
					// shows the full list instead of returning the selection.
					if (isSearchMode) {
						
						isSearchMode = false;
						toggleSaveButton(isSearchMode);
						// Must be set before setText(""), so clearing the box does not trigger
						// filtering or switch search mode back on.
						ignoreEdtCheck = true;
	        			searchBar.setText("");
	        			toggleData();
	        			displayList();
					}
					else {
						// recuperer les l'element choisi selected_user[] et affeter dans "setItemToadd"
						((AddUpdateItem) getActivity()).setItemToadd(selected_users);
						getActivity().onBackPressed();
					}
				}
			});
	        
	        searchBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isSearchMode = true;
					toggleSaveButton(isSearchMode);
				}
			});
	        
	        searchBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        	  @Override
	        	  public void onFocusChange(View v, boolean hasFocus) {
        			  isSearchMode = hasFocus;
        			  toggleSaveButton(hasFocus);
	        	  }
	        });
	        
	        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	            @Override
	            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            	boolean handled = false;
	            	// Only the search action is consumed. Any other IME action keeps its default
	            	// handling.
	            	if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	            		ViewHelper.hideKeyBoardFromWindow(getActivity(), searchBar);
	            		handled = true;
	            	}
	            	return handled;
	            }
	        });
	        
	        searchBar.addTextChangedListener(new TextWatcher() {
	    		
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					// This change was made by the cancel path, so it is skipped once.
					if (ignoreEdtCheck) {
        				ignoreEdtCheck = false;
        			}
					else {
						if (!isSearchMode) {
							isSearchMode = true;
		        			toggleSaveButton(isSearchMode);
						}
						// Filtering runs against the full loaded list. toggleData then copies the
						// result into items/itemsToShow, because isSearchMode is true here.
						refreshFilteredItems(searchBar.getText().toString());
						// on remplace les elements "all_items" par "filtred_items" pour comparer avec les selected element;
						toggleData();
						// notifier l'adapter
	        			adapter.notifyDataSetChanged();
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});  
			return root;
    }


    /**
     * * Initialiser la liste des elements affiches dans le MultiUsersListFragment.
     */
    protected void displayList() {

        if (allItemsToShow != null) {
        	toggleData();
        	// A new adapter is built on every call, sharing itemsToShow and selectedUsersTitle for
        	// the check state.
        	adapter = new BpaMultiUsersAdapter(getActivity(),itemsToShow,selectedUsersTitle);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE); 
            listView.setAdapter(adapter);
            listView.setItemsCanFocus(false);
        }
    }
    
    
    /**
     * * changer le button save/cancel.
     */
    private void toggleSaveButton(boolean isCancel) {
    	// true shows the cancel icon, false the save icon. It follows isSearchMode.
    	if (isCancel)
    		save.setImageResource(R.drawable.cancel_selector);
    	else 
    		save.setImageResource(R.drawable.newsave_selector);
    }


    /**
     * *faire le filtrage des elements au niveau de l'entrer de l'utilisateur (searchBar) 
     * @param keyWord: la chaine de caractere tapper par l'utilisateur.
     * Parcoure les allItemsToShow (liste des items sans filtrage) et cherche les elements qui contient "keyWord" (sans case importance). 
     * Ajoute tous les elements resultants de comparaisons a la liste filtered_items.
     */
    protected void refreshFilteredItems(String keyWord) {

        filtered_items.clear();
        
        for (int i = 0; i < allItemsToShow.size(); i++) {
        	
        	String current = allItemsToShow.get(i);
    
            // Case-insensitive substring match. An empty keyword keeps every item.
            if (current.toLowerCase().contains(keyWord.toLowerCase())) {
            	
                // Index i points into all_items only because allItemsToShow is built from
                // all_items in the same order.
                IBPAItem item = all_items.get(i);
                filtered_items.add(item);
            }
        }
    }

    
    /**
     * Rebuilds items/itemsToShow in place, from filtered_items in search mode or all_items
     * otherwise. It passes false so the selection is left untouched.
     */
    private void toggleData() {
    	
    	items.clear();
    	itemsToShow.clear();
		if (isSearchMode) {
    		// liste d'items filtrer selon le "search_key" tapper dans le searchBar.
			items.addAll(filtered_items);
    	} 
    	else {
   	    	// liste des items original
    		items.addAll(all_items);
    	}
		itemsToShow.addAll(getAllUsersTitles(items,false));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
	    listView = getListView();
	    listView.setDividerHeight(0);
	    Log.e("MultiUsersListFragment ", "onActivityCreated");
	    // footer qui permet de charger la suite de la liste
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Clicking the footer starts another fillUsersList, which appends the next page to
        // all_items.
        footer = inflater.inflate(R.layout.list_footer, null);
        
        footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// charger la suite de la liste "all_items"
				new fillUsersList().execute();
			}
		});
        
        // on remplir la liste une premier fois
        new fillUsersList().execute();
	    
    }
    

    /**
     * * gerer le single_click sur les elements de la liste "items"
     * appeler apres single_click sur l'element "position" (passer en argument).
     * si l'element est deja selectionne, elle enleve de "selected_users[]" tous les items ayant le meme titre.
     * sinon elle ajoute l'item dans la liste "selected_users[]".
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	
		// position indexes both itemsToShow and items, which toggleData keeps parallel.
		String selectedItem = itemsToShow.get(position);
		adapter.toggleChecked(selectedItem);
		boolean isChecked = adapter.isChecked(selectedItem);

		// recuperer l'element de la liste selectionner (c-a-d par l'utilisateur) 
		IBPAItem itemObj = items.get(position);
		// Compact form: " Jean Dupont " becomes "JeanDupont".
		String itemObjTitle = ((AddUpdateItem)getActivity()).getTextToShow(itemObj).trim().replaceAll(" ", "");
		if (!isChecked) {
			// supprimer les elements de la liste ayant le "itemObjTitle" title
			int titleCount = getTitleCount(itemObjTitle);
			int[] toRemovePositions = new int[titleCount];
			int counter = -1;
			
			for (int i = 0; i < selected_users.size(); i++) {
				IBPAItem item = selected_users.get(i);
				String item_title = ((AddUpdateItem)getActivity()).getTextToShow(item).trim().replaceAll(" ", "");
	
				if(item_title.equals(itemObjTitle)) {
					counter++;
					toRemovePositions[counter] = i;
				}
				if(counter==(titleCount-1))
					break;
			}
			// Indices were collected in ascending order. Removing from the end keeps the earlier
			// indices valid.
			if (toRemovePositions.length>0) {
				
				// suppression en partant de la fin pour ne pas decaler les positions restantes
				for (int j = toRemovePositions.length - 1; j >= 0; j--) {
					// toRemovePositions[j] is an int, so this calls remove(int index), not
					// remove(Object).
					selected_users.remove(toRemovePositions[j]);
				}
				// supprimer les texts displayNames
				while(selectedUsersTitle.contains(itemObjTitle)) { 
					// remove(Object) drops only the first equal String, so it loops until none are
					// left.
					selectedUsersTitle.remove(itemObjTitle); 
				}
			}
		}
		else {
			// Skips an item already present (by equals) so re-checking does not add it twice.
			if (!selected_users.contains(itemObj)) {
				selected_users.add(itemObj);
				selectedUsersTitle.add(itemObjTitle);
			}
		}
		adapter.notifyDataSetChanged();
    }
    
    
    /**
     * * fonction qui permet de split "selectedUsersValue" 
     * permet de retourner une liste des string qui contient tous les noms des utilisateurs selectionner.
     */
    private ArrayList<String> getSelectedUsers(String selectedUsersValue) {
    	ArrayList<String> result = new ArrayList<String>();
    	
    	if (selectedUsersValue!=null) {
    		
    		selectedUsersValue.replaceAll(" ", "");
    		// StringTokenizer skips empty tokens: "a,,b" gives "a" and "b". A null value gives an
    		// empty list.
    		StringTokenizer st = new StringTokenizer(selectedUsersValue,",") ; 
    		if(st.hasMoreElements()) {
    			
    			do  {
    				// Each token is compacted: "Jean Dupont, Marie Curie" gives "JeanDupont" and
    				// "MarieCurie".
    				String userTitle = st.nextElement().toString().replaceAll(" ", "");
    				result.add(userTitle);
    			} while (st.hasMoreElements());
    		}
    	}
    	return result;
    }
    
    
      
    /**
     * * Permet de retourner la "liste" du nom d'affichage de la liste des items.
     */
    private ArrayList<String> getAllUsersTitles(ArrayList<IBPAItem> users, boolean initSelectedUser) {
    	
    	// Returns the display titles unchanged, one per item, in order. With initSelectedUser, it
    	// also adds items whose compact title was preselected. containsTitle prevents a second
    	// entry with the same title when pages reload.
    	ArrayList<String> result = new ArrayList<String>();
    	for (int i = 0; i < users.size(); i++) {
    		
    		IBPAItem item = users.get(i);
			String title = ((AddUpdateItem) getActivity()).getTextToShow(item);
    		result.add(title);
    		
    		if (initSelectedUser) {
    			String compactTitle = title.trim().replaceAll(" ", "");
    			if (selectedUsersTitle.contains(compactTitle)) {
	    			// si l'element n'exist pas, on l'ajoute a la liste des selected items
	    			if (!containsTitle(compactTitle))
	    				selected_users.add(item);
	    		}
    		}
    	}
    	return result;
    }
    

    /**
     * * Fonction Boolean qui permet de savoir si "selected_users" contient l'element qui correspond a "title"
     * en enlevant les espaces (trim(), replaceAll()) des elements traiter de la liste.
     */
    private boolean containsTitle(String title) {
    	boolean result = false;
    	for (IBPAItem item : selected_users) {
    		String item_title = ((AddUpdateItem)getActivity()).getTextToShow(item).trim().replaceAll(" ", "");
    		if(item_title.equals(title)) {
    			result = true;
    			break;
    		}
    	}
    	return result;
    }
    
    
    /**
     * * Fonction Integer qui retourne le nombre d'elements de "selected_users" qui correspondent a "title"
     * en enlevant les espaces (trim(), replaceAll()) des elements traiter de la liste.
     */
    private int getTitleCount(String title) {
    	
    	int counter = 0;
    	for (IBPAItem item : selected_users) {
    		String item_title = ((AddUpdateItem)getActivity()).getTextToShow(item).trim().replaceAll(" ", "");
    		if(item_title.equals(title)) {
    			counter++;
    		}
    	}
    	return counter;
    }
    

    /**
     * * setter la position de pagination de la liste a string vide.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        // Stops a task still running from calling displayList in its onPostExecute.
        isCanceled = true;
        if (type.equals(FieldTypeEnum.LookupMulti.toString())) {
        	// Clears the stored pagination position so the next opening starts again from the
        	// first page. Predecessors/Self fields page through the parent list, so that one is
        	// cleared too.
        	listsPM.setListCurrentPagination(((AddUpdateItem)getActivity()).getSelectedField().getList(),"");
        }
        if (((AddUpdateItem)getActivity()).getSelectedField().getDisplayName().equals("Predecessors") ||
        	((AddUpdateItem)getActivity()).getSelectedField().getList().equals("Self")) {
        	
        	listsPM.setListCurrentPagination(((AddUpdateItem)getActivity()).getSelectedField().getParentList(),"");
        }

    }

    // active ou desactive les controles durant le chargement de la liste des items
    private void setEnabled(boolean isEnabled) {
    	// Search and save stay disabled while a page loads.
    	searchBar.setEnabled(isEnabled);
    	save.setEnabled(isEnabled);
    }

    
    /**
     * * Fonction qui permet de remplir la liste des items graduellement tt en changent sa position de pagination.
     * Elle utilise le taches asynchrones afin de toujours avoir une vu semi-active.
     */
    private class fillUsersList extends AsyncTask<Void, Void, LinkedList<IBPAItem>> {

		@Override
		protected LinkedList<IBPAItem> doInBackground(Void... params) {
			// Stays empty if the request throws, so onPostExecute appends nothing.
			LinkedList<IBPAItem> result = new LinkedList<IBPAItem>();
			try {
				Site current_site = (Site) BPAManager.getInstance().getSelectedItem();
				
				if (type.equals(FieldTypeEnum.UserMulti.toString())) {
					
					result = SoapHelper.GetUserCollectionFromSite(current_site);
				}
				else {
					Log.e("MultiUsersListFragment ", "current_site: " + current_site );
					Log.e("MultiUsersListFragment ", "getList() listName : " + ((AddUpdateItem)getActivity()).getSelectedField().getList());
					Log.e("MultiUsersListFragment ", "getList() ParentList : " + ((AddUpdateItem)getActivity()).getSelectedField().getParentList());
					Log.e("MultiUsersListFragment ", "getList() displayName : " + ((AddUpdateItem)getActivity()).getSelectedField().getDisplayName());
					Log.e("MultiUsersListFragment ", "getList() ID : " + ((AddUpdateItem)getActivity()).getSelectedField().getID());
					Log.e("MultiUsersListFragment ", "getList() Name : " + ((AddUpdateItem)getActivity()).getSelectedField().getName());
					Log.e("MultiUsersListFragment ", "getRequestNumberOfListItems(): " + SoapHelper.getRequestNumberOfListItems() );

					// Predecessors/Self fields read the parent list, and its pagination is reset
					// to "" before the request.
					if (((AddUpdateItem)getActivity()).getSelectedField().getDisplayName().equals("Predecessors") || ((AddUpdateItem)getActivity()).getSelectedField().getList().equals("Self")) {
						listsPM.setListCurrentPagination(((AddUpdateItem)getActivity()).getSelectedField().getParentList(),"");
						result = SoapHelper.GetListItems(getActivity(),current_site, ((AddUpdateItem)getActivity()).getSelectedField().getParentList(),"",SoapHelper.getRequestNumberOfListItems(),false);
					}
					else
						result = SoapHelper.GetListItems(getActivity(), current_site, ((AddUpdateItem)getActivity()).getSelectedField().getList(),"",SoapHelper.getRequestNumberOfListItems(),false);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(LinkedList<IBPAItem> result){
			
			if (isCanceled)
				return;
			// Appends the page and rebuilds allItemsToShow over all loaded items. Passing true
			// also applies the preselected titles to the newly loaded items.
			all_items.addAll(result);
			allItemsToShow = getAllUsersTitles(all_items,true);
			if (type.equals(FieldTypeEnum.LookupMulti.toString())) {
				// si le "current_pagination" de la liste n'a pas encore attaint l'extremiter ET "all_items" != 0
				if (!listsPM.getListCurrentPagination(((AddUpdateItem)getActivity()).getSelectedField().getList()).equals("") && all_items.size()>0) {
					if (listView.getFooterViewsCount() == 0)
						listView.addFooterView(footer, null, true);
				}
				else {
					listView.removeFooterView(footer);
				}
			}
			if (!isCanceled)
				displayList();
			setEnabled(true);
			loader_container.setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute(){
			
			// Paired with onPostExecute, which re-enables the controls and hides the loader.
			setEnabled(false);
			loader_container.setVisibility(View.VISIBLE);			
		}
	}
}

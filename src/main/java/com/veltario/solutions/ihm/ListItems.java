/*
 * Shows the items of one list, passed in the launching intent, in a pull-to-refresh ListView, with
 * a views dropdown, a favourites filter, a keyword search and a "show more" footer. On create, on
 * pull-to-refresh, and on resume when the manager asks for a reload, LoadViewsAsync and
 * LoadFieldsAsync run in parallel: one settles the current view, the other loads the list's fields
 * and content types. When both have settled and no load is pending, the second to finish starts
 * LoadListItems, which reads a page from the web service when online or from the local database
 * when offline. Loaded pages pile up in allItems and search results go to searchItems. toggleData
 * rebuilds the items list the adapter shows from whichever of those is active, keeping only
 * favourites when the star is checked.
 */
package com.veltario.solutions.ihm;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.veltario.solutions.com.SoapHelper;
import com.veltario.solutions.entities.Account;
import com.veltario.solutions.entities.BPAItemBase;
import com.veltario.solutions.entities.BPAItemEnum;
import com.veltario.solutions.entities.BPAView;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.IBPAItem;
import com.veltario.solutions.entities.ListContentType;
import com.veltario.solutions.entities.ListItem;
import com.veltario.solutions.entities.ListObject;
import com.veltario.solutions.entities.Site;
import com.veltario.solutions.ihm.adapters.BPASimpleListAdapter;
import com.veltario.solutions.ihm.adapters.ListItemsAdapter;
import com.veltario.solutions.utils.BPAFonts;
import com.veltario.solutions.utils.BPAManager;
import com.veltario.solutions.utils.IBPAFragmentActivityListener;
import com.veltario.solutions.utils.ViewHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * onViewSelected is the callback through which a view chosen in BPAListViewsFragment arrives, and
 * getSelectedItem hands the current list to the shared base code.
 */
public class ListItems extends BPAFragmentActivity implements BPAListViewsFragment.OnHeadlineSelectedListener, IBPAFragmentActivityListener {
    private static final String TAG = ListItems.class.getSimpleName();
    public static ListItem accountSelected = null;
    private RelativeLayout hiding_view;
    private AutoCompleteTextView search;
    private ImageView back, addAccount, settings;
    private TextView title, selected_view, txv_empty, txt_count_updated;
    private PullToRefreshListView listitems;
    /**
     * items is the list the adapter is built over, so it is refilled in place and never
     * reassigned. allItems gathers every page loaded for the current view, searchItems holds the
     * last search result, and content_types holds the list's content types when it supports them.
     */
    private ArrayList<IBPAItem> items, allItems, searchItems, content_types;
    private ArrayList<BPAView> listViews;
    /**
     * A null current view makes LoadViewsAsync resolve the view again, from stored selection or
     * default. Any non-null value makes that task skip its work.
     */
    private BPAView current_view = null;
    private ListItemsAdapter adapter = null;
    private ListObject list;
    private Dialog contentTypeDialog;
    private boolean isDocList = false, isFav = false, isContentSupported = false, isSearchMode = false, isShowMore = false;
    /**
     * Acts as a gate: once set, neither LoadViewsAsync nor LoadFieldsAsync starts another
     * LoadListItems. Every full reload sets it back to null before relaunching those tasks.
     */
    private LoadListItems load_data;
    /**
     * Non-null only while the views panel is open. The "+" button and onBackPressed both test it
     * to know which mode they are in.
     */
    private BPAListViewsFragment viewsFragment;
    private static final String VIEWS_FRAGMENT = "views_fragment";
    private View footer;
    private LinearLayout save_container;
    /**
     * Maps a content type ID to that content type's fields, keyed by field and kept in insertion
     * order. It feeds the adapter, deletion and the local table columns.
     */
    private HashMap<String, LinkedHashMap<String, Field>> contentHashFields = new HashMap<String, LinkedHashMap<String, Field>>();
    /**
     * The ready and error flags tell each load task whether its partner has finished. fromDBFirst
     * true lets LoadViewsAsync use the stored views. Pull-to-refresh sets it false to force a
     * fetch from the site, and LoadListItems sets it back to true.
     */
    private boolean isViewsReady = false, isFieldsReady = false, isViewsError = false, isFieldsError = false, fromDBFirst = true;
    /**
     * Set by a long click. The contextual actions (favourites, delete, update, calendar, contacts)
     * all act on this item.
     */
    private ListItem longClickedItem;
    private String keyword = "";
    /**
     * Page index for offline loads. Each offline LoadListItems reads this page and then increments
     * it. It goes back to 0 on refresh and on a view change.
     */
    private int pageNb = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accounts);
        // Registers this activity with the shared manager. onDestroy removes it again.
        mManager.addActivity(this);
        root = (RelativeLayout) findViewById(R.id.root);
        loader_container = (LinearLayout) findViewById(R.id.loader_container);
        loadingTxt = (TextView) findViewById(R.id.loadingTxt);
        txv_empty = (TextView) findViewById(R.id.txv_empty);
        back = (ImageView) findViewById(R.id.back);
        addAccount = (ImageView) findViewById(R.id.addAccount);
        settings = (ImageView) findViewById(R.id.params);
        txt_count_updated = (TextView) findViewById(R.id.txt_count);
        lamp = (ImageView) findViewById(R.id.lamps);
        star = (CheckBox) findViewById(R.id.checkbox_star);
        hiding_view = (RelativeLayout) findViewById(R.id.hiding_view);
        // The empty listener makes the overlay clickable, so while setEnabled(false) shows it,
        // touches stop there instead of reaching the controls underneath.
        hiding_view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        star.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The footer loads further pages of the unfiltered list, so it is hidden while
                // only favourites are shown and restored to the last show-more state otherwise.
                isFav = isChecked;
                if (isFav)
                    toggleFooterView(false);
                else
                    toggleFooterView(isShowMore);
                // Refilters the current source into items. The adapter is only told to redraw if
                // it already exists, since the star can be toggled before the first load.
                toggleData();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        });

        lamp.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onLampClicked();
            }
        });
        title = (TextView) findViewById(R.id.title);
        selected_view = (TextView) findViewById(R.id.selected_view);
        listitems = (PullToRefreshListView) findViewById(R.id.listAccounts);
        selected_view.setSelected(true);
        search = (AutoCompleteTextView) findViewById(R.id.search);
        search.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap enters search mode and turns "+" into a cancel button. While
                // search mode lasts, that button's handler calls cancelSearchMode.
                if (!isSearchMode) {
                    isSearchMode = true;
                    addAccount.setImageResource(R.drawable.cancel_selector);
                }
            }
        });

        search.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search. Returning false still lets
                // the editor run its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The keyword is kept in a field because SearchLocalItems, and the repeat
                    // search after a reload, read it from there.
                    keyword = v.getText().toString();
                    new SearchLocalItems().execute();
                }
                return false;
            }
        });
        save_container = (LinearLayout) findViewById(R.id.save_container);
        save_container.setVisibility(View.VISIBLE);
        addAccount.setImageResource(R.drawable.plus_selector);
        items = new ArrayList<IBPAItem>();
        allItems = new ArrayList<IBPAItem>();
        title.setTypeface(BPAFonts.getFont_segoe());

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once and reused. toggleFooterView adds and removes this same view.
        footer = inflater.inflate(R.layout.list_footer, null);

        // Set a listener to be invoked when the list should be refreshed.
        listitems.getRefreshableView().setSelector(R.drawable.listitem_selector);
        listitems.setOnRefreshListener(new OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.e(TAG, ">>> onRefresh onRefresh onRefresh onRefresh !!!");

                // Clearing the view and the fields forces both tasks to fetch everything again.
                // With fromDBFirst false, LoadViewsAsync queries the site when online even if
                // views are stored.
                current_view = null;
                contentHashFields.clear();
                allItems.clear();
                // Clears this list's stored paging position, so the next online load starts from
                // the first page and LoadListItems' show-more test starts from empty.
                listPM.setListCurrentPagination(list.getID(), "");
                // Re-arms the gate so that whichever of the two tasks finishes second starts a new
                // item load.
                load_data = null;
                fromDBFirst = false;
                pageNb = 0;
                // executeOnExecutor with the thread pool lets the two tasks run at the same time.
                // A plain execute() would queue them one after the other.
                new LoadViewsAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                new LoadFieldsAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        registerForContextMenu(listitems.getRefreshableView());
        footer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each footer tap loads the next page. LoadListItems appends it to allItems rather
                // than replacing what is there.
                load_data = new LoadListItems();
                load_data.execute();
            }
        });

        // Launch the DB operations and WS calls
        if (getIntent().getExtras() != null) {
            // The list arrives as a serializable extra. The rest of the activity reads it through
            // the list field and the manager's selected list.
            list = (ListObject) getIntent().getExtras().getSerializable("list");
            mManager.setSelectedListObject(list);
            title.setText(list.getTitle());
            loadingTxt.setText(R.string.loading_items_views);
            isDocList = mManager.isDocList(list);
            listPM.setListCurrentPagination(list.getID(), "");
            // Shows the number of updated items as a badge only when it is positive.
            if (list.getNumUpdated() > 0) {
                txt_count_updated.setVisibility(View.VISIBLE);
                txt_count_updated.setText("" + list.getNumUpdated());
            }
            new LoadViewsAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new LoadFieldsAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Settings button handler
        settings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i;
                // Lists with content types open a settings screen per content type. Other lists
                // open the plain item settings.
                if (isContentSupported)
                    i = new Intent(ListItems.this, ListContentTypesSettings.class);
                else
                    i = new Intent(ListItems.this, ListItemsSettings.class);

                i.putExtra("list_id", list.getID());
                startActivity(i);
                overridePendingTransition(R.anim.down_in, R.anim.down_out);
            }
        });

        // Selected views dropdown handler
        selected_view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.down_in, R.anim.down_out, R.anim.up_in, R.anim.up_out);
                // The panel is looked up by tag first. A detached panel from an earlier selection
                // is re-attached, and only a missing one is created and pushed on the back stack.
                viewsFragment = (BPAListViewsFragment) getSupportFragmentManager().findFragmentByTag(VIEWS_FRAGMENT);
                if (viewsFragment == null) {
                    Log.i("", ">>> new instance of views fragment................");
                    viewsFragment = new BPAListViewsFragment();
                    transaction.replace(R.id.fragment_view, viewsFragment, VIEWS_FRAGMENT);
                    transaction.addToBackStack(VIEWS_FRAGMENT);
                } else {
                    Log.i("", ">>> show the same instance");
                    transaction.attach(viewsFragment);
                }

                transaction.commit();
                // Hides "+" while the panel is open. onViewSelected and onBackPressed make it
                // visible again.
                addAccount.setVisibility(View.INVISIBLE);

            }
        });

        // Back button handler
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // "+" Button handler
        addAccount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button has three modes. In search mode it cancels the search. With the views
                // panel closed it creates an item. With the panel open it does nothing.
                if (isSearchMode)
                    cancelSearchMode();
                else if (viewsFragment == null)
                    if (!isContentSupported) {
                        Intent intent = new Intent(ListItems.this, AddUpdateItem.class);
                        intent.putExtra("listname", list.getID());
                        intent.putExtra("isDocList", mManager.isDocList(list));
                        intent.putExtra("mode", "New");
                        startActivity(intent);
                        overridePendingTransition(R.anim.down_in, R.anim.down_out);
                    } else if (content_types.size() > 0) {
                        contentTypeDialog = new Dialog(ListItems.this);
                        contentTypeDialog.setContentView(R.layout.simple_list);
                        ListView lv = (ListView) contentTypeDialog.findViewById(R.id.lv);
                        lv.setAdapter(new BPASimpleListAdapter(ListItems.this, R.layout.settings_item, content_types));
                        contentTypeDialog.setCancelable(true);
                        contentTypeDialog.setTitle(getResources().getString(R.string.select_content));
                        lv.setOnItemClickListener(new OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                // The dialog is dismissed before the editor starts. The chosen
                                // content type's name and ID go with the "New" request.
                                hidePopupIfNeeded();
                                ListContentType selected_ct = (ListContentType) content_types.get(position);
                                Intent intent = new Intent(ListItems.this, AddUpdateItem.class);
                                intent.putExtra("listname", list.getID());
                                intent.putExtra("isDocList", mManager.isDocList(list));
                                intent.putExtra("content_name", selected_ct.getName());
                                intent.putExtra("content_id", selected_ct.getID());
                                intent.putExtra("mode", "New");
                                startActivity(intent);
                                overridePendingTransition(R.anim.down_in, R.anim.down_out);
                            }
                        });
                        contentTypeDialog.show();
                    }
            }
        });


        // A long click on an item opens its contextual menu.
        listitems.getRefreshableView().setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracting one gives a negative value only for the header row at position 0,
                // which is skipped. Returning true consumes the long click so the normal item
                // click does not also fire.
                position = position - 1;// For headers and footers
                if (position >= 0) {
                    longClickedItem = (ListItem) items.get(position);
                    // Favourite keys are the list ID followed by the item's ows_ID attribute, so
                    // list "L1" with ows_ID "7" gives "L17". The favourites methods and
                    // getFavouriteItems build the same key.
                    String itemId = list.getID() + longClickedItem.getAttributes().get("ows_ID");
                    boolean isFav = listItemPM.isFavorites(itemId);
                    // The menu is told the item's favourite state so it can offer adding or
                    // removing.
                    showContextualMenu(BPAItemEnum.item.toString(), isFav);
                }
                return true;
            }
        });

        listitems.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(ListItems.this, ListItemDetails.class);
                position = position - 1; // Because of the header
                if (position >= 0) {
                    // The item and its list go to the details screen as extras. The header row,
                    // mapped to -1, opens nothing.
                    intent.putExtra("listitem", (BPAItemBase) items.get(position));
                    intent.putExtra("listobject", list);
                    startActivity(intent);
                    overridePendingTransition(R.anim.left_in, R.anim.left_out);
                }
            }
        });
    }

    /**
     * Leaves search mode by switching toggleData back to allItems, restoring the "+" icon and the
     * footer. It uses the adapter, so it assumes one has been created.
     */
    private void cancelSearchMode() {
        isSearchMode = false;
        addAccount.setImageResource(R.drawable.plus_selector);
        ViewHelper.hideKeyBoardFromWindow(this, search);
        toggleData();
        toggleViews();
        adapter.notifyDataSetChanged();
        toggleFooterView(isShowMore);
    }

    public ListObject getCurrentList() {
        return list;
    }


    @Override
    public void onViewSelected(final BPAView bpaView) {
        // The old view's rows are cleared and redrawn at once, before the new view's first page
        // arrives.
        items.clear();
        adapter.notifyDataSetChanged();
        // Paging position, loaded items and page index all restart because the new view's items
        // start from their first page.
        listPM.setListCurrentPagination(list.getID(), "");
        current_view = bpaView;
        selected_view.setText(bpaView.getDisplayName());
        bpaView.setSelected(true);
        allItems.clear();
        pageNb = 0;
        // Stores the choice so LoadViewsAsync picks this view again on a later reload.
        viewsPM.setSelectedViewByList(this.list.getID(), bpaView.getName());

        if (viewsFragment != null) {
            // close the views fragment once a view has been selected
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.up_in, R.anim.up_out, R.anim.down_in, R.anim.down_out);
            // The panel is detached rather than removed so it can be re-attached by tag. A null
            // viewsFragment means the panel is closed.
            transaction.detach(viewsFragment);
            transaction.commit();
            viewsFragment = null;
            addAccount.setVisibility(View.VISIBLE);
        }
        // Starts the load directly rather than through load_data. The views and fields are already
        // in place, so the two-task gate is not involved.
        new LoadListItems().execute();
    }


    public void addCalendarView() {
        Intent intent = new Intent(this, AddToCalendar.class);
        // The long-clicked item is handed over as an extra.
        intent.putExtra("item", longClickedItem);
        startActivity(intent);
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    public void addContactView() {
        Intent intent = new Intent(this, AddToContacts.class);
        intent.putExtra("item", longClickedItem);
        startActivity(intent);
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean isRefreshing = false;
        Log.i("", "onResume*************" + mManager.isToRefresh() + " ... " + mManager.isItemToUpdate() + " ... adapter " + adapter);
        // The manager flags are set elsewhere. A full reload happens when there is no adapter yet,
        // when a reload was asked for, or when an item was updated. Otherwise only a redraw
        // happens.
        if (mManager.isToRefresh() || mManager.isItemToUpdate()) {
            if (adapter == null || mManager.isToReload() || mManager.isItemToUpdate()) {
                listPM.setListCurrentPagination(list.getID(), "");
                current_view = null;
                // Offline, allItems is kept, so rows already loaded stay in place while the tasks
                // run again.
                if (prefsManager.isOnline())
                    allItems.clear();
                // Dropping the adapter makes LoadListItems build a new one over items.
                adapter = null;
                toggleData();

                load_data = null;
                new LoadViewsAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                new LoadFieldsAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Marks that a reload is under way so the favourites block below does not rebuild
                // the rows again.
                isRefreshing = true;
                mManager.setToReload(false);
                mManager.setItemToUpdate(false);
            } else
                adapter.notifyDataSetChanged();
            mManager.setToRefresh(false);
        }

        // Favourites changed on another screen only affect this list while the favourites filter
        // is on.
        if (mManager.isListItemsToRefresh() && isFav && !isRefreshing) {
            toggleData();
            adapter.notifyDataSetChanged();
            mManager.setListItemsToRefresh(false);
        }

    }

    @Override
    public void onBackPressed() {
        ViewHelper.hideKeyBoardFromWindow(this, search);
        BPAManager.setViewGroupEnabled(root, true);
        mManager.setToRefresh(false);
        // Back closes, in order, the menu fragment, then the views panel, and only then leaves the
        // activity.
        if (menuFragment != null) {
            super.onBackPressed();
            menuFragment = null;
        } else if (viewsFragment != null) {
            super.onBackPressed();
            viewsFragment = null;
            addAccount.setVisibility(View.VISIBLE);
        } else {
            // Before leaving, the pending web request is shut down and an unfinished item load is
            // cancelled. The load's onPostExecute then skips its work.
            SoapHelper.shutDownRequest();
            if (load_data != null && load_data.getStatus() != Status.FINISHED)
                load_data.cancel(true);
            emptyBackStack();
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        }
    }

    @Override
    public IBPAItem getSelectedItem() {
        // The list, not an item, is what this screen reports as selected.
        return list;
    }

    // adding an item of a list to favorites
    @Override
    public void AddItemToFavorites() {
        // The base class runs first, then the favourite flag is stored under the list ID plus
        // ows_ID key.
        super.AddItemToFavorites();
        String itemId = list.getID() + longClickedItem.getAttributes().get("ows_ID");
        listItemPM.updateFavorites(itemId, true);
    }

    // removing an item of a list from favorites
    @Override
    public void RemoveItemFromFavorites() {
        super.RemoveItemFromFavorites();
        String itemId = list.getID() + longClickedItem.getAttributes().get("ows_ID");
        // Only a successful update with the favourites filter on needs a refilter, so the removed
        // item's row disappears.
        if (listItemPM.updateFavorites(itemId, false))
            if (isFav) {
                toggleData();
                adapter.notifyDataSetChanged();
            }
    }

    /**
     * Writes default preferences only where none are stored yet. Icon defaults are the call and
     * email shortcuts. Field defaults come from getToDisplayFields, per content type for lists
     * with content types and once for plain lists.
     */
    private void initializePrefsIfNeeded() {
        if (isContentSupported) {
            if (content_types != null && content_types.size() > 0)
                for (IBPAItem content_type : content_types) {
                    // Icons preferences
                    if (prefsManager.getContentShortcutIconPref(list.getID(), content_type.getID()) == null) {
                        LinkedList<String> icons = new LinkedList<String>();
                        icons.offer(getString(R.string.start_call));
                        icons.offer(getString(R.string.compose_email));
                        prefsManager.setContentShortcutIconPref(list.getID(), content_type.getID(), icons);
                    }
                    // Fields preferences
                    if (prefsManager.getDisplayedContentFieldsPref(list.getID(), content_type.getID()) == null) {
                        initializeContentPrefs((ListContentType) content_type);
                    }
                }
        } else {
            // Icons preferences
            if (prefsManager.getShortcutIconPref(list.getID()) == null) {
                LinkedList<String> icons = new LinkedList<String>();
                icons.offer(getString(R.string.start_call));
                icons.offer(getString(R.string.compose_email));
                prefsManager.setShortcutIconPref(list.getID(), icons);
            }
            // Fields preferences
            if (prefsManager.getDisplayedFieldsPref(list.getID()) == null) {
                // For a plain list the default fields are only written once at least one item has
                // been loaded.
                if (allItems.size() > 0) {
                    LinkedList<String> fields = getToDisplayFields(null);
                    prefsManager.setDisplayedFieldsPref(list.getID(), fields);
                }
            }
        }
    }

    /**
     * Writes a content type's default fields only when a loaded item carries that content type's
     * name in ows_ContentType. The loop stops at the first such item, so the preference is written
     * at most once per call.
     */
    private void initializeContentPrefs(ListContentType content_type) {
        String content_name = content_type.getName();
        for (IBPAItem item : allItems) {
            ListItem request_item = (ListItem) item;
            if (request_item.getAttributes().get("ows_ContentType").equals(content_name)) {
                LinkedList<String> fields = getToDisplayFields(content_type.getID());
                prefsManager.setDisplayedContentFieldsPref(list.getID(), content_type.getID(), fields);
                break;
            }
        }
    }

    /**
     * Working field list that getFieldByDisplayName and getRequiredField scan. getToDisplayFields
     * replaces it on each call.
     */
    ArrayList<Field> mFields;

    /**
     * Display names are compared with spaces removed and upper-cased, so "E-mail Address" matches
     * "E-MAILADDRESS". The argument must already be in that form. A match stores the internal name
     * in slot resultPosition and returns it. No match, or a null argument, returns null.
     */
    public String getFieldByDisplayName(String displayName, int resultPosition) {
        for (Field f : mFields) {
            String fDisp = f.getDisplayName().replaceAll(" ", "").trim().toUpperCase();
            if (fDisp.equals(displayName)) {
                setResultByPosition(resultPosition, f.getName());
                return f.getName();
            }
        }

        return null;
    }

    /**
     * Result slots 1 to 3, filled by setResultByPosition for the three groups built in
     * getToDisplayFields.
     */
    String fieldName1;
    String fieldName2;
    String fieldName3;

    public void setResultByPosition(int position, String result) {
        // Positions other than 1, 2 and 3 store nothing.
        switch (position) {
            case 1: {
                fieldName1 = result;
                break;
            }

            case 2: {
                fieldName2 = result;
                break;
            }
            case 3: {
                fieldName3 = result;
                break;
            }
        }

    }

    /**
     * Returns the first field whose required flag is the string "TRUE", normalized the same way as
     * getFieldByDisplayName expects, or null if no field is required.
     */
    public String getRequiredField() {
        for (Field f : mFields) {
            if (f.getRequired() != null && f.getRequired().equals("TRUE")) {
                return f.getDisplayName().replaceAll(" ", "").trim().toUpperCase();
            }
        }

        return null;
    }

    /**
     * Picks up to three fields to display: a name-like field, then a phone-like one, then an
     * email, status, document type or city field. Each group tries its candidates in order and
     * stops at the first match. A group with no match adds nothing, so the result holds 0 to 3
     * internal names.
     */
    private LinkedList<String> getToDisplayFields(String contentTypeID) {

        LinkedList<String> toDisplay = new LinkedList<String>();

        // Fields of the given content type, or the list's fields when contentTypeID is null.
        mFields = new ArrayList<>(getContentTypeFields(contentTypeID));

        if (getFieldByDisplayName("FULLNAME", 1) != null)
            toDisplay.offer(fieldName1);
        else if (getFieldByDisplayName("NOMCOMPLET", 1) != null)
            toDisplay.offer(fieldName1);
        else if (getFieldByDisplayName("NAME", 1) != null)
            toDisplay.offer(fieldName1);
        else if (getFieldByDisplayName("NOM", 1) != null)
            toDisplay.offer(fieldName1);
        else if (getFieldByDisplayName("TITLE", 1) != null)
            toDisplay.offer(fieldName1);
        else if (getFieldByDisplayName(getRequiredField(), 1) != null)
            toDisplay.offer(fieldName1);

        if (getFieldByDisplayName("PHONE", 2) != null)
            toDisplay.offer(fieldName2);
        else if (getFieldByDisplayName("BUSINESSPHONE", 2) != null)
            toDisplay.offer(fieldName2);
        else if (getFieldByDisplayName("ACCOUNT", 2) != null)
            toDisplay.offer(fieldName2);

        if (getFieldByDisplayName("E-MAILADDRESS", 3) != null)
            toDisplay.offer(fieldName3);
        else if (getFieldByDisplayName("STATUS", 3) != null)
            toDisplay.offer(fieldName3);
        else if (getFieldByDisplayName("DOCUMENTTYPE", 3) != null)
            toDisplay.offer(fieldName3);
        else if (getFieldByDisplayName("CITY", 3) != null)
            toDisplay.offer(fieldName3);

        return toDisplay;
    }

    private ArrayList<Field> getContentTypeFields(String contentID) {

        ArrayList<Field> fields = null;

        // A null or empty ID skips the lookup. An unknown ID makes the map return null, the copy
        // throws, and the error is logged.
        if (contentID != null && !contentID.equals("")) {
            try {
                fields = new ArrayList<Field>(contentHashFields.get(contentID).values());
            } catch (
                    Exception e
                    )

            {
                Log.e(TAG, ">>> Error getting fields of the content : " + contentID);
            }

        }

        // In every case without content type fields, the list's own fields from the manager are
        // used.
        if (fields == null)

        {
            fields = new ArrayList<Field>(mManager.getSelected_list_fields().values());
        }

        return fields;
    }


    public void deletItemFromList() {
        LinkedHashMap<String, Field> hashField = new LinkedHashMap<String, Field>();
        // Deletion needs the item's field definitions. For content types, the item's
        // ows_ContentType name is turned into an ID through contentPM, and that content type's
        // fields are used.
        if (isContentSupported) {
            String contentName = longClickedItem.getAttributes().get("ows_ContentType");
            String contentId = contentPM.getContentTypeByName(list.getID(), contentName);
            hashField.putAll(contentHashFields.get(contentId));
        } else
            hashField.putAll(mManager.getSelected_list_fields());

        // DeleteListItem shows its confirmation dialog. onItemDeleted below updates the lists once
        // a deletion is reported back.
        DeleteListItem deleteListItem = new DeleteListItem(this, longClickedItem, list.getID(), loader_container, loadingTxt, this, hashField);
        deleteListItem.showRequestDeleteDialog();
    }

    public void updateItem() {
        // Opens the editor in "Update" mode on the long-clicked item.
        Intent intent = new Intent(this, AddUpdateItem.class);
        intent.putExtra("listitem", longClickedItem);
        intent.putExtra("mode", "Update");
        intent.putExtra("listname", list.getID());
        startActivity(intent);
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v(TAG, "onStop..............");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy..............");
        // Clears this list's stored paging position so a later visit starts from the first page,
        // then dismisses any open dialog and unregisters from the manager.
        listPM.setListCurrentPagination(list.getID(), "");
        hidePopupIfNeeded();
        mManager.removeActivity(this);
    }

    /**
     * Keeps the order of the input and tests each item against the favourites store with the list
     * ID plus ows_ID key.
     */
    private ArrayList<IBPAItem> getFavouriteItems(ArrayList<IBPAItem> lists) {
        ArrayList<IBPAItem> favs = new ArrayList<IBPAItem>();
        for (IBPAItem item : lists) {
            ListItem listItem = (ListItem) item;
            String itemId = list.getID() + listItem.getAttributes().get("ows_ID");
            if (listItemPM.isFavorites(itemId))
                favs.add(item);
        }
        return favs;
    }

    /**
     * Refills items in place, because the adapter was built over this same list object. The source
     * is searchItems in search mode and allItems otherwise, filtered to favourites when the star
     * is checked, and the empty label is updated at the end.
     */
    private void toggleData() {
        items.clear();
        ArrayList<IBPAItem> currentList = new ArrayList<IBPAItem>();
        if (isSearchMode)
            currentList.addAll(searchItems);
        else
            currentList.addAll(allItems);
        if (isFav)
            items.addAll(getFavouriteItems(currentList));
        else
            items.addAll(currentList);

        toggleViews();
    }

    /**
     * Shows or hides the "show more" footer of the list.
     *
     * @param isShowMore true to show the footer
     */
    private void toggleFooterView(boolean isShowMore) {
        if (isShowMore) {
            // Any footer is removed before adding, so a repeated call does not add the footer a
            // second time.
            if (listitems.getRefreshableView().getFooterViewsCount() > 0)
                listitems.getRefreshableView().removeFooterView(footer);
            listitems.getRefreshableView().addFooterView(footer, null, true);
        } else
            listitems.getRefreshableView().removeFooterView(footer);
    }

    /**
     * Dismisses the content type dialog if one is open and forgets it, so a second call does
     * nothing.
     */
    private void hidePopupIfNeeded() {
        if (contentTypeDialog != null) {
            contentTypeDialog.dismiss();
            contentTypeDialog = null;
        }
    }

    private void setEnabled(boolean enabled) {
        // Disabling shows the touch-blocking overlay and turns off every control. Each load task
        // disables on start and re-enables when it ends.
        hiding_view.setVisibility(!enabled ? View.VISIBLE : View.GONE);
        listitems.getRefreshableView().setEnabled(enabled);
        settings.setEnabled(enabled);
        selected_view.setEnabled(enabled);
        addAccount.setEnabled(enabled);
        star.setEnabled(enabled);
        lamp.setEnabled(enabled);
        search.setEnabled(enabled);
    }

    private void toggleViews() {
        if (items.isEmpty())
            txv_empty.setVisibility(View.VISIBLE);
        else
            txv_empty.setVisibility(View.GONE);
    }

    /**
     * Builds the local item table's columns as the union of the list's fields and, for content
     * type lists, every content type's fields. The union is keyed by internal name, first
     * occurrence wins, and order is kept. List fields Title, Phone plus content fields Title, City
     * give Title, Phone, City.
     */
    private ArrayList<Field> getDistinctFieldToCreateTable() {
        LinkedHashMap<String, Field> distinctFields = new LinkedHashMap<String, Field>();
        for (Field field : mManager.getSelected_list_fields().values()) {
            if (!distinctFields.containsKey(field.getName()))
                distinctFields.put(field.getName(), field);
        }

        if (isContentSupported) {
            for (LinkedHashMap<String, Field> fields : contentHashFields.values()) {
                for (Field field : fields.values()) {
                    if (!distinctFields.containsKey(field.getName()))
                        distinctFields.put(field.getName(), field);
                }
            }
        }
        return new ArrayList<Field>(distinctFields.values());
    }

    @Override
    public void onItemDeleted() {
        // The deleted item leaves allItems and, in search mode, searchItems, before the visible
        // rows are rebuilt.
        allItems.remove(longClickedItem);
        if (isSearchMode)
            searchItems.remove(longClickedItem);
        toggleData();
        adapter.notifyDataSetChanged();
        toggleFooterView(isShowMore);
    }

    /**
     * Runs only when no call field preference is stored for prefId, which is the list ID or the
     * list ID followed by a content type ID. Each phone-like field overwrites the call field, so
     * the last match in map order wins. A field displayed as "Picture" becomes the picture field.
     */
    private void initShortcutFieldsDefaultIfNeeded(String prefId, HashMap<String, Field> fields) {
        String call = getString(R.string.start_call_field);
        String picture = getString(R.string.display_pictur_field);
        if (prefsManager.getShortcutFieldPref(prefId, getString(R.string.start_call_field)) == null) {
            for (Field f : fields.values()) {
                if (f.getName().equalsIgnoreCase("WorkPhone") || f.getDisplayName().toUpperCase().contains("PHONE"))
                    prefsManager.setShortcutFieldPref(prefId, call, f.getName());
                if (f.getDisplayName().equalsIgnoreCase("Picture"))
                    prefsManager.setShortcutFieldPref(prefId, picture, f.getName());
            }
        }
    }

    private class LoadListItems extends AsyncTask<String, Void, ArrayList<IBPAItem>> {
        /**
         * Set in the background for offline loads. onPostExecute shows the matching message once
         * the load ends.
         */
        boolean alertSyncView = false, alertListItems = false;

        @Override
        protected void onPreExecute() {
            // Blocks the UI and shows the loader until onPostExecute re-enables it.
            setEnabled(false);
            loadingTxt.setText(R.string.loading_items_views);
            loader_container.setVisibility(View.VISIBLE);
            txv_empty.setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.i(TAG, "******onCancelled********");
        }

        @Override
        protected ArrayList<IBPAItem> doInBackground(String... params) {
            ArrayList<IBPAItem> result = new ArrayList<IBPAItem>();

            try {
                // loading items online
                Log.e(TAG," =======SoapHelper.getRequestNumberOfListItems()======= "+SoapHelper.getRequestNumberOfListItems());
                // Online, one page of the current view's items comes from the web service with the
                // configured request size. Each item is stored in the local database under the
                // view's database ID for offline use.
                if (prefsManager.isOnline()) {
                    result.addAll(SoapHelper.GetListItems(ListItems.this, (Site) mManager.getSelectedItem(), list.getID(), current_view.getName(), SoapHelper.getRequestNumberOfListItems(), false));
                    Log.e(TAG," =======result.size======= "+result.size());
                    for (IBPAItem item : result) {
                        listItemPM.insertorUpdateItem(list.getID(), (ListItem) item, getContentTypeFields(null), current_view.getDbID());  //insert to database
                    }
                }

                // loading items offline
                else {
                    if (current_view != null)
                        result.addAll(listItemPM.getListItemsByView(current_view.getDbID(), pageNb++));
                    // An empty offline page after earlier pages asks the user to sync the view. No
                    // view, no page and no loaded items brings up a dialog that also offers going
                    // back.
                    if (result.isEmpty() && !allItems.isEmpty())
                        alertSyncView = true;
                    else if (current_view == null && result.isEmpty() && allItems.isEmpty())
                        alertListItems = true;
                }
                // With no items left in the local table, the list's search settings preference is
                // reset to null.
                if (listItemPM.isListItemsEmpty())  //in case there is no item in database
                    prefsManager.setSearchSettingsPref(list.getID(), null);
            } catch (Exception e) {
                Log.e(TAG, "Error loading items! " + e.getMessage());
                // Any failure returns null, which onPostExecute reports in a dialog.
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<IBPAItem> result) {
            // Nothing is touched after cancellation, which onBackPressed triggers when leaving
            // during a load.
            if (!isCancelled()) {
                fromDBFirst = true; // reset fromDBFirst
                loader_container.setVisibility(View.GONE);
                listitems.onRefreshComplete();

                if (result == null)
                    ViewHelper.displayMsgInDialog("No Data Found !", ListItems.this);
                else {

                    // Without a view nothing is appended, but the empty label and controls are
                    // still updated below.
                    if (current_view != null) {
                        // A full page suggests more may follow. With a page size of 30, 30 rows
                        // show the footer and 12 hide it. Online also needs a non-empty stored
                        // pagination position for this list.
                        if (!prefsManager.isOnline())
                            isShowMore = result.size() == prefsManager.getNbListItem(); // loading items offline
                            // loading items online or cache
                        else
                            isShowMore = !listPM.getListCurrentPagination(list.getID()).equals("") && result.size() == prefsManager.getNbListItem();
                        Log.e(TAG,"======== isShowMore ==== "+isShowMore);
                        toggleFooterView(isShowMore);
                        selected_view.setText(current_view.getDisplayName());
                        // The page is appended to what was loaded before, then items is rebuilt
                        // and default preferences are filled in.
                        allItems.addAll(result);
                        toggleData();
                        initializePrefsIfNeeded();
                        if (adapter == null) {
                            adapter = new ListItemsAdapter(ListItems.this, items, isDocList, isContentSupported);
                            // Content type lists give the adapter the per-content-type fields so
                            // it can pick each row's fields.
                            if (isContentSupported)
                                adapter.setContentHashMap(contentHashFields);
                            listitems.getRefreshableView().setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                            Log.v(TAG, "notify data set changed in listitems adapter......");
                        }

                        // when searching items
                        if (isSearchMode)
                            new SearchLocalItems().execute();
                    }
                }
                // error messages in case of offline mode
                if (alertSyncView)
                    ViewHelper.displayMsgInDialog(getString(R.string.sync_view_first), ListItems.this);
                else if (alertListItems)
                    ViewHelper.displayMsgInDialogWithBack(getString(R.string.activate_online), ListItems.this);
                toggleViews();
                setEnabled(true);
            }
        }
    }

    private class LoadFieldsAsync extends AsyncTask<String, Void, LinkedHashMap<String, Field>> {

        @Override
        protected void onPreExecute() {
            setEnabled(false);
            loadingTxt.setText(R.string.loading_items_views);
            loader_container.setVisibility(View.VISIBLE);
            txv_empty.setVisibility(View.GONE);
            // Reset here so a reload does not see the previous run's result. LoadViewsAsync resets
            // its own pair the same way.
            isFieldsReady = false;
            isFieldsError = false;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected LinkedHashMap<String, Field> doInBackground(String... params) {
            LinkedHashMap<String, Field> list_fields;
            try {
                if (prefsManager.isOnline()) {
                    Site site = (Site) mManager.getSelectedItem();
                    Log.e("ListItems"," site Url = "+site.getUrl()+" Site Title = "+site.getTitle()+" Name = "+list.getName()+" Title = "+list.getTitle()+" ID = "+list.getID());
                    // Online, the list's fields come from the service and are shared through the
                    // manager. isCancelled is checked after each network call so a cancelled task
                    // stops early.
                    list_fields = SoapHelper.GetList(ListItems.this, site, list.getID(), true);
                    mManager.setSelected_list_fields(list_fields);
                    if (isCancelled()) return list_fields;

                    // Whether the list has content types is read back from listPM and copied onto
                    // the list object.
                    isContentSupported = listPM.isListContentSupport(list.getID());
                    list.setContentSupported(isContentSupported);
                    if (isContentSupported) {
                        content_types = SoapHelper.GetListContentTypes(site, list.getID());
                        if (isCancelled()) return list_fields;

                        // For each content type, it is stored, its fields are fetched and tagged
                        // with its ID in the database, a copy goes into contentHashFields, and
                        // shortcut defaults are set under the list ID plus content type ID.
                        for (IBPAItem contenty_type : content_types) {
                            contentPM.insertOrUpdateContentType((ListContentType) contenty_type);

                            HashMap<String, Field> hashFields = SoapHelper.GetListContentType(ListItems.this, site, list.getID(), contenty_type.getID());
                            if (isCancelled()) return list_fields;

                            for (Field field : hashFields.values())
                                fieldsPM.setContentTypeID(field.getID(), list.getID(), contenty_type.getID());
                            contentHashFields.put(contenty_type.getID(), new LinkedHashMap<String, Field>(hashFields));

                            initShortcutFieldsDefaultIfNeeded(list.getID().concat(contenty_type.getID()), hashFields);
                        }
                    } else
                        initShortcutFieldsDefaultIfNeeded(list.getID(), list_fields);

                    // Search field preferences are saved from the list's fields in both the online
                    // and offline branches.
                    SearchSettingsList.saveFieldPref(ListItems.this, list_fields.values(), list.getID(), true);
                } else {
                    // Offline, fields, content types and per-content-type fields all come from the
                    // local database.
                    list_fields = fieldsPM.getAllListFields(list.getID());
                    mManager.setSelected_list_fields(list_fields);
                    isContentSupported = listPM.isListContentSupport(list.getID());
                    list.setContentSupported(isContentSupported);
                    if (isContentSupported) {
                        content_types = contentPM.getListContentTypes(list.getID());
                        for (IBPAItem contentType : content_types) {
                            LinkedHashMap<String, Field> hashFields = fieldsPM.getAllContentTypesFields2(list.getID(), contentType.getID());
                            contentHashFields.put(contentType.getID(), hashFields);
                        }
                    }
                    SearchSettingsList.saveFieldPref(ListItems.this, list_fields.values(), list.getID(), true);
                }

                // Creates the local item table named after the list and site with the union of all
                // known fields. It runs in both the online and offline branches.
                listItemPM.onCreateListItemsTable(list.getName(), ((Site) mManager.getSelectedItem()).getID(), getDistinctFieldToCreateTable());
            } catch (Exception e) {
                Log.e(TAG, "Error loading fields! " + e.getMessage());
                return null;
            }
            return list_fields;
        }

        @Override
        protected void onPostExecute(LinkedHashMap<String, Field> result) {
            if (!isCancelled()) {
                // An empty field map counts as an error just like a failure.
                if (result == null || result.isEmpty()) {
                    isFieldsError = true;
                } else
                    isFieldsReady = true;

                // items are loaded only once both views and fields are done
                if ((!isViewsReady && !isViewsError) || (!isFieldsReady && !isFieldsError) || load_data != null) {
                    if (isViewsError && isFieldsError) {
                        loader_container.setVisibility(View.GONE);
                        listitems.onRefreshComplete();
                        setEnabled(true);
                    }
                } else {
                    load_data = new LoadListItems();
                    load_data.execute();
                }
            }
        }
    }


    private class LoadViewsAsync extends AsyncTask<String, Void, ArrayList<BPAView>> {

        @Override
        protected void onPreExecute() {
            setEnabled(false);
            loadingTxt.setText(R.string.loading_items_views);
            loader_container.setVisibility(View.VISIBLE);
            txv_empty.setVisibility(View.GONE);
            isViewsReady = false;
            isViewsError = false;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected ArrayList<BPAView> doInBackground(String... params) {
            ArrayList<BPAView> result = new ArrayList<BPAView>();
            try {
                // Work is done only when no view is set. Otherwise the views loaded earlier are
                // returned unchanged.
                if (current_view == null) {
                    listViews = viewsPM.getAllListViews(list.getID());
                    // The site is queried online when no views are stored or a refresh forced it.
                    // Otherwise the stored views are used.
                    if (prefsManager.isOnline() && (listViews.isEmpty() || !fromDBFirst)) {
                        Site site = (Site) mManager.getSelectedItem();
                        Account account = sitePM.getAccountByUrl(site.getUrl());
                        listViews = SoapHelper.getListViews(site, account, list.getID(), "GetViewCollection");
                        if (isCancelled()) return result;

                        // Syncing the local views with the site's views
                        ArrayList<BPAView> localViews = viewsPM.getAllListViews(list.getID());
                        // Local views missing from the site's set are deleted, then all site views
                        // are inserted or updated, and the list is reread from the database.
                        for (BPAView view : localViews) {
                            if (!mManager.isViewExist(listViews, view.getName()))
                                viewsPM.deleteView(view.getName());
                        }
                        for (BPAView view : listViews)
                            viewsPM.insertOrUpdateView(view, list.getID());

                        listViews.clear();
                        listViews.addAll(viewsPM.getAllListViews(list.getID()));
                        // The remembered view is restored. Without one, the default view becomes
                        // current and is remembered.
                        BPAView selected_view = viewsPM.getSelectedViewByList(list.getID());

                        if (selected_view != null)
                            current_view = selected_view;
                        else {
                            current_view = viewsPM.getListDefaultView(list.getID());
                            viewsPM.setSelectedViewByList(list.getID(), current_view.getName());
                            current_view.setSelected(true);
                        }
                        Log.i(TAG, "current_view************: " + current_view.getDisplayName());
                    } else {
                        // Same selection from stored data, except that a missing default view
                        // leaves current_view null.
                        BPAView selected_view = viewsPM.getSelectedViewByList(list.getID());
                        if (selected_view != null)
                            current_view = selected_view;
                        else {
                            current_view = viewsPM.getListDefaultView(list.getID());
                            if (current_view != null) {
                                viewsPM.setSelectedViewByList(list.getID(), current_view.getName());
                                current_view.setSelected(true);
                            }
                        }
                    }
                } else
                    Log.i(TAG, "******current_view is not null: ListItems Activity in life********");
            } catch (Exception e) {
                Log.e(TAG, "Error loading views! " + e.getMessage());
                return null;
            }
            // Returns the listViews field, so after an early cancel-free pass with a view already
            // set, the earlier views are what is reported.
            return listViews;
        }

        @Override
        protected void onPostExecute(ArrayList<BPAView> result) {
            if (!isCancelled()) {
                // No views, or a failure, counts as an error. The gate below then matches
                // LoadFieldsAsync.
                if (result == null || result.isEmpty()) {
                    isViewsError = true;
                } else
                    isViewsReady = true;

                // items are loaded only once both views and fields are done
                if ((!isViewsReady && !isViewsError) || (!isFieldsReady && !isFieldsError) || load_data != null) {
                    if (isViewsError && isFieldsError) {
                        loader_container.setVisibility(View.GONE);
                        listitems.onRefreshComplete();
                        setEnabled(true);
                    }
                } else {
                    load_data = new LoadListItems();
                    load_data.execute();
                }
            }
        }
    }

    private class SearchLocalItems extends AsyncTask<String, Void, LinkedList<IBPAItem>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Previous results and the visible rows are cleared before searching, and the footer
            // is hidden because search results are not paged.
            if (searchItems == null)
                searchItems = new ArrayList<IBPAItem>();
            else
                searchItems.clear();
            items.clear();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            setEnabled(false);
            loadingTxt.setText(R.string.search_items);
            loader_container.setVisibility(View.VISIBLE);
            toggleFooterView(false);
        }

        @Override
        protected LinkedList<IBPAItem> doInBackground(String... params) {
            // get the keys from prefs in a list
            ArrayList<String> prefs = new ArrayList<String>();
            // The fields to search in come from the list's search settings preference, or none
            // when it is unset.
            if (prefsManager.getSearchSettingsPref(list.getID()) != null)
                prefs.addAll(prefsManager.getSearchSettingsPref(list.getID()));
            // This local variable shadows the activity's list field, which is why the list ID is
            // read through ListItems.this.
            LinkedList<IBPAItem> list;
            if (prefsManager.isOnline()) {
                Site site = (Site) mManager.getSelectedItem();
                SoapHelper.ignoreBack = true;
                // No view is loaded when the views failed to load; an empty name reads the default view.
                list = SoapHelper.GetListItemsForSearch(ListItems.this, site, ListItems.this.list.getID(), current_view == null ? "" : current_view.getName(), keyword, prefs, null);
            } else
                list = listItemPM.searchListItems(prefs, keyword, current_view.getDbID());
            return list;
        }

        @Override
        protected void onPostExecute(LinkedList<IBPAItem> result) {
            super.onPostExecute(result);
            loader_container.setVisibility(View.GONE);
            if (result != null) {
                // Results go into searchItems, and toggleData shows them, filtered to favourites
                // when the star is checked.
                searchItems.addAll(result);

                toggleData();
                // Set the adapter to the listview
                if (adapter == null) {
                    adapter = new ListItemsAdapter(ListItems.this, items, isDocList, isContentSupported);
                    listitems.getRefreshableView().setAdapter(adapter);
                } else
                    adapter.notifyDataSetChanged();
                toggleViews();
            } else {
                // On a null result, toggleData shows the now-empty searchItems.
                toggleData();
                adapter.notifyDataSetChanged();
            }
            setEnabled(true);
        }
    }
}

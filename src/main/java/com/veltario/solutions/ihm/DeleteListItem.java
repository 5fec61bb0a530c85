/*
 * Asks the user to confirm deleting one list item, then deletes it on the server through a SOAP
 * update and, if that succeeds, from the local store. The constructor only stores its arguments,
 * and nothing happens until showRequestDeleteDialog is called. Only the Yes button starts the
 * background task. The task shows the loader first and builds the batch of fields to send off the
 * UI thread. When it finishes it hides the loader and then notifies the listener, exits all
 * activities so they refresh, or shows the server's message.
 */
package com.veltario.solutions.ihm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltario.solutions.com.SoapHelper;
import com.veltario.solutions.dao.ListItemsProviderManager;
import com.veltario.solutions.dao.ListsProviderManager;
import com.veltario.solutions.entities.Field;
import com.veltario.solutions.entities.ItemToAdd;
import com.veltario.solutions.entities.ListItem;
import com.veltario.solutions.entities.ListObject;
import com.veltario.solutions.entities.Site;
import com.veltario.solutions.utils.BPAManager;
import com.veltario.solutions.utils.IBPAFragmentActivityListener;
import com.veltario.solutions.utils.ListItemUtils;
import com.veltario.solutions.utils.ViewHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Classe:      DeleteListItem
 * Package:     com.veltario.solutions.ihm
 * Description: supprimer un item d'une liste
 */
public class DeleteListItem {

    /*	Context	*/
    private Context context;

    /*	String	*/
    private String list_id;

    /*	Object	*/
    private ListItem item;
    /**
     * Shared singleton taken in the constructor; it supplies the selected site, the document-list
     * test and the refresh and reload flags.
     */
    private BPAManager bpaManager;

    /*	LinearLayout	*/
    private LinearLayout loader_container;

    /* TextView */
    private TextView loadingTxt;

    /* IBPAFragmentActivityListener */
    private IBPAFragmentActivityListener listener;

    /**
     * Field definitions keyed by internal name; only the "ID" and "FileLeafRef" entries are read,
     * and a missing key leaves the matching field null.
     */
    private LinkedHashMap<String, Field> hashField;

    public DeleteListItem(Context context, ListItem li, String list_id, LinearLayout loader_container, TextView loadingTxt, IBPAFragmentActivityListener listener, LinkedHashMap<String, Field> hashField) {
        this.context = context;
        this.item = li;
        this.list_id = list_id;
        this.bpaManager = BPAManager.getInstance();
        this.loader_container = loader_container;
        this.loadingTxt = loadingTxt;
        this.listener = listener;
        this.hashField = hashField;
    }

    public void showRequestDeleteDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(R.string.request_delete_item)
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Each confirmation creates a new task instance, since an AsyncTask
                        // instance can be executed only once.
                        new DeletItem().execute();
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                });
        // The dialog cannot be cancelled, so it closes only through one of its two buttons, and No
        // leaves everything unchanged.
        alertDialogBuilder.show();
    }

    /**
     * @see android.os.AsyncTask
     * <p/>
     * delete the item on the server and locally within a thread
     */
    private class DeletItem extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingTxt.setText(context.getResources().getString(R.string.deleting));
            loader_container.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String response = null;

            ListObject li = ListsProviderManager.getInstance(context).getListById(list_id);
            if (list_id != null) {
                ArrayList<ItemToAdd> itemsto = new ArrayList<ItemToAdd>();

                ItemToAdd itemto = new ItemToAdd();
                // The raw ows_ID attribute is used both as the displayed and the sent value, and
                // identifies the row the Delete command targets.
                itemto.value = item.getAttributes().get("ows_ID");
                itemto.valueToSend = item.getAttributes().get("ows_ID");
                itemto.field = hashField.get("ID");
                itemsto.add(itemto);

                //Document file
                if (bpaManager.isDocList(li)) {
                    ItemToAdd itemFileRef = new ItemToAdd();
                    String attribute_value = ListItemUtils.formatValue(item.getAttributes().get("ows_FileLeafRef"));
                    String siteUrl = ((Site) bpaManager.getSelectedItem()).getUrl();
                    // For site URL S, list title Docs and leaf name a.pdf this gives S/Docs/a.pdf,
                    // so a document library row also carries its file reference besides the ID.
                    String fileUrl = siteUrl + "/" + li.getTitle() + "/" + attribute_value;
                    itemFileRef.value = fileUrl;
                    itemFileRef.valueToSend = fileUrl;
                    itemFileRef.field = hashField.get("FileLeafRef");
                    itemsto.add(itemFileRef);
                }

                // A null response is taken as success, and any non-null string is the error text
                // shown in onPostExecute. The local row is removed only after the server accepted
                // the delete, so a failure leaves both copies in place.
                response = SoapHelper.UpdateListItems(((Site) BPAManager.getInstance().getSelectedItem()), list_id, "", itemsto, "Delete");
                if (response == null) {
                    ListItemsProviderManager.getInstance(context).deleteItem(list_id, item.getID());
                }
            }
            // Stays null when list_id is null, and onPostExecute handles that the same way as a
            // successful delete.
            return response;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            loader_container.setVisibility(View.GONE);
            if (result == null) {
                // Without a listener, success sets the refresh and reload flags and closes every
                // activity through the manager.
                if (listener == null) {
                    bpaManager.setToRefresh(true);
                    bpaManager.setToReload(true);
                    bpaManager.ExitAllActivities();
                } else {
                    listener.onItemDeleted();
                }
            } else {
                // On this branch result holds the server's error text, which is shown as is.
                ViewHelper.displayMsgInDialog(result, context);
            }
        }
    }

}

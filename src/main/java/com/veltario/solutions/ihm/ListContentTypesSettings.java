/*
 * Shows the content types of one list, named by the "list_id" extra, and opens ListItemsSettings
 * for the type that is tapped. onCreate sets up the header and back button, then runs
 * loadListContentTypes, which fetches the types through contentPM off the UI thread into
 * content_types. onPostExecute turns their titles into an ArrayAdapter. The click handler reads
 * content_types by row position, so the adapter rows must keep the same order as that list.
 */
package com.veltario.solutions.ihm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veltario.solutions.entities.IBPAItem;

import java.util.ArrayList;

public class ListContentTypesSettings extends BPAFragmentActivity {

    /**
     * Read from the "list_id" extra; it stays null when the intent has no extras, and that null is
     * passed to the loader.
     */
    private String listName;
    private ListView listView;
    private ArrayList<IBPAItem> content_types;
    private LinearLayout loader_container;

    private TextView loadingTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.items_settings);
        listView = (ListView) findViewById(android.R.id.list);

        loader_container = (LinearLayout) findViewById(R.id.loader_container);
        loadingTxt = (TextView) findViewById(R.id.loadingTxt);
        loadingTxt.setText(getResources().getString(R.string.loading_content_types));

        TextView header_text = (TextView) findViewById(R.id.title);
        header_text.setText(getResources().getString(R.string.content_types));
        LinearLayout back = (LinearLayout) findViewById(R.id.back_container);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (getIntent().getExtras() != null) {
            listName = getIntent().getExtras().getString("list_id");
        }

        listView.setSelector(R.drawable.list_selector);
        new loadListContentTypes().execute(listName);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(ListContentTypesSettings.this, ListItemsSettings.class);
                i.putExtra("list_id", listName);
                // Rows only exist after onPostExecute has set the adapter, so content_types is
                // filled by the time a tap arrives.
                i.putExtra("content_id", content_types.get(position).getID());
                startActivity(i);
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
            }
        });


    }

    /**
     * Override on back process to apply up_out animation
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the up animation replaces the default exit transition.
        overridePendingTransition(R.anim.up_in, R.anim.up_out);
    }


    /**
     * Loading list content types in background
     */
    private class loadListContentTypes extends AsyncTask<String, Void, ArrayList<IBPAItem>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loader_container.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<IBPAItem> doInBackground(String... params) {

            // The field is assigned on the background thread and also returned as the task result.
            content_types = contentPM.getListContentTypes(params[0]);
            return content_types;
        }

        @Override
        protected void onPostExecute(ArrayList<IBPAItem> result) {
            super.onPostExecute(result);
            // One title per content type, at the same index, which the click handler relies on; an
            // empty list gives an empty adapter.
            String[] contents = new String[content_types.size()];

            for (int i = 0; i < content_types.size(); i++) {
                IBPAItem item = content_types.get(i);
                contents[i] = item.getTitle();
            }
            listView.setAdapter(new ArrayAdapter(
                    ListContentTypesSettings.this,
                    R.layout.settings_item,
                    R.id.text1, contents));
            loader_container.setVisibility(View.GONE);
        }

    }
}

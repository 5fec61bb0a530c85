/*
 * Draws a multiple-choice list of labels, each with an icon taken by position from a resource
 * array, and keeps at most two entries ticked. The constructor seeds a position-to-checked map
 * from the labels found in the initial selection; toggleChecked flips entries in that map,
 * refusing a third selection with a warning dialog, and the getters read the map back as positions
 * or as labels in position order.
 */
package com.veltario.solutions.ihm.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.veltario.solutions.ihm.R;
import com.veltario.solutions.utils.BPAManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Affichage des icones à côté des items dans une liste à choix multiples
 *
 */
public class ShortCatIconsAdapter extends ArrayAdapter<String> {
	
      private Context context;
      /**
       * Holds one entry for every position from 0 to itemLabels.length - 1, filled in the
       * constructor, so the size-based loops below visit each position exactly once.
       */
      private HashMap<Integer, Boolean> checked_items = new HashMap<Integer, Boolean>();
      /** Tableau qui contient les libelles des entités qui apparaissent dans la liste */
      private String[] itemLabels;
      /** Tableau qui contient les icones des entités */
      private TypedArray icons;
      /** Valeurs sélectionnées au départ */
      private LinkedList<String> selectedItems;
  		
      // Constructeur
      public ShortCatIconsAdapter(Context cxt, int viewResId, String[] objects, LinkedList<String> selected_items) {
              super(cxt, viewResId, objects);

              this.context = cxt;
              this.itemLabels = objects;
              this.selectedItems = selected_items;

              // Icons are looked up by row position, so the shortcut_icons array must list its
              // icons in the same order as itemLabels.
              icons = context.getResources().obtainTypedArray(R.array.shortcut_icons);
              for (int i = 0; i < itemLabels.length; i++) {
                      boolean isSelected = false;
                      // With a null selection list every entry starts unticked.
                      if (selected_items != null) {
                              isSelected = selected_items.contains(itemLabels[i]);
                      }
                      checked_items.put(i, isSelected);
              }
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
    	  
              View v = convertView;
              // All rows share one layout, so a recycled view is rebound rather than inflated
              // again.
              if (v == null) {
                      LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                      v = vi.inflate(R.layout.custom_listchoice_item, null);
              }
              String itemLabel = itemLabels[position];
              CheckedTextView bTitle = (CheckedTextView) v.findViewById(R.id.itemcheck);
              ImageView img = (ImageView) v.findViewById(R.id.icon);

              bTitle.setText(itemLabel);
              img.setVisibility(View.VISIBLE);
              img.setImageDrawable(icons.getDrawable(position));

              Boolean checked = checked_items.get(position);
              if (checked != null) {
                      bTitle.setChecked(checked);
              }

              return v;
      }
 
      public void toggleChecked(int position) {
              // Example: with positions 0 and 3 ticked, tapping 3 unticks it, while tapping 5
              // finds a count of 2, which is not below 2, so it shows the warning and changes
              // nothing.
              if (checked_items.get(position)) {
                      // désélection du champs
                      checked_items.put(position, false);
              } else if (getCheckedItemsCount() < 2) {
                      // sélection du champs
                      checked_items.put(position, true);
              } 
              else {
            	  // Si 2 icones sont cochées, on affiche le message d'avertissement
            	  BPAManager.displayMsgInDialog(R.string.warning_msg, context);
              }
              // Refreshes in every branch, including the refused one, so the check mark snaps back
              // to the map's state.
              notifyDataSetChanged();
      }

      // Renvoie le nombre de champs sélectionnés
      private int getCheckedItemsCount() {
              // Counts by visiting every position key in order.
              int cnt = 0;
              for (int i = 0; i < checked_items.size(); i++)
            	  
                      if (checked_items.get(i)) 
                              cnt++;
              
              return cnt;
      }

      // Renvoie les positions des champs sélectionnés
      public List<Integer> getCheckedItemPositions() {
              
    	  List<Integer> checkedItemPositions = new ArrayList<Integer>(); 
              for (int i = 0; i < checked_items.size(); i++)
                    if (checked_items.get(i)) 
                    	checkedItemPositions.add(i);
              return checkedItemPositions;
      }
      
      public LinkedList<String> getCheckedItems() {
              
    	  LinkedList<String> checkedItems = new LinkedList<String>();
              for (int i = 0; i < checked_items.size(); i++)
                      if (checked_items.get(i)) 
                    	  checkedItems.offer(itemLabels[i]);
              return checkedItems;
      }

}

package com.veltario.solutions.ihm.adapters;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * Child views of one ToAddAdapter row, stored as the row's tag so findViewById runs only when the
 * row is inflated.
 */
class ViewHolder {
        /** Libelle du champs */
        TextView textview;
        /** Zone de saisie du champs */
        EditText caption;
        /** zone de texte pour les données lié au champs */
        TextView value_text;
        /**
         * Gates the Boolean toggle branch in ToAddAdapter.getView.
         */
        boolean isToSelect;
        /** Bouton bascule pour les champs booléens */
        ToggleButton toggle;
        /** Fleche pour la liste déroulante */
        ImageView arrow;
}

/*
 * Runs the search typed into the search dialog. The dialog is dismissed on any button; only the
 * positive button searches. On that button, the trimmed term and the two spinners are read. The
 * type spinner position picks an artist, album, title or playlist name query on the controller.
 * The condition spinner position is passed unchanged as the match mode. The list returned replaces
 * the one shown.
 */
package com.mivivia.view.library;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.mivivia.mytunes.R;

final class SearchDialogListener implements DialogInterface.OnClickListener {
    final BrowseLibraryView view;

    SearchDialogListener(BrowseLibraryView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        view.dismissDialog(dialog);
        if (button == DialogInterface.BUTTON_POSITIVE && view.searchDialog != null) {
            EditText editText = (EditText) view.searchDialog.findViewById(R.id.EditText);
            Spinner typeSpinner = (Spinner) view.searchDialog.findViewById(R.id.SpinnerSearchType);
            Spinner condSpinner = (Spinner) view.searchDialog.findViewById(R.id.SpinnerSearchCondition);
            String term = editText.getText().toString().trim();
            MediaObjectDisplay results = null;
            // A blank term, or a type position outside 0 to 3, leaves results null, and the
            // current list stays on screen.
            if (term.length() > 0) {
                switch (typeSpinner.getSelectedItemPosition()) {
                    case 0:
                        // With BrowseQueries as the controller, condition 1 and the term "Beck"
                        // give the query "@artist|Beck".
                        results = view.getController().artistQuery(term, condSpinner.getSelectedItemPosition());
                        break;
                    case 1:
                        results = view.getController().albumQuery(term, condSpinner.getSelectedItemPosition());
                        break;
                    case 2:
                        results = view.getController().titleQuery(term, condSpinner.getSelectedItemPosition());
                        break;
                    case 3:
                        results = view.getController().nameQuery(term, condSpinner.getSelectedItemPosition());
                        break;
                }
            }
            if (results != null) {
                view.setList(results);
            }
        }
    }
}

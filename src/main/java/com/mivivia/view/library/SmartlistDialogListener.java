package com.mivivia.view.library;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
import com.mivivia.view.smartlist.Smartlist;

public final class SmartlistDialogListener implements DialogInterface.OnClickListener {
    
    /**
     * These arrays are indexed by spinner position. Position 0 is never used by fillSpinner, which
     * means no condition.
     */
    private static final String[] yearLabels = { "", "2010", "2000", "1990", "1980", "1970", "1900"};
    private static final String[] yearValues = { "", "2019", "2009", "1999", "1989", "1979", "1969"};
    private static final String[] ratingLabels = { "", "4", "3", "2", "1", "0", "0" };
    /**
     * Read for every position including 0. Position 6 gives 3 and all others give 5.
     */
    private static final int[] ratingMinimums = { 5, 5, 5, 5, 5, 5, 3 };
    private static final String[] limitLabels = { "", "20", "50", "100", "60", "120" };
    /**
     * Parallel to limitLabels, so positions 4 and 5 get flag 1 and the others 0.
     */
    private static final int[] limitFlags;
    static {
        limitFlags = new int[] { 0, 0, 0, 0, 1, 1 };
    }
    
    private Dialog dialog = null;
    private BrowseLibraryView view = null;
    private Smartlist smartlist = null;
    /**
     * The next condition slot to fill. It is reset to 1 on each confirm, so selected conditions
     * fill consecutive slots in the order year, genre, rating. For example, with only genre
     * chosen, genre goes to slot 1.
     */
    private int yearIndex = 1;
    
    public SmartlistDialogListener(BrowseLibraryView v) {
        view = v;
    }
    
    public final void setDialog(Dialog d) {
        dialog = d;
    }

    // called as onClick of smartlist dialog
    public final void onClick(DialogInterface di, int buttonId) {
        // Only the positive button builds a smartlist, and only once setDialog has been called.
        if(buttonId == DialogInterface.BUTTON_POSITIVE && dialog != null) {
            smartlist = new Smartlist();
            yearIndex = 1;
            // year condition
            Spinner yearSpinner = (Spinner) dialog.findViewById(R.id.SpinnerYear);
            fillSpinner(yearSpinner, 4, 7, yearLabels, yearValues);
            
            // genre condition, taken from the selected item's text
            Spinner genreSpinner = (Spinner) dialog.findViewById(R.id.SpinnerGenre);
            // With no operator table, the selected item's text is used and the value is "".
            fillSpinner(genreSpinner, 3, 3, null, null);
            
            // rating condition; the comparison depends on the selected position
            Spinner ratingSpinner = (Spinner) dialog.findViewById(R.id.SpinnerRating);
            int rating = ratingMinimums[ratingSpinner.getSelectedItemPosition()];
            fillSpinner(ratingSpinner, 5, rating, ratingLabels, null);
            
            // limit
            Spinner limitSpinner = (Spinner) dialog.findViewById(R.id.SpinnerLimit);
            int limitItem = limitSpinner.getSelectedItemPosition();
            // The limit is always set, with "" when position 0 is chosen.
            smartlist.setLimit(true, limitLabels[limitItem], limitFlags[limitItem], 0);
            
            // shuffle option
            CheckBox shuffleBox = (CheckBox) dialog.findViewById(R.id.CheckBoxShuffle);
            smartlist.setShuffle(shuffleBox.isChecked());
            
            // sort options
            CheckBox ratingBox = (CheckBox) dialog.findViewById(R.id.CheckBoxHigherRatings);
            smartlist.setSortByRating(ratingBox.isChecked());
            
            CheckBox yearBox = (CheckBox) dialog.findViewById(R.id.CheckBoxRecentYears);
            smartlist.setSortByYear(yearBox.isChecked());
            
            // save and update screen
            MyTunesApp.setSmartlist(smartlist);
            SongList output = view.getController().currentPlaylistSongs();
            output.releaseSmartlistWhenLoaded();
            view.setList(output);
        }
    }
    
    private void fillSpinner(Spinner spinner, int field, int customNumber, String[] operators, String[] values) {
        int position = spinner.getSelectedItemPosition();
        if(position > 0) {
            // Pads with empty conditions until slot yearIndex exists, then fills that slot and
            // moves to the next.
            while(smartlist.getItemCount() <= yearIndex) {
                smartlist.addCondition(0);
            }
            smartlist.updateCondition(yearIndex++, field, customNumber, 
                    operators == null ? spinner.getSelectedItem().toString() : operators[position],
                    values == null ? "" : values[position]);
        }
    }
}

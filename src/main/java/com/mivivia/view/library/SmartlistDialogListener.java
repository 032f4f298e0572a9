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
     * These arrays are indexed by spinner position. Position 0 is never used by addSpinnerCondition, which
     * means no condition.
     */
    private static final String[] yearStarts = { "", "2010", "2000", "1990", "1980", "1970", "1900"};
    private static final String[] yearEnds = { "", "2019", "2009", "1999", "1989", "1979", "1969"};
    private static final String[] ratingValues = { "", "4", "3", "2", "1", "0", "0" };
    /**
     * Read for every position including 0. Position 6 gives 3 and all others give 5.
     */
    private static final int[] ratingOperators = { 5, 5, 5, 5, 5, 5, 3 };
    private static final String[] limitValues = { "", "20", "50", "100", "60", "120" };
    /**
     * Parallel to limitValues, so positions 4 and 5 get unit 1 (minutes) and the others 0 (songs).
     */
    private static final int[] limitUnits;
    static {
        limitUnits = new int[] { 0, 0, 0, 0, 1, 1 };
    }
    
    private Dialog dialog = null;
    private BrowseLibraryView view = null;
    private Smartlist smartlist = null;
    /**
     * The next condition slot to fill. It is reset to 1 on each confirm, so selected conditions
     * fill consecutive slots in the order year, genre, rating. For example, with only genre
     * chosen, genre goes to slot 1.
     */
    private int conditionSlot = 1;
    
    public SmartlistDialogListener(BrowseLibraryView view) {
        this.view = view;
    }
    
    public final void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    // called as onClick of smartlist dialog
    public final void onClick(DialogInterface di, int buttonId) {
        // Only the positive button builds a smartlist, and only once setDialog has been called.
        if(buttonId == DialogInterface.BUTTON_POSITIVE && dialog != null) {
            smartlist = new Smartlist();
            conditionSlot = 1;
            // year condition
            Spinner yearSpinner = (Spinner) dialog.findViewById(R.id.SpinnerYear);
            addSpinnerCondition(yearSpinner, 4, 7, yearStarts, yearEnds);
            
            // genre condition, taken from the selected item's text
            Spinner genreSpinner = (Spinner) dialog.findViewById(R.id.SpinnerGenre);
            // With no value table, the selected item's text is used and the range end is "".
            addSpinnerCondition(genreSpinner, 3, 3, null, null);
            
            // rating condition; the comparison depends on the selected position
            Spinner ratingSpinner = (Spinner) dialog.findViewById(R.id.SpinnerRating);
            int ratingOperator = ratingOperators[ratingSpinner.getSelectedItemPosition()];
            addSpinnerCondition(ratingSpinner, 5, ratingOperator, ratingValues, null);
            
            // limit
            Spinner limitSpinner = (Spinner) dialog.findViewById(R.id.SpinnerLimit);
            int limitItem = limitSpinner.getSelectedItemPosition();
            // The limit is always set, with "" when position 0 is chosen.
            smartlist.setLimit(true, limitValues[limitItem], limitUnits[limitItem], 0);
            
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
    
    private void addSpinnerCondition(Spinner spinner, int field, int operator, String[] values, String[] rangeEnds) {
        int position = spinner.getSelectedItemPosition();
        if(position > 0) {
            // Pads with empty conditions until slot conditionSlot exists, then fills that slot and
            // moves to the next.
            while(smartlist.getItemCount() <= conditionSlot) {
                smartlist.addCondition(0);
            }
            smartlist.updateCondition(conditionSlot++, field, operator, 
                    values == null ? spinner.getSelectedItem().toString() : values[position],
                    rangeEnds == null ? "" : rangeEnds[position]);
        }
    }
}

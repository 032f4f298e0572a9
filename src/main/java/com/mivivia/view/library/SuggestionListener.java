/*
 * Opens a suggested song list: row 0 shows recent songs, row 1 frequent songs and row 2 random
 * songs, and other rows do nothing. The title is the entry of suggestion_options at the same
 * index, so that array's order must match these rows.
 */
package com.mivivia.view.library;

import android.content.DialogInterface;

import com.mivivia.mytunes.R;

final class SuggestionListener implements DialogInterface.OnClickListener {
    final BrowseLibraryView view;

    SuggestionListener(BrowseLibraryView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int item) {
        BrowseLibraryView act = (BrowseLibraryView) view.asActivity();
        String[] items = act.getResources().getStringArray(R.array.suggestion_options);
        String query = null;
        if (item == 0) {
            query = "recent_songs";
        } else if (item == 1) {
            query = "frequent_songs";
        } else if (item == 2) {
            query = "random_songs";
        }
        if (query != null) {
            view.setList(new SongList(act, query, items[item]));
        }
    }
}

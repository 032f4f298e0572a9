/*
 * Handles a choice in the suggestions dialog by opening an AlbumList for the recent, frequent or
 * random albums query, with the display text taken from the suggestion_options string array.
 */
package com.mivivia.view.library;

import android.content.DialogInterface;

import com.mivivia.mytunes.R;

/**
 * This listener sends the user to a view of album results.
 */
final class SuggestionClickListener implements DialogInterface.OnClickListener {

    final BrowseLibraryView view;

    SuggestionClickListener(BrowseLibraryView parentView) {
        view = parentView;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        BrowseLibraryView currentView = (BrowseLibraryView)view.asActivity();
        // The array is indexed by which, so its first three entries must line up with the three
        // query keys below.
        String[] unlocalizedTitles = currentView.getResources().getStringArray(R.array.suggestion_options);

        String query = null;
        if (which == 0) {
            query = "recent_albums";
        } else if (which == 1) {
            query = "frequent_albums";
        } else if (which == 2) {
            query = "random_albums";
        }
        // Any index other than 0, 1 or 2 leaves query null, and the current list stays as it is.
        if (query != null) {
            AlbumList selectedList = new AlbumList(currentView, query, unlocalizedTitles[which]);
            view.setList(selectedList);
        }
    }

}

/*
 * Uses the clicked item index as the rating for the selected song. The rating is stored in the
 * index store first, then set on the song object, an index update is flagged, and the view is
 * refreshed. A failure at any step skips the rest, is logged, and shows a database error.
 */
package com.mivivia.view.library;

import android.content.DialogInterface;

import com.mivivia.mytunes.Logger;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

final class RatingListener implements DialogInterface.OnClickListener {
    final BrowseLibraryView view;

    RatingListener(BrowseLibraryView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int rating) {
        try {
            MyTunesApp.getIndexStore().setRating(view.selectedSong.getId(), rating);
            view.selectedSong.setRating(rating);
            MyTunesApp.pendingIndexUpdate = true;
            view.onThumbnailsLoaded();
        } catch (Exception e) {
            Logger.logError("BrowseLibraryView", "Error setting rating.", e);
            view.showMessage(R.string.database_error, R.string.unable_to_set_rating);
        }
    }
}

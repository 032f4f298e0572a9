/*
 * Handles a pick in the load-bookmark list: closes and removes dialog 6, clears the view's
 * reference to it, then loads the chosen name.
 */
package com.mivivia.view.player;

import android.content.DialogInterface;

final class BookmarkLoadListener implements DialogInterface.OnClickListener {
    final MyTunesPlayerView view;
    private String[] bookmarks;

    public BookmarkLoadListener(MyTunesPlayerView view, String[] bookmarks) {
        this.view = view;
        this.bookmarks = bookmarks;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        view.dismissDialog(dialog);
        view.removeDialog(6);
        view.loadBookmarkDialog = null;
        try {
            // which indexes the array given at construction; an out-of-range index is swallowed
            // like any other failure.
            MyTunesPlayerView.loadBookmark(bookmarks[which]);
        } catch (Exception e) {
            // Failures are ignored
        }
    }
}

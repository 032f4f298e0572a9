/*
 * Handles a pick in the delete-bookmark list: closes and removes dialog 7, clears the view's
 * reference to it, then deletes the chosen name.
 */
package com.mivivia.view.player;

import android.content.DialogInterface;

final class BookmarkDeleteListener implements DialogInterface.OnClickListener {
    final MyTunesPlayerView view;
    private String[] bookmarks;

    public BookmarkDeleteListener(MyTunesPlayerView view, String[] bookmarks) {
        this.view = view;
        this.bookmarks = bookmarks;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        view.dismissDialog(dialog);
        view.removeDialog(7);
        view.deleteBookmarkDialog = null;
        try {
            // which indexes the array given at construction; an out-of-range index is swallowed
            // like any other failure.
            view.deleteBookmark(bookmarks[which]);
        } catch (Exception e) {
            // Failures are ignored
        }
    }
}

/*
 * Routes a bookmarks-menu choice after closing dialog 4: items 1, 2 and 3 open dialogs 5, 6 and 7.
 */
package com.mivivia.view.player;

import android.content.DialogInterface;

final class BookmarksDialogListener implements DialogInterface.OnClickListener {
    final MyTunesPlayerView view;

    BookmarksDialogListener(MyTunesPlayerView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        view.dismissDialog(dialog);
        view.removeDialog(4);
        view.bookmarksDialog = null;

        if (which == 1) {
            view.showDialog(5);
        } else if (which == 2) {
            view.showDialog(6);
        } else if (which == 3) {
            view.showDialog(7);
        } else if (view.getPlaylistTitle() == null) {
            view.showDialog(5);
        } else {
            view.saveBookmark(view.getPlaylistTitle(), false);
        }
    }
}

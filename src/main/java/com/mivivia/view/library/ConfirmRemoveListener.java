/*
 * Handles the answer to the remove confirmation. It removes dialog 12, deletes the view's selected
 * song only on the positive button, and reloads the content either way.
 */
package com.mivivia.view.library;

import android.content.DialogInterface;

final class ConfirmRemoveListener implements DialogInterface.OnClickListener {
    final BrowseLibraryView view;

    ConfirmRemoveListener(BrowseLibraryView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        view.removeDialog(12);
        if (button == DialogInterface.BUTTON_POSITIVE) {
            view.deleteSong(view.selectedSong);
        }
        BrowseLibraryView.reloadContent(view);
    }
}

/*
 * Maps the options row to an action: 0 asks to confirm an index rebuild, 1 opens the sort dialog,
 * 2 the search dialog, and 3 the name edit dialog; any other row does nothing.
 */
package com.mivivia.view.library;

import android.content.DialogInterface;

final class OptionsListener implements DialogInterface.OnClickListener {
    final BrowseLibraryView view;

    OptionsListener(BrowseLibraryView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            view.confirmIndexRebuild();
        } else if (which == 1) {
            BrowseLibraryView.showSortDialog(view);
        } else if (which == 2) {
            BrowseLibraryView.showSearchDialog(view);
        } else if (which == 3) {
            BrowseLibraryView.showNameEditDialog(view);
        }
    }
}

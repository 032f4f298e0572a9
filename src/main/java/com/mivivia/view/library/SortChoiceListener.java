/*
 * Maps the rebuild choice to indexRebuildType: row 1 gives 1, row 2 gives 3, and any other row
 * gives 2. It then starts the index rebuild with that type.
 */
package com.mivivia.view.library;

import android.content.DialogInterface;

final class SortChoiceListener implements DialogInterface.OnClickListener {
    final BrowseLibraryView view;

    SortChoiceListener(BrowseLibraryView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int index) {
        view.indexRebuildType = 2;
        if (index == 1) {
            view.indexRebuildType = 1;
        } else if (index == 2) {
            view.indexRebuildType = 3;
        }
        BrowseLibraryView.rebuildIndex(view);
    }
}

/*
 * On the positive button, starts an index rebuild of type 1. On any button it then continues
 * startup, so declining still lets startup go on.
 */
package com.mivivia.view.library;

import android.content.DialogInterface;

public final class SortOrderListener implements DialogInterface.OnClickListener {
    final BrowseLibraryView view;

    public SortOrderListener(BrowseLibraryView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        if (button == DialogInterface.BUTTON_POSITIVE) {
            view.indexRebuildType = 1;
            BrowseLibraryView.rebuildIndex(view);
        }
        BrowseLibraryView.continueStartup(view);
    }
}

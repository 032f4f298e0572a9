package com.mivivia.view.library;

import android.content.DialogInterface;

final class SelectionListener implements DialogInterface.OnClickListener {
    final BrowseLibraryView view;

    SelectionListener(BrowseLibraryView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int choice) {
        // A sort done in place refreshes the adapter and sets resorted; a background sort
        // changes nothing here.
        if (!view.currentList.sortItems(choice)) {
            view.adapter.notifyDataSetChanged();
            view.currentList.resorted.set(true);
        }
    }
}

/*
 * Handles the indexing prompt. On any button it first acts on the choice, then closes and removes
 * dialog 3, reruns the startup check and refreshes the menu. The cancelled flag set on the rebuild
 * progress is left for the indexing side to read back.
 */
package com.mivivia.view.library;

import android.content.DialogInterface;
import android.widget.Toast;

import com.mivivia.mytunes.R;

final class IndexingPromptListener implements DialogInterface.OnClickListener {
    final BrowseLibraryView view;

    IndexingPromptListener(BrowseLibraryView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        // BUTTON_POSITIVE (-1) marks the rebuild progress cancelled; BUTTON_NEGATIVE (-2) only
        // shows a toast.
        if (button == DialogInterface.BUTTON_POSITIVE) {
            view.rebuildProgress.cancelled = true;
        } else if (button == DialogInterface.BUTTON_NEGATIVE) {
            view.showToast(R.string.background_indexing, Toast.LENGTH_LONG);
        }
        view.dismissDialog(dialog);
        view.removeDialog(3);
        BrowseLibraryView.checkStartup(view);
        BrowseLibraryView.refreshMenu(view);
    }
}

/*
 * Forwards the index of the chosen dialog option, unchanged, to the owning BrowserView's
 * onOptionSelected.
 */
package com.mivivia.mytunes;

import android.content.DialogInterface;

final class BrowserDialogListener implements DialogInterface.OnClickListener {

    final BrowserView browserView;

    BrowserDialogListener(BrowserView browserView) {
        this.browserView = browserView;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        browserView.onOptionSelected(which);
    }
}

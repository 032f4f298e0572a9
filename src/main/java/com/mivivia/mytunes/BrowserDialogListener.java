package com.mivivia.mytunes;

import android.content.DialogInterface;

final class BrowserDialogListener implements DialogInterface.OnClickListener {

    final BrowserView browserView;

    private BrowserDialogListener(BrowserView browserView) {
        this.browserView = browserView;
    }

    BrowserDialogListener(BrowserView browserView, byte unused) {
        this(browserView);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        browserView.onOptionSelected(which);
    }
}

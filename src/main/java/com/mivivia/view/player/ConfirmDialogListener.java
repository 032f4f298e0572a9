/*
 * Ends the view after the crash-report prompt, sending the stored report only on the positive
 * button.
 */
package com.mivivia.view.player;

import android.content.DialogInterface;

import com.mivivia.mytunes.CrashReporter;

final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    final MyTunesPlayerView view;

    ConfirmDialogListener(MyTunesPlayerView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            CrashReporter.sendErrorReport(view);
        }
        // Cleared whichever button was pressed, so the prompt does not carry over.
        CrashReporter.clearErrorReport();
        view.finish();
    }
}

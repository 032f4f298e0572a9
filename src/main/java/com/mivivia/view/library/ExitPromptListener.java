/*
 * Handles the error-report prompt. On the positive button it sends the pending crash report for
 * the parent activity; on any button it then clears the report and goes on to the startup dialog
 * check.
 */
package com.mivivia.view.library;

import android.content.DialogInterface;

import com.mivivia.mytunes.CrashReporter;

final class ExitPromptListener implements DialogInterface.OnClickListener {
    final BrowseLibraryView view;

    ExitPromptListener(BrowseLibraryView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        if (button == DialogInterface.BUTTON_POSITIVE) {
            CrashReporter.sendErrorReport(view.getParent());
        }
        CrashReporter.clearErrorReport();
        BrowseLibraryView.showStartupDialogIfNeeded(view);
    }
}

package com.mivivia.view.player;

import android.content.DialogInterface;

final class SelectionDialogListener implements DialogInterface.OnClickListener {
    final MyTunesPlayerView view;
    private String[] savedSettings;

    public SelectionDialogListener(MyTunesPlayerView view, String[] savedSettings) {
        this.view = view;
        this.savedSettings = null;
        this.savedSettings = savedSettings;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        view.dismissDialog(dialog);
        view.removeDialog(6);
        view.loadBookmarkDialog = null;
        try {
            MyTunesPlayerView.loadBookmark(savedSettings[which]);
        } catch (Exception e) {
            // Failures are ignored
        }
    }
}

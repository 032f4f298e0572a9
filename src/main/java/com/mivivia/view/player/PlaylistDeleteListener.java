package com.mivivia.view.player;

import android.content.DialogInterface;

import com.mivivia.mytunes.MyTunesApp;

final class PlaylistDeleteListener implements DialogInterface.OnClickListener {
    final MyTunesPlayerView view;
    private String[] savedSettings;

    public PlaylistDeleteListener(MyTunesPlayerView view, String[] savedSettings) {
        this.view = view;
        this.savedSettings = null;
        this.savedSettings = savedSettings;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        view.dismissDialog(dialog);
        view.removeDialog(14);
        view.loadProfileDialog = null;
        try {
            MyTunesApp.getPlayer().restoreSettings(savedSettings[which]);
        } catch (Exception e) {
            // Failures are ignored
        }
    }
}

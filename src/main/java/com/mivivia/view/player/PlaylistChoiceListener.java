package com.mivivia.view.player;

import android.content.DialogInterface;

final class PlaylistChoiceListener implements DialogInterface.OnClickListener {
    final MyTunesPlayerView view;
    private String[] playlists;

    public PlaylistChoiceListener(MyTunesPlayerView view, String[] playlists) {
        this.view = view;
        this.playlists = null;
        this.playlists = playlists;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        view.dismissDialog(dialog);
        view.removeDialog(7);
        view.deleteBookmarkDialog = null;
        try {
            view.deleteBookmark(playlists[which]);
        } catch (Exception e) {
            // Failures are ignored
        }
    }
}

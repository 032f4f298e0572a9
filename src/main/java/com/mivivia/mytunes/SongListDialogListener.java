/*
 * Maps the three dialog choices to song reloads: 0 calls reloadWithSongs(0, false), 1 calls (9999,
 * false) and 2 calls (9999, true). Other indexes reload nothing. The dialog is dismissed through
 * the view for every choice.
 */
package com.mivivia.mytunes;

import android.content.DialogInterface;

final class SongListDialogListener implements DialogInterface.OnClickListener {

    final SongListView songListView;

    SongListDialogListener(SongListView songListView) {
        this.songListView = songListView;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                songListView.reloadWithSongs(0, false);
        break;
            case 1:
                songListView.reloadWithSongs(9999, false);
        break;
            case 2:
                songListView.reloadWithSongs(9999, true);
        break;
            default:
        break;
        }
        songListView.dismissDialog(dialog);
    }
}

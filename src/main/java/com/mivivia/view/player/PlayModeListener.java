/*
 * Closes the play-mode dialog, then maps the choice to a repeat mode on the player controller.
 */
package com.mivivia.view.player;

import android.content.DialogInterface;

final class PlayModeListener implements DialogInterface.OnClickListener {
    final MyTunesPlayerView view;

    PlayModeListener(MyTunesPlayerView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        view.dismissDialog(dialog);
        if (which == 1) {
            view.playerController.setRepeatMode(1);
        } else if (which == 2) {
            view.playerController.setRepeatMode(2);
        } else {
            view.playerController.setRepeatMode(0);
        }
    }
}

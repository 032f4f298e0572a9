/*
 * Routes a pick in profiles dialog 12, which is closed and removed first: item 1 opens dialog 14,
 * item 2 opens 15, and any other item, 0 included, opens 13.
 */
package com.mivivia.view.player;

import android.content.DialogInterface;

final class ProfilesDialogListener implements DialogInterface.OnClickListener {
    final MyTunesPlayerView view;

    ProfilesDialogListener(MyTunesPlayerView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        view.dismissDialog(dialog);
        view.removeDialog(12);
        view.profilesDialog = null;

        if (which == 1) {
            view.showDialog(14);
        } else if (which == 2) {
            view.showDialog(15);
        } else {
            view.showDialog(13);
        }
    }
}

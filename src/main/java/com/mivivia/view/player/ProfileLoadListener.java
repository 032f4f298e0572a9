/*
 * Handles a pick in the load-profile list. It closes and removes dialog 14 and clears the view's
 * reference, then has the player restore the settings saved under the picked name.
 */
package com.mivivia.view.player;

import android.content.DialogInterface;

import com.mivivia.mytunes.MyTunesApp;

final class ProfileLoadListener implements DialogInterface.OnClickListener {
    final MyTunesPlayerView view;
    private String[] profileNames;

    public ProfileLoadListener(MyTunesPlayerView view, String[] profileNames) {
        this.view = view;
        this.profileNames = profileNames;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        view.dismissDialog(dialog);
        view.removeDialog(14);
        view.loadProfileDialog = null;
        try {
            // The which value indexes the constructor's array, so it must list names in the
            // dialog's order; any failure, including an index out of range, is swallowed and
            // nothing is restored.
            MyTunesApp.getPlayer().restoreSettings(profileNames[which]);
        } catch (Exception e) {
            // Failures are ignored
        }
    }
}

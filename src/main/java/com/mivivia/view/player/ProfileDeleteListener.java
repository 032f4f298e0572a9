/*
 * Handles a pick in the delete-profile list. It closes and removes dialog 15 and clears the view's
 * reference to it first, then deletes the profile whose name sits at the picked position.
 */
package com.mivivia.view.player;

import android.content.DialogInterface;

final class ProfileDeleteListener implements DialogInterface.OnClickListener {
    final MyTunesPlayerView view;
    private String[] profileNames;

    public ProfileDeleteListener(MyTunesPlayerView view, String[] profileNames) {
        this.view = view;
        this.profileNames = profileNames;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        view.dismissDialog(dialog);
        view.removeDialog(15);
        view.deleteProfileDialog = null;
        try {
            // The which value indexes the names passed to the constructor, so that array must
            // match the dialog's items in order; a bad index or a failed delete is swallowed.
            MyTunesPlayerView.deleteProfile(profileNames[which]);
        } catch (Exception e) {
            // Failures are ignored
        }
    }
}

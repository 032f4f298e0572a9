/*
 * Handles the save-profile dialog. It dismisses the dialog on any button. On the positive button
 * it passes the trimmed text to the player's backupSettings as the profile name.
 */
package com.mivivia.view.player;

import android.content.DialogInterface;
import android.widget.EditText;

import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

final class ProfileSaveListener implements DialogInterface.OnClickListener {
    final MyTunesPlayerView view;

    ProfileSaveListener(MyTunesPlayerView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        view.dismissDialog(dialog);

        if (which == DialogInterface.BUTTON_POSITIVE && view.saveProfileDialog != null) {
            EditText textBox = (EditText) view.saveProfileDialog.findViewById(R.id.EditText);

            // A failed save is swallowed, so the user sees no error.
            try {
                MyTunesApp.getPlayer().backupSettings(textBox.getText().toString().trim());
            } catch (Exception e) {
            }
        }

    }
}

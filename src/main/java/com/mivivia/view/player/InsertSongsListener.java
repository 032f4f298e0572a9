/*
 * Handles a choice in the insert-songs dialog: tags the view's pending intent with the chosen
 * insert mode, starts the service with it, then closes the dialog.
 */
package com.mivivia.view.player;

import android.content.DialogInterface;

import com.mivivia.mytunes.MyTunesApp;

final class InsertSongsListener implements DialogInterface.OnClickListener {
    final MyTunesPlayerView view;

    InsertSongsListener(MyTunesPlayerView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Adds player_loaded to the last intent when one is stored; otherwise the step is skipped.
        if (view.lastIntent != null) {
            view.lastIntent.putExtra("player_loaded", Boolean.TRUE);
        }

        // Choices 1 to 5 are copied into insert_songs unchanged; any other value adds nothing, so
        // the intent keeps whatever insert_songs it already held.
        switch (which) {
            case 1:
                view.pendingIntent.putExtra("insert_songs", 1);
                break;
            case 2:
                view.pendingIntent.putExtra("insert_songs", 2);
                break;
            case 3:
                view.pendingIntent.putExtra("insert_songs", 3);
                break;
            case 4:
                view.pendingIntent.putExtra("insert_songs", 4);
                break;
            case 5:
                view.pendingIntent.putExtra("insert_songs", 5);
                break;
        }

        MyTunesApp.getContext().startService(view.pendingIntent);
        view.dismissDialog(dialog);
    }
}

/*
 * Handles the 'Create playlist' dialog's buttons. Every click dismisses the dialog. Only the
 * positive button, and only while saveDialog is set, reads the typed name and starts an
 * asynchronous playlist creation from the song list's current songs.
 */
package com.mivivia.mytunes;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * Handles button clicks of the 'Create playlist' dialog
 * of the song list view.
 * 
 */
final class CreatePlaylistListener implements DialogInterface.OnClickListener {
  
  final SongListView songList;

  CreatePlaylistListener(SongListView songList) {
    super();
    this.songList = songList;
  }

  public final void onClick(DialogInterface dialog, int listButton) {
    this.songList.dismissDialog(dialog);
    if (listButton == DialogInterface.BUTTON_POSITIVE && this.songList.saveDialog != null) {
      SongListView startAct = (SongListView)this.songList.asActivity();
      // create playlist with name specified
      EditText plName = (EditText)this.songList.saveDialog.findViewById(
              R.id.EditText);
      // Trimming means a name made only of spaces counts as empty, and no playlist is created.
      String plNameStr = plName.getText().toString().trim();
      if (plNameStr.length() > 0) {
        ArrayList songs = this.songList.songs;
        SongListView.getPlaylistLoader().createPlaylistAsync(plNameStr, songs,
            startAct, startAct, SongListView.getMediaStoreUtil(), "create_only");
      }
    }
  }

}

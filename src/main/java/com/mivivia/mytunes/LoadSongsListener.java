package com.mivivia.mytunes;

import android.content.DialogInterface;

import com.mivivia.view.launcher.LauncherView;

import java.io.File;

/**
 * Handles button clicks and cancellation of the 'Load songs' dialog
 * of the song list view.
 * 
 */
final class LoadSongsListener implements
    DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
  
  final SongListView songList;

  LoadSongsListener(SongListView songList) {
    super();
    this.songList = songList;
  }

  public final void onClick(DialogInterface dlgInterface, int listButton) {
    // Any button index other than 1, 2 or 3, including the dialog's negative button constants,
    // falls through to replacing the songs.
    String selAction = "load_songs_replace";
    switch (listButton) {
    case 1:
      selAction = "load_songs_first";
      break;
    case 2:
      selAction = "load_songs_last";
      break;
    case 3:
      selAction = "load_songs_shuffle";
      break;
    }
    // Runs before any loading starts, and onCancel runs it too, so the list is told the dialog
    // closed however it was dismissed.
    this.songList.clearIntentExtras();
    // The host view must be a LauncherView, or this cast throws.
    LauncherView startAct = (LauncherView)this.songList.asActivity();
    // A pending item wins over a pending file; when both are null nothing loads but the dialog is
    // still closed.
    if (this.songList.retrievalArg != null) {
      // load from the pending item
      SongListView.getMusicLibrary().loadSongs(this.songList.retrievalArg, startAct, startAct, selAction);
    } else if (this.songList.fileArg != null) {
      // load from file
      SongListView.getPlaylistLoader().loadFile(this.songList.fileArg,
          this.songList.retrieveAll, true, null, startAct, startAct,
          SongListView.getMediaStoreUtil(), selAction);
      if (selAction == "load_songs_replace") {
        // songs were replaced by the file contents
        this.songList.updateNameFromFile(this.songList.fileArg);
      }
    }
    this.songList.dismissDialog(dlgInterface);
  }
  
  /**
   * Called when the 'Load songs' dialog is cancelled.
   * 
   * @param dialog the dialog being cancelled
   */
  public final void onCancel(DialogInterface dialog) {
    this.songList.clearIntentExtras();
  }

}

package com.mivivia.mytunes;

import android.content.DialogInterface;

import com.mivivia.music.library.SongListSorter;

/**
 * Class to handle the song list sorting in a song list view.
 *
 */
final class SortListener implements DialogInterface.OnClickListener {
  
  final SongListView songList;

  /**
   * Constructor.
   */
  SortListener(SongListView songList) {
    super();
    this.songList = songList;
  }

  public final void onClick(DialogInterface dlgInterface, int listButton) {
    // The clicked list index is passed on unchanged as the sort mode.
    SongListSorter.sortSongs(this.songList.songs, listButton);
    SongListView startAct = (SongListView)this.songList.asActivity();
    // Invalidated before the refresh, so the view is rebuilt from the reordered list.
    this.songList.refreshList();
    startAct.setDirty(true);
  }
  
}

/*
 * Song list screen for the launcher. Its songs are kept in the index store under record id 1.
 * loadSongs reads that record and marks the list saved, and addSongs marks it unsaved. onPause
 * writes the list back through the search index whenever it is unsaved or dirty, before calling
 * the superclass. Tapping a row plays from that position.
 */
package com.mivivia.view.launcher;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.mivivia.music.index.IndexRecord;
import com.mivivia.music.library.Song;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
import com.mivivia.mytunes.SongListView;

/**
 * The view used to show contents of 'My Tunes Launcher' screen.
 * 
 */
public class LauncherView extends SongListView {
  
  private boolean saved = false;
  /**
   * The layout is chosen by MyTunesApp.buttonSizeIndex, which must be 0 to 3; index 3 uses the
   * small layout again.
   */
  private int[] layoutIds = { R.layout.launcher_small, R.layout.launcher_medium, R.layout.launcher_large, R.layout.launcher_small };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setCurrentPage("UsingLauncher.htm");
    setContentView(this.layoutIds[MyTunesApp.buttonSizeIndex]);
    this.showPlayItem = true;
    // showPlayItem is set before state is restored.
    this.initViews(savedInstanceState);
  }
  
  @Override
  protected void onPause() {
    // A list that has been sorted or edited (dirty) is saved even when it was loaded from the
    // store.
    if (!this.saved || this.dirty) {
      // prepare index record and store it
      IndexRecord record = new IndexRecord(1, "&Launcher", false, this.songs);
      MyTunesApp.getSearchIndex().runWithProgress(record, null, null, "save_song_list", R.string.building, 19);
      this.saved = true;
    }
    super.onPause();
  }

  @Override
  protected final String getStateKey() {
    return "LauncherView_state";
  }
  
  @Override
  protected final void loadSongs() {
    IndexRecord record = MyTunesApp.getIndexStore().loadSongList(1, null);
    // A missing or empty record leaves the current songs and adapter unchanged.
    if (record != null && record.items != null && record.items.size() > 0) {
      this.songs = record.items;
      this.saved = true;
      setupAdapter();
    }
  }
  
  @Override
  public final void addSongs(Object data, int actionKey, boolean refreshUI) {
    super.addSongs(data, actionKey, refreshUI);
    this.saved = false;
  }
  
  @Override
  public void onItemClick(AdapterView adapter, View view, int position, long rowId) {
    try {
      // Any exception, such as a position past the list's end, is swallowed and the click is
      // ignored.
      this.selectedSong = (Song)this.songs.get(position);
      if (this.selectedSong != null) {
        playSongs(position);
      }
    } catch (Exception e) {
      // don't do anything
    }
  }
  
}

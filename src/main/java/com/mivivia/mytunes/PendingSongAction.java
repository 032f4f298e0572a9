package com.mivivia.mytunes;

import android.content.Intent;

import java.util.ArrayList;

/**
 * Simple class to hold data of a pending action in the song list.
 * 
 * @see SongListView
 * 
 */
final class PendingSongAction {
  
  /**
   * The song list that created this action.
   */
  final SongListView originalSongList;
  public ArrayList songs;
  public String name;
  public Intent intent;
  public boolean dirty;
  
  /**
   * Every field starts empty until the action is filled in.
   */
  PendingSongAction(SongListView songList) {
    this.originalSongList = songList;
    this.songs = null;
    this.name = null;
    this.dirty = false;
    this.intent = null;
  }

}

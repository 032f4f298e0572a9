/*
 * Holds the song, play state, track index and count, and repeat mode shown by the home screen
 * widgets. The fields are public, and the constructor sets all five.
 */
package com.mivivia.widget;

import com.mivivia.music.library.Song;

/**
 * The player state shown by the home screen widgets.
 */
public final class WidgetState
{
   public Song song = null;
   public int playState = 0;
   public int trackIndex = 0;
   public int trackCount = 0;
   public int repeatMode = 0;

   public WidgetState(Song song, int playState, int trackIndex, int trackCount, int repeatMode)
   {
      this.song = song;
      this.playState = playState;
      this.trackIndex = trackIndex;
      this.trackCount = trackCount;
      this.repeatMode = repeatMode;
   }
}

package com.mivivia.view.player;

import com.mivivia.music.library.Song;
import com.mivivia.music.util.TrackInfo;

final class TrackInfoTask implements Runnable {
   final PlaybackController controller;
   private final int index;
   private final TrackInfo info;

   TrackInfoTask(PlaybackController controller, int index, TrackInfo info) {
      this.controller = controller;
      this.index = index;
      this.info = info;
   }

   @Override
   public final void run() {
      // Applies only when this task's index equals the queue version, so stale or out-of-order
      // results are dropped. The increment then admits the next index.
      if(this.controller.playlist.currentSong != null) {
         if(this.index == this.controller.playlist.version) {
            Song song = this.controller.playlist.currentSong;
            // The song's own fields are saved first, so that they can be restored later.
            song.saveState();
            song.setTitle(this.info.title);
            song.setArtist(this.info.artist);
            song.setAlbum(this.info.album);
            song.setArtworkPath(this.info.image);
            ++this.controller.playlist.version;
         }

      }
   }
}

package com.mivivia.view.player;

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
      // Applies only when this task's index equals loadCount, so stale or out-of-order results are
      // dropped. The increment then admits the next index.
      if(this.controller.playlist.view != null) {
         if(this.index == this.controller.playlist.loadCount) {
            PlaylistView view = this.controller.playlist.view;
            // Cleared first so that no field from the previous track remains.
            view.clear();
            TrackInfo trackInfo = this.info;
            String title = trackInfo.title;
            view.setTitle(title);
            String artist = trackInfo.artist;
            view.setArtist(artist);
            String album = trackInfo.album;
            view.setAlbum(album);
            int duration = trackInfo.duration;
            view.setDuration(duration);
            ++this.controller.playlist.loadCount;
         }

      }
   }
}

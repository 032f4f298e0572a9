/*
 * Finds a song's artwork bitmap and hands it to every registered widget. call() first works out an
 * artwork path, loading the song's details from its tags or from the index store when no path is
 * known. It then takes the bitmap from the artwork cache, or decodes it at up to 400x400 from the
 * embedded tag stream or an image file. The result is passed to each non-null widget held by the
 * WidgetUpdater, even when it is null.
 */
package com.mivivia.widget;

import android.graphics.Bitmap;

import com.mivivia.android.util.BitmapUtils;
import com.mivivia.music.library.Song;
import com.mivivia.music.util.TagFile;
import com.mivivia.mytunes.ArtworkItem;
import com.mivivia.mytunes.MyTunesApp;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.Callable;

public final class ArtworkLoader implements Callable
{
   private final Song song;

   final WidgetUpdater updater;

   public ArtworkLoader(WidgetUpdater updater, Song song)
   {
      this.updater = updater;
      this.song = song;
   }

   public final Object call()
   {
      TagFile entry = null;
      Bitmap bitmap = null;
      String path = song.getArtworkPath();

      // No path together with a file size below 1 is taken to mean the details were never loaded.
      // The tags are read directly when the library was never rebuilt; otherwise the index store
      // fills in the song.
      if (path == null && song.getFileSize() < 1) {
         // we do not have artwork loaded yet
         if (MyTunesApp.isNeverRebuilt()) {
            entry = MyTunesApp.getTagEntry(song.getPath());
            path = entry.getArtworkPath();
         }
         else {
            MyTunesApp.getIndexStore().loadSongDetails(song);
            path = song.getArtworkPath();
         }
      }

      if (path != null) {
         if (path.equals("tag")) {
            // the artwork is embedded in the music file
            if (song.getPath() != null) {
               ArtworkItem artwork = MyTunesApp.getCacheEntryOrAlt(song.getPath());
               if (artwork != null) {
                  artwork.position = song.getId();
                  bitmap = artwork.bitmap;
               }
               else {
                  // A tag entry already read above is reused, so the file is parsed only once.
                  if (entry == null) {
                     entry = MyTunesApp.getTagEntry(song.getPath());
                  }
                  InputStream is = entry.tag.getArtworkStream();
                  if (is != null) {
                     bitmap = BitmapUtils.decodeSampledStream(is, 400, 400);
                     try {
                        is.close();
                     }
                     catch (Exception e) {
                     }
                  }
               }
            }
         }
         else {
            // See if the artwork is already in the cache
            ArtworkItem artwork = MyTunesApp.getCacheEntryOrAlt(path);
            if (artwork != null) {
               artwork.position = song.getId();
               bitmap = artwork.bitmap;
            }
            else if (new File(path).exists()) {
               bitmap = BitmapUtils.decodeSampledFile(path, 400, 400);
            }
         }
      }

      // Widgets also receive null, which clears their artwork.
      for (MyTunesWidget widget : updater.widgets) {
         if (widget != null) {
            widget.setArtwork(bitmap);
         }
      }

      return bitmap;
   }
}

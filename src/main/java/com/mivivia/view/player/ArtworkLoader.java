/*
 * Loads and caches scaled album artwork. loadArtwork submits an ArtworkTask through an AsyncAction
 * named load_artwork. requestArtworkDownload asks the search index to fetch artwork. cacheArtwork
 * scales a bitmap, or the shared default image, into an ArtworkItem stored in the app cache.
 */
package com.mivivia.view.player;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.mivivia.android.util.AsyncAction;
import com.mivivia.android.util.ErrorCallback;
import com.mivivia.android.util.BitmapUtils;
import com.mivivia.music.library.Song;
import com.mivivia.mytunes.ArtworkItem;
import com.mivivia.mytunes.MyTunesApp;

public final class ArtworkLoader {
    /**
     * Fallback image scaled by cacheArtwork when no bitmap is given; nothing in this class assigns
     * it.
     */
    static Bitmap defaultArtwork = null;
    
    /**
     * Synchronized on the class, so concurrent callers build and submit their tasks one at a time;
     * callback is handed to both the task and the action.
     */
    public static synchronized void loadArtwork(final Song song, final ErrorCallback callback, final int maxWidth, final int maxHeight) {
        ArtworkTask task = new ArtworkTask(song, callback, maxWidth, maxHeight);
        
        AsyncAction action = new AsyncAction(null, callback);

        action.executeNamed("load_artwork", task, "Artwork");
    }

    // Requests artwork only for songs with a known artist and album
    static void requestArtworkDownload(Song song, int id, ErrorCallback callback) {
        // A missing or empty artist or album, or either one equal to "unknown" in any case, means
        // no request is made; for example, artist "Unknown" is skipped.
        if (song != null && song.getArtist() != null && song.getAlbum() != null
                && song.getArtist().length() > 0 && song.getAlbum().length() > 0
                && !song.getArtist().equalsIgnoreCase("unknown") && !song.getAlbum().equalsIgnoreCase("unknown")) {
            MyTunesApp.getSearchIndex().downloadArtwork(song, id, 0, null, callback);
        }
    }

    // Scales the bitmap (or the default artwork when null) and stores the result in the cache
    static ArtworkItem cacheArtwork(Bitmap bitmap, String key, int id, int variant, int width, int height,
            int backgroundWidth, int backgroundHeight) {
        ArtworkItem artwork = null;
        Bitmap scaled;
        Drawable background;
        String cacheKey;
        if (bitmap != null) {
            // A background drawable is built only when backgroundWidth is positive; pass 0 to skip
            // it.
            background = backgroundWidth > 0 ? BitmapUtils.toDrawable(bitmap, backgroundWidth, backgroundHeight) : null;
            scaled = BitmapUtils.scaleBitmap(bitmap, width, height);
            cacheKey = key;
        } else {
            // With no bitmap, every call shares the default_image cache key and gets no
            // background.
            scaled = BitmapUtils.scaleBitmap(defaultArtwork, width, height);
            cacheKey = "default_image";
            background = null;
        }

        // If scaling returns null, nothing is cached and null is returned.
        if (scaled != null) {
            artwork = new ArtworkItem(scaled, id, background, cacheKey, variant);
            String msg = "Saving artwork in cache: " + cacheKey;
            MyTunesApp.putCacheEntry(artwork);
        }

        return artwork;
    }

}

/*
 * Produces the artwork item for one song, returning a cached item when there is one and otherwise
 * decoding a bitmap for the view to wrap. The artwork path comes from the song, else from the
 * index store or the song's tag entry. The value "tag" reads the tag's artwork stream, "none"
 * decodes nothing, and any other value is treated as a file path. The view's default artwork is
 * shared state that the first run fills in.
 */
package com.mivivia.view.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mivivia.android.util.BitmapUtils;
import com.mivivia.music.library.Song;
import com.mivivia.music.util.TagFile;
import com.mivivia.mytunes.ArtworkItem;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.Callable;

final class ArtworkLoadTask implements Callable<Object> {
    final MyTunesPlayerView view;
    private final boolean forceRefresh;
    private final Song song;

    ArtworkLoadTask(MyTunesPlayerView view, Song song, boolean forceRefresh) {
        this.view = view;
        this.song = song;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public final Object call() {
        ArtworkItem result = null;
        Bitmap artworkBitmap = null;
        String artworkPath = song.getArtworkPath();
        TagFile tagFile = null;

        // Decoded once and kept on the view, so later runs reuse it.
        if (view.defaultArtwork == null) {
            view.defaultArtwork = BitmapFactory.decodeResource(view.getResources(), R.drawable.playing);
        }

        if (artworkPath == null) {
            // An indexed song with a URI gets its details filled from the index store; otherwise
            // the tag entry is read and kept so the "tag" branch can reuse it.
            if (!MyTunesApp.isNeverRebuilt() && song.getUri() != null) {
                MyTunesApp.getIndexStore().loadSongDetails(song);
                artworkPath = song.getArtworkPath();
            } else {
                tagFile = MyTunesApp.getTagEntry(song.getPath());
                artworkPath = tagFile.getArtworkPath();
            }
        }

        // Nothing decoded: a forced refresh requests the artwork, and createArtworkItem still
        // runs with a null bitmap and null path.
        if (artworkPath == null) {
            if (forceRefresh) {
                view.requestArtwork(view.currentSong, view.queueVersion);
            }
        } else if (artworkPath.equals("tag")) {
            if (song.getPath() != null) {
                result = MyTunesApp.getCacheEntry(song.getPath(), view.orientationMode);
                if (result != null) {
                    // The cache is keyed by path and orientation mode, so position is overwritten
                    // with this song's id before return.
                    result.position = song.getId();
                    String logMsg = "Using cached artwork: " + song.getPath();
                    return result;
                }

                if (tagFile == null) {
                    tagFile = MyTunesApp.getTagEntry(song.getPath());
                }

                InputStream artworkStream = tagFile.tag.getArtworkStream();
                if (artworkStream != null) {
                    // Decoded with an 800 by 800 target; a failed close is ignored so the bitmap
                    // is still used.
                    artworkBitmap = BitmapUtils.decodeSampledStream(artworkStream, 800, 800);
                    try {
                        artworkStream.close();
                    } catch (Exception e) {
                        // Ignore stream close errors
                    }
                }
                // The item is keyed by the song's path instead of "tag"; with no song path, the
                // path stays "tag" and nothing is decoded.
                artworkPath = song.getPath();
            }
        } else if (!artworkPath.equals("none")) {
            result = MyTunesApp.getCacheEntry(artworkPath, view.orientationMode);
            if (result != null) {
                result.position = song.getId();
                String logMsg2 = "Using cached artwork: " + artworkPath;
                return result;
            }
            // A missing file leaves the bitmap null, as the "none" path does, and the item is
            // still created below.
            if ((new File(artworkPath)).exists()) {
                artworkBitmap = BitmapUtils.decodeSampledFile(artworkPath, 800, 800);
            }
        }

        result = view.createArtworkItem(artworkBitmap, artworkPath, song.getId());
        return result;
    }
}

package com.mivivia.view.player;

import android.net.Uri;

import com.mivivia.music.library.MediaStoreUtil;
import com.mivivia.music.library.Song;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Fetches one song by URI and, only when autoPlay is set, loads and prepares it, reporting 101, 102,
 * 104 or 199 to the controller as it goes.
 */
final class SongLoadTask implements Callable<Object> {
    final PlaybackController controller;
    private final Player player;
    private final MediaStoreUtil library;
    private final boolean autoPlay;
    private final Uri uri;

    SongLoadTask(PlaybackController controller, MediaStoreUtil library, Uri songUri, boolean autoPlay, Player player) {
        this.controller = controller;
        this.player = player;
        this.library = library;
        this.uri = songUri;
        this.autoPlay = autoPlay;
    }

    @Override
    public final Object call() throws IOException {
        // State codes: 101 loading, 102 song started, 104 finished, 199 failed
        controller.notifyStateChange(101, PlaybackController.CODE_PLAY);
        Song song = null;

        try {
            song = library.getSong(uri, 1);
            // Without autoPlay, or when no song resolves, only 101 and 104 are sent and the
            // returned song may be null.
            if (autoPlay && song != null) {
                player.load(song);
                controller.notifyStateChange(102, song);
                PlaybackController.onSongStarted(song);
            }

            controller.notifyStateChange(104, song);
            return song;
        } catch (Exception e) {
            // song is still null here when getSong itself threw; the exception is rethrown after
            // the 199 report.
            controller.notifyStateChange(199, song);
            throw e;
        }
    }
}

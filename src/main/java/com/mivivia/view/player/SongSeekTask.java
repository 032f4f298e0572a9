/*
 * Reports 101 with CODE_PAUSE, loads the song, reports 102 and the song start, then seeks. 104
 * follows success, and 199 is sent before a failure is rethrown.
 */
package com.mivivia.view.player;

import com.mivivia.music.library.Song;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Loads and prepares the given song, then seeks; the caller's resultCode is returned instead of the
 * song.
 */
final class SongSeekTask implements Callable<Object> {
    final PlaybackController controller;
    private final Player player;
    private final Song song;
    private final int position;
    private final int resultCode;

    SongSeekTask(PlaybackController controller, Player player, Song song, int position, int resultCode) {
        this.controller = controller;
        this.player = player;
        this.song = song;
        this.position = position;
        this.resultCode = resultCode;
    }

    @Override
    public final Object call() throws IOException {
        // State codes: 101 loading, 102 song started, 104 finished, 199 failed
        controller.notifyStateChange(101, PlaybackController.CODE_PAUSE);

        try {
            player.load(song);
            controller.notifyStateChange(102, song);
            PlaybackController.onSongStarted(song);
            // A position of 0 or less sends no seek.
            if (position > 0) {
                player.seekTo(position);
            }
        } catch (Exception e) {
            controller.notifyStateChange(199, song);
            throw e;
        }

        controller.notifyStateChange(104, song);
        // Returned boxed as an Integer whatever the song, since the load path has either succeeded
        // or thrown by now.
        return resultCode;
    }
}

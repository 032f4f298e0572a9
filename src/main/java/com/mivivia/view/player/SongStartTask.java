package com.mivivia.view.player;

import com.mivivia.music.library.Song;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Prepares a song on a given Player without any state codes, so a failure propagates with no 199
 * report.
 */
final class SongStartTask implements Callable<Object> {
    final PlaybackController controller;
    private final Player queue;
    private final Song song;
    private final int result;

    SongStartTask(PlaybackController controller, Player queue, Song song, int result) {
        this.controller = controller;
        this.queue = queue;
        this.song = song;
        this.result = result;
    }

    @Override
    public final Object call() throws IOException {
        // The controller is switched to this Player before anything is loaded on it.
        PlaybackController.prepareEngineFor(controller, queue);
        queue.load(song);
        PlaybackController.onSongStarted(song);
        return result;
    }
}

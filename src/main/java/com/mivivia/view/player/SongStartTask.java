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
    private final Player player;
    private final Song song;
    private final int result;

    SongStartTask(PlaybackController controller, Player player, Song song, int result) {
        this.controller = controller;
        this.player = player;
        this.song = song;
        this.result = result;
    }

    @Override
    public final Object call() throws IOException {
        // The controller is switched to this Player before anything is loaded on it.
        PlaybackController.prepareEngineFor(controller, player);
        player.load(song);
        PlaybackController.onSongStarted(song);
        return result;
    }
}

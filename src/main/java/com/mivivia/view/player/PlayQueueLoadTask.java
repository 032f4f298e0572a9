package com.mivivia.view.player;

import com.mivivia.music.library.Song;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Restores a saved queue by key, prepares its current song and seeks to the queue's count.
 */
final class PlayQueueLoadTask implements Callable<Object> {
    final PlaybackController controller;
    private final Player player;
    private final String songKey;

    PlayQueueLoadTask(PlaybackController controller, String songKey, Player player) {
        this.controller = controller;
        this.player = player;
        this.songKey = songKey;
    }

    @Override
    public final Object call() throws IOException {
        // State codes: 101 loading, 102 song started, 104 finished, 199 failed
        controller.notifyStateChange(101, PlaybackController.CODE_ERROR);
        PlayQueue playQueue = PlaybackController.loadSongList(songKey);

        // A null restore skips playback but still reports 104 with null and returns null.
        if (playQueue != null) {
            try {
                Song currentSong = playQueue.resolveCurrentSong();
                if (currentSong != null) {
                    player.load(currentSong);
                    controller.notifyStateChange(102, currentSong);
                    PlaybackController.onSongStarted(currentSong);
                    // The seek comes after the load, with the queue's count field as the position.
                    player.seekTo(playQueue.count);
                }
            } catch (Exception e) {
                controller.notifyStateChange(199, playQueue);
                throw e;
            }
        }

        controller.notifyStateChange(104, playQueue);
        return playQueue;
    }
}

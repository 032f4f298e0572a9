/*
 * Loads a playlist and reports progress through controller.notifyStateChange: 101 first, 102 once
 * a song is chosen, then 104 with the list, or 199 with whatever was loaded so far before the
 * exception is rethrown. The returned list may be null.
 */
package com.mivivia.view.player;

import com.mivivia.music.library.Song;
import com.mivivia.mytunes.MyTunesApp;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Resolves a playlist, fixes the controller's start index and, when startPlaying is set, prepares
 * the song at that index.
 */
final class PlaylistLoadTask implements Callable<Object> {
    final PlaybackController controller;
    private final Player player;
    private final String playlistName;
    private final int playlistId;
    private final int startIndex;
    private final boolean startPlaying;

    PlaylistLoadTask(PlaybackController controller, String playlistName, int playlistId, int startIndex, boolean startPlaying, Player player) {
        this.controller = controller;
        this.player = player;
        this.playlistName = playlistName;
        this.playlistId = playlistId;
        this.startIndex = startIndex;
        this.startPlaying = startPlaying;
    }

    @Override
    public final Object call() throws Exception {
        // State codes: 101 loading, 102 song started, 104 finished, 199 failed
        controller.notifyStateChange(101, PlaybackController.CODE_STOP);
        ArrayList<Song> playlistSongs = null;
        String logMessage = "Loading playlist: " + playlistName;

        try {
            // Id -98 takes the controller's pending list and pending start, then clears the
            // pending list, mode and start, so a later run with -98 finds them empty.
            if (playlistId == -98) {
                playlistSongs = controller.pendingList;
                controller.loadStartIndex = controller.pendingStart;
                PlaybackController.clearPendingList(controller);
                PlaybackController.clearPendingMode(controller);
                PlaybackController.clearPendingStart(controller);
            } else {
                playlistSongs = (ArrayList<Song>) MyTunesApp.getSongLibrary().createLoadTask(playlistName, null, false).call();
                // Out-of-range starts fall back to 0: startIndex 7 with 5 songs gives 0, and a
                // null list also gives 0.
                controller.loadStartIndex = (playlistSongs == null || startIndex < 0 || startIndex >= playlistSongs.size()) ? 0 : startIndex;
            }

            if (startPlaying && playlistSongs != null && playlistSongs.size() > 0) {
                Song firstSong = playlistSongs.get(controller.loadStartIndex);
                // 102 is sent before the player load here, so a failing load follows a 102 with
                // 199.
                controller.notifyStateChange(102, firstSong);
                player.load(firstSong);
                PlaybackController.onSongStarted(firstSong);
            }
        } catch (Exception e) {
            controller.notifyStateChange(199, playlistSongs);
            throw e;
        }

        controller.notifyStateChange(104, playlistSongs);
        return playlistSongs;
    }
}

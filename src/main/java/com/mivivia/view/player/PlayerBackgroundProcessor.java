/*
 * Background processor for player work; saveSongListPosition posts a position-save task to it.
 */
package com.mivivia.view.player;

import com.mivivia.android.util.BackgroundProcessor;

/**
 * Allows parallel processing of MyTunes operations
 */
public final class PlayerBackgroundProcessor extends BackgroundProcessor {
    public PlayerBackgroundProcessor() {
        super("PlayerBackgroundProcessor", 12);
    }

    /**
     * Queues the save instead of writing inline. isPlaylist becomes the task's multiList flag,
     * which picks the named-list update when listName is non-null.
     */
    public final void saveSongListPosition(String listName, boolean isPlaylist, int track, int position) {
        post(new SaveSongListPositionTask(this, isPlaylist, listName, track, position));
    }

}

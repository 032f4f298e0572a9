/*
 * Inserts a type 3 song list named listName through the index store, with the given track index,
 * position and song id string. mode is always false, so the flag argument is always 0.
 */
package com.mivivia.view.player;

import com.mivivia.mytunes.MyTunesApp;

final class SongListInsertTask implements Runnable {
    final PlayerBackgroundProcessor processor;
    
    private final String listName;
    private final boolean mode;
    private final int trackIndex;
    private final int trackPosition;
    private final String songIds;

    SongListInsertTask(PlayerBackgroundProcessor processor, String listName, int trackIndex, int trackPosition, String songIds) {
        super();
        this.processor = processor;
        this.listName = listName;
        mode = false;
        this.trackIndex = trackIndex;
        this.trackPosition = trackPosition;
        this.songIds = songIds;
    }

    @Override
    public final void run() {
        MyTunesApp.getIndexStore().insertSongList(3, listName, mode ? 1 : 0, trackIndex, trackPosition, songIds);
    }
}

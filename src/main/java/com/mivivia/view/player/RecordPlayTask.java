package com.mivivia.view.player;

import com.mivivia.mytunes.MyTunesApp;

final class RecordPlayTask implements Runnable {
    final PlayerBackgroundProcessor processor;
    
    private final int songId;

    RecordPlayTask(PlayerBackgroundProcessor processor, int songId) {
        super();
        this.processor = processor;
        this.songId = songId;
    }

    @Override
    public final void run() {
        // Records one play for songId in the index store. Errors are not caught here.
        MyTunesApp.getIndexStore().recordPlay(songId);
    }
}

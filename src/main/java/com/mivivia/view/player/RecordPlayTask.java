package com.mivivia.view.player;

import com.mivivia.mytunes.MyTunesApp;

final class SelectSongListTask implements Runnable {
    final PlayerBackgroundProcessor processor;
    
    private final int listId;

    SelectSongListTask(PlayerBackgroundProcessor processor, int listId) {
        super();
        this.processor = processor;
        this.listId = listId;
    }

    @Override
    public final void run() {
        // Records one play for listId in the index store. Errors are not caught here.
        MyTunesApp.getIndexStore().recordPlay(listId);
    }
}

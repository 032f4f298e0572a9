package com.mivivia.music.library;

import com.mivivia.mytunes.MyTunesApp;

import java.util.ArrayList;
import java.util.concurrent.Callable;

final class QueryByNameTask implements Callable {
    final LibraryLoader owner;
    private final boolean persist;
    private final String sortKey;
    private final String key;

    QueryByNameTask(LibraryLoader owner, String key, boolean persist, String sortKey) {
        this.owner = owner;
        this.key = key;
        this.persist = persist;
        this.sortKey = sortKey;
    }

    @Override
    public final Object call() {
        ArrayList songs = this.owner.library.getSongs(this.key);
        Object result = songs;
        // The songs are persisted to the index only when asked.
        if (this.persist) {
            MyTunesApp.getIndexStore().loadRatings(songs);
        }
        // A non-null sortKey is the name the playlist is saved under. The saved result replaces
        // the list.
        if (this.sortKey != null) {
            return this.owner.library.savePlaylist(this.sortKey, songs);
        }
        return result;
    }
}

/*
 * Returns the given song list as the task result, first having the index store load ratings for it
 * when persist is set.
 */
package com.mivivia.music.library;

import com.mivivia.mytunes.MyTunesApp;

import java.util.ArrayList;
import java.util.concurrent.Callable;

final class CacheListTask implements Callable {
    final LibraryLoader owner;
    private final boolean persist;
    private final ArrayList songs;

    CacheListTask(LibraryLoader owner, boolean persist, ArrayList songs) {
        this.owner = owner;
        this.persist = persist;
        this.songs = songs;
    }

    @Override
    public final Object call() {
        // The same list object is returned whether or not ratings were loaded.
        if (this.persist) {
            MyTunesApp.getIndexStore().loadRatings(this.songs);
        }
        return this.songs;
    }
}

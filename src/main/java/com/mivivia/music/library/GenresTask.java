/*
 * Callable that fetches the genre list from the app-wide index store when run; it takes no
 * per-call argument.
 */
package com.mivivia.music.library;

import com.mivivia.mytunes.MyTunesApp;

import java.util.concurrent.Callable;

final class GenresTask implements Callable {
    final LibraryLoader owner;

    GenresTask(LibraryLoader owner) {
        this.owner = owner;
    }

    @Override
    public final Object call() {
        // Returns the index store's genres.
        return MyTunesApp.getIndexStore().getGenres();
    }
}

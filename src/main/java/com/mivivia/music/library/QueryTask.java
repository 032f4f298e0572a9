/*
 * Fetches playlist songs for a numeric type, ordered by the comparator, and loads their ratings
 * when useCache is set. It returns that list or, when key is non-null, the playlist saved under
 * that key.
 */
package com.mivivia.music.library;

import com.mivivia.mytunes.MyTunesApp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.Callable;

final class QueryTask implements Callable {
    private final Comparator comparator;
    private final String key;
    final LibraryLoader owner;
    private final int type;
    private final boolean useCache;

    QueryTask(LibraryLoader owner, int type, Comparator comparator, boolean useCache, String key) {
        this.owner = owner;
        this.type = type;
        this.comparator = comparator;
        this.useCache = useCache;
        this.key = key;
    }

    @Override
    public final Object call() {
        ArrayList songs = this.owner.library.getPlaylistSongs(this.type, this.comparator);
        // Ratings are never loaded for the smartListId type, even when useCache is set.
        if (this.useCache && this.type != MediaStoreUtil.smartListId) {
            MyTunesApp.getIndexStore().loadRatings(songs);
        }
        if (this.key != null) {
            return this.owner.library.savePlaylist(this.key, songs);
        }
        return songs;
    }
}

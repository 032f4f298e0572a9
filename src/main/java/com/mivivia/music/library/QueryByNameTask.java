/*
 * Fetches the songs stored under key from the owner's library and loads their ratings when persist
 * is set. It returns either that list or, when a playlist name was given, the saved playlist.
 */
package com.mivivia.music.library;

import com.mivivia.mytunes.MyTunesApp;

import java.util.ArrayList;
import java.util.concurrent.Callable;

final class QueryByNameTask implements Callable {
    final LibraryLoader owner;
    private final boolean persist;
    private final String playlistName;
    private final String key;

    QueryByNameTask(LibraryLoader owner, String key, boolean persist, String playlistName) {
        this.owner = owner;
        this.key = key;
        this.persist = persist;
        this.playlistName = playlistName;
    }

    @Override
    public final Object call() {
        // Ratings are loaded before saving, so a saved playlist holds the rated songs.
        ArrayList songs = this.owner.library.getSongs(this.key);
        if (this.persist) {
            MyTunesApp.getIndexStore().loadRatings(songs);
        }
        // A non-null playlistName is the name the playlist is saved under. The saved result replaces
        // the list.
        if (this.playlistName != null) {
            return this.owner.library.savePlaylist(this.playlistName, songs);
        }
        return songs;
    }
}

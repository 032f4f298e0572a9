/*
 * Loads a playlist's file by its name and saves those songs as a playlist under its title,
 * returning what savePlaylist returns.
 */
package com.mivivia.music.library;

import java.util.Comparator;
import java.util.concurrent.Callable;

public final class PlaylistSortTask implements Callable {
    private final Comparator comparator;
    final LibraryLoader owner;
    private final Playlist playlist;

    public PlaylistSortTask(LibraryLoader owner, Playlist playlist, Comparator comparator) {
        this.owner = owner;
        this.playlist = playlist;
        this.comparator = comparator;
    }

    @Override
    public final Object call() {
        // getName locates the file to load, while getTitle names the saved result.
        return this.owner.library.savePlaylist(this.playlist.getTitle(), this.owner.library.loadPlaylistFile(this.playlist.getName()));
    }
}

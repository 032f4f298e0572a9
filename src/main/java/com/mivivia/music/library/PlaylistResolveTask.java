/*
 * Resolves a playlist into a task result by trying three paths in order. An indexed playlist has
 * its smartlist run against the owner's library and is returned. Otherwise, a playlist whose
 * refreshed count is above zero is returned as is. Failing both, the playlist's songs are fetched
 * in comparator order and saved under key.
 */
package com.mivivia.music.library;

import com.mivivia.mytunes.MyTunesApp;

import java.util.Comparator;
import java.util.concurrent.Callable;

final class PlaylistResolveTask implements Callable {
    final LibraryLoader owner;
    private final Comparator comparator;
    private final String key;
    private final Playlist playlist;

    PlaylistResolveTask(LibraryLoader owner, Playlist playlist, Comparator comparator, String key) {
        this.owner = owner;
        this.playlist = playlist;
        this.comparator = comparator;
        this.key = key;
    }

    @Override
    public final Object call() {
        Playlist result;
        if (MyTunesApp.isIndexed(this.playlist.getId())) {
            MyTunesApp.getIndexStore().runSmartlist(this.playlist.getId(), this.owner.library);
            result = this.playlist;
        } else if (this.owner.library.refreshPlaylistCount(this.playlist) > 0) {
            result = this.playlist;
        } else {
            result = this.owner.library.savePlaylist(this.key, this.owner.library.getPlaylistSongs(this.playlist.getId(), this.comparator));
        }
        return result;
    }
}

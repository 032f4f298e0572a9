/*
 * Background task that deletes a playlist by id via the loader's library. The constructor fixes
 * queryResult to true, so call() returns the playlists re-queried with where, not the boxed delete
 * count.
 */
package com.mivivia.music.library;

import java.util.concurrent.Callable;

public final class DeletePlaylistTask implements Callable {

    final LibraryLoader loader;
    private final int playlistId;
    private final boolean queryResult;
    private final String where;

    public DeletePlaylistTask(LibraryLoader loader, int playlistId, String where) {
        this.loader = loader;
        this.playlistId = playlistId;
        this.queryResult = true;
        this.where = where;
    }

    @Override
    public final Object call() {
        int count = loader.library.deletePlaylist(this.playlistId);
        return queryResult ?
                loader.library.getPlaylists(where)
                : Integer.valueOf(count);
    }
}

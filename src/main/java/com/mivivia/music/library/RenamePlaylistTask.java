/*
 * Callable that renames one playlist in the owner's library, then returns a fresh playlist query
 * instead of the rename count.
 */
package com.mivivia.music.library;

import java.util.concurrent.Callable;

public final class RenamePlaylistTask implements Callable {
    final LibraryLoader owner;
    /**
     * The only constructor sets this to true, which makes call() return the query result rather
     * than the count.
     */
    private final boolean preferName;
    private final String newName;
    private final int playlistId;
    /**
     * Passed to getPlaylists after the rename finishes, so the returned list reflects the new
     * name.
     */
    private final String fallbackName;

    public RenamePlaylistTask(LibraryLoader owner, int playlistId, String newName, String fallbackName) {
        this.owner = owner;
        this.playlistId = playlistId;
        this.newName = newName;
        this.preferName = true;
        this.fallbackName = fallbackName;
    }

    @Override
    public final Object call() {
        // The rename always runs first. preferName is always true, so the playlists for
        // fallbackName are what gets returned.
        int count = this.owner.library.renamePlaylist(this.playlistId, this.newName);
        if (this.preferName) {
            return this.owner.library.getPlaylists(this.fallbackName);
        }
        return Integer.valueOf(count);
    }
}

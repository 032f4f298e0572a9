/*
 * Callable that looks up album groups in the owner's library for a single key, so the query can
 * run as a queued background task.
 */
package com.mivivia.music.library;

import java.util.concurrent.Callable;

public final class AlbumGroupsTask implements Callable {
    final LibraryLoader owner;
    private final String key;

    public AlbumGroupsTask(LibraryLoader owner, String key) {
        this.owner = owner;
        this.key = key;
    }

    @Override
    public final Object call() {
        // Returns the album groups found for the key.
        return this.owner.library.getAlbumGroups(this.key);
    }
}

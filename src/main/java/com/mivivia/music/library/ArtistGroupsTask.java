/*
 * Callable that asks the owner's library for the artist groups matching one title, so the lookup
 * can run as a queued background task.
 */
package com.mivivia.music.library;

import java.util.concurrent.Callable;

public final class ArtistGroupsTask implements Callable {
    final LibraryLoader owner;
    private final String title;

    public ArtistGroupsTask(LibraryLoader owner, String title) {
        this.owner = owner;
        this.title = title;
    }

    @Override
    public final Object call() {
        // Returns the artist groups found for the title.
        return this.owner.library.getArtistGroups(this.title);
    }
}

/*
 * Callable that fetches the albums for one name from the owner's library when run, and returns
 * that lookup result as is.
 */
package com.mivivia.music.library;

import java.util.concurrent.Callable;

public final class AlbumsTask implements Callable {
    final LibraryLoader owner;
    private final String name;

    public AlbumsTask(LibraryLoader owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    @Override
    public final Object call() {
        // Returns the albums found for the name.
        return this.owner.library.getAlbums(this.name);
    }
}

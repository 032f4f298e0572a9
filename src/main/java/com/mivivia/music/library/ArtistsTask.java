package com.mivivia.music.library;

import java.util.concurrent.Callable;

/**
 * Task that queries the library by the given path.
 */
public final class ArtistsTask implements Callable {

    final LibraryLoader loader;
    private final String path;
    
    public ArtistsTask(LibraryLoader loader, String path) {
        this.loader = loader;
        this.path = path;
    }

    @Override
    public final Object call() {
        // Returns the library's artists for this path.
        return loader.library.getArtists(path);
    }
}

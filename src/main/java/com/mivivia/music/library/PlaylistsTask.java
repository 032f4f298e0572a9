package com.mivivia.music.library;

import java.util.concurrent.Callable;

/**
 * Task that loads the playlists for the given path.
 */
public final class PlaylistsTask implements Callable {

    final LibraryLoader loader;
    private final String path;
    
    public PlaylistsTask(LibraryLoader loader, String path) {
        this.loader = loader;
        this.path = path;
    }

    @Override
    public final Object call() {
        // Returns the library's playlists for this path without changes.
        return loader.library.getPlaylists(path);
    }
}

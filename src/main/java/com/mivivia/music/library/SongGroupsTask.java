package com.mivivia.music.library;

import java.util.concurrent.Callable;

/**
 * Task that loads the song groups for the given path.
 */
public final class SongGroupsTask implements Callable {

    final LibraryLoader loader;
    private final String path;
    
    public SongGroupsTask(LibraryLoader loader, String path) {
        this.loader = loader;
        this.path = path;
    }

    @Override
    public final Object call() {
        // Returns the library's song groups for this path without changes.
        return loader.library.getSongGroups(path);
    }
}

/*
 * Background task whose call() returns the result of the loader's library getPlaylists() call made
 * without a path argument.
 */
package com.mivivia.music.library;

import java.util.concurrent.Callable;

public final class AllPlaylistsTask implements Callable {

    final LibraryLoader loader;
    
    public AllPlaylistsTask(LibraryLoader loader) {
        this.loader = loader;
    }

    @Override
    public final Object call() {
        return loader.library.getPlaylists();
    }
}

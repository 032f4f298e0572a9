/*
 * Package-private background task that asks the loader's library to find the song for one file,
 * passing the media-store flag and a fixed limit of three attempts.
 */
package com.mivivia.music.library;

import java.io.File;
import java.util.concurrent.Callable;

final class FileLoadTask implements Callable {

    final LibraryLoader loader;
    private final File file;
    private final boolean checkMediaStore;
    private final int maxAttempts;

    FileLoadTask(LibraryLoader loader, File file, boolean checkMediaStore) {
        this.loader = loader;
        this.file = file;
        this.checkMediaStore = checkMediaStore;
        this.maxAttempts = 3;
    }

    @Override
    public final Object call() {
        return loader.library.findSong(file, checkMediaStore, maxAttempts);
    }
}

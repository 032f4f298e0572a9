/*
 * Package-private background task that fetches the song for a content URI from the loader's
 * library, allowing at most three attempts.
 */
package com.mivivia.music.library;

import android.net.Uri;

import java.util.concurrent.Callable;

final class UriLoadTask implements Callable {

    final LibraryLoader loader;
    private final Uri uri;
    private final int maxAttempts;

    UriLoadTask(LibraryLoader loader, Uri uri) {
        this.loader = loader;
        this.uri = uri;
        this.maxAttempts = 3;
    }

    @Override
    public final Object call() {
        return loader.library.getSong(uri, maxAttempts);
    }
}

/*
 * Clears the owner's library on a worker and returns TRUE once clearLibrary completes without
 * throwing.
 */
package com.mivivia.music.library;

import java.util.concurrent.Callable;

public final class ReloadTask implements Callable {
    final LibraryLoader owner;

    public ReloadTask(LibraryLoader owner) {
        this.owner = owner;
    }

    @Override
    public final Object call() {
        this.owner.library.clearLibrary();
        return Boolean.TRUE;
    }
}

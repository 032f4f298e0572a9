/*
 * Runs MediaStoreUtil.refreshSettings on a worker and returns TRUE once it completes without
 * throwing.
 */
package com.mivivia.music.library;

import java.util.concurrent.Callable;

public final class RefreshTask implements Callable {
    final LibraryLoader owner;

    public RefreshTask(LibraryLoader owner) {
        this.owner = owner;
    }

    @Override
    public final Object call() {
        MediaStoreUtil.refreshSettings();
        return Boolean.TRUE;
    }
}

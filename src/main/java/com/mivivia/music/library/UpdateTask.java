/*
 * Has the owner's library sync its playlists, passing the host along as the callback, and returns
 * TRUE after syncPlaylists returns.
 */
package com.mivivia.music.library;

import com.mivivia.android.util.TaskHost;

import java.util.concurrent.Callable;

public final class UpdateTask implements Callable {
    private final TaskHost callback;
    final LibraryLoader owner;

    public UpdateTask(LibraryLoader owner, TaskHost callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final Object call() {
        this.owner.library.syncPlaylists(this.callback);
        return Boolean.TRUE;
    }
}

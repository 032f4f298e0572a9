package com.mivivia.music.library;

import com.mivivia.android.util.PlaybackController;

import java.util.concurrent.Callable;

public final class UpdateTask implements Callable {
    private final PlaybackController callback;
    final LibraryLoader owner;

    public UpdateTask(LibraryLoader owner, PlaybackController callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final Object call() {
        // Syncs the playlists, reporting through the callback, and always returns TRUE.
        this.owner.library.syncPlaylists(this.callback);
        return Boolean.TRUE;
    }
}

package com.mivivia.music.library;

import java.util.concurrent.Callable;

public final class RenamePlaylistTask implements Callable {
    final LibraryLoader owner;
    private final boolean preferName;
    private final String key;
    private final int mode;
    private final String fallbackName;

    public RenamePlaylistTask(LibraryLoader owner, int mode, String key, String fallbackName) {
        this.owner = owner;
        this.mode = mode;
        this.key = key;
        this.preferName = true;
        this.fallbackName = fallbackName;
    }

    @Override
    public final Object call() {
        // The rename always runs first. preferName is always true, so the playlists for
        // fallbackName are what gets returned.
        int i = this.owner.library.renamePlaylist(this.mode, this.key);
        if (this.preferName) {
            return this.owner.library.getPlaylists(this.fallbackName);
        }
        return Integer.valueOf(i);
    }
}

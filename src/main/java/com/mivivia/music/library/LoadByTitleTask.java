package com.mivivia.music.library;

import java.util.concurrent.Callable;

public final class LoadByTitleTask implements Callable {
    final LibraryLoader owner;
    private final String title;

    public LoadByTitleTask(LibraryLoader owner, String title) {
        this.owner = owner;
        this.title = title;
    }

    @Override
    public final Object call() {
        // Returns the artist groups found for the title.
        return this.owner.library.getArtistGroups(this.title);
    }
}

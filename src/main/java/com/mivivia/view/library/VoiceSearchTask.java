/*
 * Callable that runs parseVoiceCommand on the phrases it was built with and returns the display
 * found, or null when no search matched.
 */
package com.mivivia.view.library;

import java.util.ArrayList;
import java.util.concurrent.Callable;

final class VoiceSearchTask implements Callable {
    final BrowseQueries owner;
    private final ArrayList phrases;

    VoiceSearchTask(BrowseQueries queries, ArrayList commands) {
        this.owner = queries;
        this.phrases = commands;
    }

    @Override
    public final Object call() {
        return owner.parseVoiceCommand(phrases);
    }
}

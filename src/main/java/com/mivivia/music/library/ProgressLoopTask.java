/*
 * Walks a song list on a worker, loading each song's artwork and reporting progress through
 * CallbackTask.deliverResult. It returns FALSE if the display stops being busy or the host is no
 * longer created, and TRUE otherwise.
 */
package com.mivivia.music.library;

import com.mivivia.android.util.CallbackTask;
import com.mivivia.android.util.TaskHost;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.view.library.MediaObjectDisplay;

import java.util.ArrayList;

final class ProgressLoopTask extends CallbackTask {
    final LibraryLoader owner;
    private final MediaObjectDisplay progressView;
    private final TaskHost listener;
    private final ArrayList songs;

    ProgressLoopTask(LibraryLoader owner, ArrayList songs, MediaObjectDisplay progressView, TaskHost listener) {
        this.owner = owner;
        this.songs = songs;
        this.progressView = progressView;
        this.listener = listener;
    }

    @Override
    public final Object call() {
        // Loads artwork for each song and delivers FALSE after each item and TRUE after each pass.
        // Passes repeat while an index rebuild is running (rebuildRunning reads true).
        Boolean result = Boolean.TRUE;
        boolean running = true;
        while (running) {
            // The flag is read before each pass, so a rebuild that ends mid-pass still causes one
            // more full pass.
            running = MyTunesApp.getIndexer().rebuildRunning.get();
            for (int it = 0; it < this.songs.size(); it++) {
                ((MediaItem) this.songs.get(it)).getArtwork(true);
                // After this break, the pass's TRUE below is still delivered before the loop
                // exits.
                if ((this.progressView != null && !this.progressView.isBusy()) || (this.listener != null && !this.listener.isCreated())) {
                    result = Boolean.FALSE;
                    running = false;
                    break;
                }
                // A resort starts a new pass from index 0 even if no rebuild is running, and that
                // pass rereads the rebuild flag.
                if (this.progressView != null && this.progressView.takeResorted()) {
                    running = true;
                    break;
                }
                deliverResult(Boolean.FALSE);
            }
            deliverResult(Boolean.TRUE);
        }
        return result;
    }
}

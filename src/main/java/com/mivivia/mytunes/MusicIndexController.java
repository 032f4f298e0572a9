/*
 * Starts the indexing service with the requested operation type. The listener and error callback
 * are kept in atomic references so another thread can read them. notifyProgress forwards stage,
 * percent and track count only while a listener is set and reports itself active. rebuildRunning,
 * cancelRequested and operation are state for other code, and startIndexing clears cancelRequested
 * before each start.
 */
package com.mivivia.mytunes;

import android.content.Context;
import android.content.Intent;

import com.mivivia.android.util.ErrorCallback;
import com.mivivia.music.index.MusicIndexService;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class MusicIndexController {

    public AtomicReference listener = new AtomicReference();
    public AtomicReference callback = new AtomicReference();
    public AtomicBoolean rebuildRunning = new AtomicBoolean(false);
    public AtomicBoolean cancelRequested = new AtomicBoolean(false);
    public int operation = -1;

    private Context context = null;

    public MusicIndexController(Context context) {
        this.context = context;
    }

    public final void startIndexing(int type, IndexingCallback listener, ErrorCallback errorCallback) {
        this.callback.set(errorCallback);
        this.listener.set(listener);
        this.cancelRequested.set(false);

        Intent intent = new Intent(this.context, MusicIndexService.class);
        // The service reads the operation type from this extra key, so the key must match on both
        // sides.
        intent.putExtra("MusicIndexService_IndexingOperation", type);
        this.context.startService(intent);
    }

    public final void setRebuildRunning(boolean running, int operation) {
        this.operation = operation;
        this.rebuildRunning.set(running);
    }

    public final void notifyProgress(int stage, int trackCount, int percent) {
        final IndexingCallback listener = (IndexingCallback)this.listener.get();
        if (listener != null && listener.isActive()) {
            listener.setStage(stage);
            listener.setPercent(percent);
            listener.setTrackCount(trackCount);
        }
    }
}

/*
 * Runs the index store's rebuildIndex in the background for the given operation, reporting
 * progress through the listener, and returns its result, which the service's onError treats as
 * failure when it is a negative Integer.
 */
package com.mivivia.music.index;

import com.mivivia.android.util.TaskHost;
import com.mivivia.music.library.MediaStoreUtil;

import java.util.concurrent.Callable;

final class RebuildIndexTask implements Callable {
	final IndexActions tasks;
	private final TaskHost listener;
	private final MediaStoreUtil library;
	private final int operation;
	
	RebuildIndexTask(IndexActions tasks, TaskHost listener, MediaStoreUtil library, int operation) {
		this.tasks = tasks;
		this.listener = listener;
		this.library = library;
		this.operation = operation;
	}
	
	public final Object call() {
		return tasks.database.rebuildIndex(listener, library, operation);
	}
}

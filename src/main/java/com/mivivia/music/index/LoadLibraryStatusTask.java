/*
 * Builds the ViewState used at start-up. firstRun is 0 without a refresh, 1 when the last rebuild
 * time is below 1 (never rebuilt, or reset to 0) and 2 otherwise; error reflects a pending crash
 * report and singlePane the app's state flag.
 */
package com.mivivia.music.index;

import com.mivivia.music.library.MediaStoreUtil;
import com.mivivia.mytunes.CrashReporter;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.view.library.ViewState;

import java.util.concurrent.Callable;

final class LoadLibraryStatusTask implements Callable {
	final IndexActions tasks;
	private final boolean refresh;
	private final MediaStoreUtil library;
	
	LoadLibraryStatusTask(IndexActions tasks, boolean refresh, MediaStoreUtil library) {
		this.tasks = tasks;
		this.refresh = refresh;
		this.library = library;
	}
	
	public final Object call() {
		boolean error = CrashReporter.hasErrorReport();
		int firstRun = 0;
		if (refresh) {
			// opens the index database
			tasks.database.getDatabase();
			firstRun = (MyTunesApp.lastRebuildTime < 1L) ? 1 : 2;
		}
		boolean singlePane = MyTunesApp.isStateActive();
		return new ViewState(firstRun, error, singlePane);
	}
}

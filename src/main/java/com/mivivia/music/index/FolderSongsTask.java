package com.mivivia.music.index;

import java.util.concurrent.Callable;

/**
 * The operation is fixed at 3 for every instance; the path is passed on unchanged.
 */
public final class FolderSongsTask implements Callable {
	final IndexActions tasks;
	private final int operation;
	private final String path;
	
	public FolderSongsTask(IndexActions tasks, String path) {
		this.tasks = tasks;
		this.operation = 3;
		this.path = path;
	}
	
	public final Object call() {
		return tasks.database.deleteSongList(operation, path);
	}
}

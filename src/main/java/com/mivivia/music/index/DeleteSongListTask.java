package com.mivivia.music.index;

import java.util.concurrent.Callable;

/**
 * The list type is fixed at 3 for every instance; the name is passed on unchanged.
 */
public final class DeleteSongListTask implements Callable {
	final IndexActions tasks;
	private final int listType;
	private final String name;
	
	public DeleteSongListTask(IndexActions tasks, String name) {
		this.tasks = tasks;
		this.listType = 3;
		this.name = name;
	}
	
	public final Object call() {
		return tasks.database.deleteSongList(listType, name);
	}
}

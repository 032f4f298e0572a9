/*
 * Sorts the given song list in place with SongSorter using the given order, then returns
 * Boolean.TRUE as the task's result.
 */
package com.mivivia.music.index;

import com.mivivia.music.library.SongSorter;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class SortSongsTask implements Callable {
	final IndexActions tasks;
	private final ArrayList songs;
	private final int order;
	
	public SortSongsTask(IndexActions tasks, ArrayList songs, int order) {
		this.tasks = tasks;
		this.songs = songs;
		this.order = order;
	}
	
	public final Object call() {
		SongSorter.sortSongs(songs, order);
		return Boolean.TRUE;
	}
}

package com.mivivia.music.index;

import com.mivivia.music.library.SongSorter;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Ordering is left to SongSorter.sortSongs on the list that was passed in; the result is always
 * TRUE.
 */
public final class SmartlistUpdateTask implements Callable {
	final IndexActions tasks;
	private final ArrayList songs;
	private final int smartlistId;
	
	public SmartlistUpdateTask(IndexActions tasks, ArrayList songs, int smartlistId) {
		this.tasks = tasks;
		this.songs = songs;
		this.smartlistId = smartlistId;
	}
	
	public final Object call() {
		SongSorter.sortSongs(songs, smartlistId);
		return Boolean.TRUE;
	}
}

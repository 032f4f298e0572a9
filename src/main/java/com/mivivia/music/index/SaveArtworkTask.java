/*
 * Saves the song's artwork through the index store in the background and returns that call's
 * result unchanged.
 */
package com.mivivia.music.index;

import com.mivivia.music.library.Song;

import java.util.concurrent.Callable;

final class SaveArtworkTask implements Callable {
	final IndexActions tasks;
	private final Song song;
	
	SaveArtworkTask(IndexActions tasks, Song song) {
		this.tasks = tasks;
		this.song = song;
	}
	
	public final Object call() {
		return tasks.database.saveArtwork(song);
	}
}

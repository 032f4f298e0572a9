/*
 * Removes one song by path: deletes its row from the song table, asks the media-store helper to
 * delete it, then deletes the file and returns whether that file delete succeeded.
 */
package com.mivivia.music.index;

import com.mivivia.music.library.MediaStoreUtil;

import java.io.File;
import java.util.concurrent.Callable;

public final class DeleteSongTask implements Callable {
	final IndexActions tasks;
	private final String path;
	private final MediaStoreUtil library;
	
	public DeleteSongTask(IndexActions tasks, String path, MediaStoreUtil library) {
		this.tasks = tasks;
		this.path = path;
		this.library = library;
	}
	
	public final Object call() {
		tasks.database.getDatabase().delete("song", "path = ?", new String[] { path });
		library.deleteSong(path);
		return new File(path).delete();
	}
}

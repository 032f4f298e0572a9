/*
 * Receives library items one at a time and writes them into the song table, called in order
 * onStart, onItem per item, then onFinish. Mode 1 clears every update_flag first and deletes rows
 * still unflagged at the end, so only songs seen in this run remain. Modes 1 and 3 group writes
 * into transactions of 100 items, and cancellation is checked after each item.
 */
package com.mivivia.music.index;

import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.mivivia.android.util.TaskHost;
import com.mivivia.android.util.Utils;
import com.mivivia.music.library.LibraryListener;
import com.mivivia.music.library.MediaItem;
import com.mivivia.music.library.Song;
import com.mivivia.mytunes.MyTunesApp;

import java.util.HashSet;

public final class IndexBuilder implements LibraryListener {
	private TaskHost listener = null;
	private int mode = 1;
	private SongIndex database = null;
	private SQLiteStatement insertStatement = null;
	private SQLiteStatement updateStatement = null;
	private boolean useTransactions = true;
	private long startTime = 0;
	
	boolean cancelled = false;
	private int batchCount = 0;
	private int totalIndexed = 0;
	HashSet seenPaths = null;
	
	public IndexBuilder(TaskHost listener, int mode, SongIndex index) {
		this.listener = listener;
		this.mode = mode;
		this.database = index;
		// Transactions are used only in modes 1 and 3.
		this.useTransactions = (mode == 1) || (mode == 3);
	}
	
	public final boolean onStart(int size) {
		listener.setProgressMax(size);
		// Sized at one and a half times the item count, for example 1500 for 1000 items, to leave
		// the set room before it grows.
		seenPaths = new HashSet(size * 3 / 2);
		
		if (mode == 1) {
			// Every flag is cleared so that rows not re-flagged during this run are deleted in
			// onFinish.
			database.getDatabase().execSQL("UPDATE song SET update_flag = 0");
		}
		insertStatement = database.createInsertStatement();
		updateStatement = database.getDatabase().compileStatement("UPDATE song SET update_flag = 1 WHERE song_id = ?");
		startTime = Utils.currentTimeMillis();
		
		database.getDatabase().execSQL("PRAGMA cache_size=4000");
		database.getDatabase().execSQL("PRAGMA synchronous=OFF");
		
		// This transaction is committed and restarted every 100 items in onItem and closed in
		// onFinish.
		if (useTransactions) {
			database.beginTransaction();
		}
		return true;
	}
	
	public final boolean onItem(MediaItem item) {
		try {
			Song song = (Song)item;

			database.importSong(song, insertStatement, updateStatement,
				startTime, mode != 3);
			seenPaths.add(song.getPath());

			// These counts rise only when the import succeeds, so a failing item does not count
			// toward the batch.
			totalIndexed++;
			batchCount++;
			if (batchCount >= 100) {
				if (useTransactions) {
					database.commitTransaction();
					database.beginTransaction();
				}
				batchCount = 0;
			}
		} catch (Exception e) {
			Log.e("IndexBuilder", "Error processing " + item.getTitle() + ".", e);
		}

		listener.stepProgress();
		cancelled = listener.isCancelRequested();
		// Returns false once the host has asked to stop, after the progress step has been
		// recorded.
		return !cancelled;
	}
	
	public final void onFinish() {
		// A cancelled run keeps stale rows and the old rebuild time, except that a cancelled mode
		// 3 run resets the time to 0.
		if (!cancelled) {
			if (mode == 1) {
				database.getDatabase().execSQL("DELETE FROM song WHERE update_flag = 0");
			}
			MyTunesApp.setLastRebuildTime(startTime);
		} else {
			if (mode == 3) {
				MyTunesApp.setLastRebuildTime(0L);
			}
		}

		// Commit errors are swallowed so the SQLite settings are still restored and the statements
		// closed.
		try {
			if (useTransactions) {
				database.commitTransaction();
			}
		} catch (Exception e) {}

		try {
			database.getDatabase().execSQL("PRAGMA cache_size=2000");
			database.getDatabase().execSQL("PRAGMA synchronous=NORMAL");
		} catch (Exception e) {}
		
		if (insertStatement != null) {
			insertStatement.close();
		}
		if (updateStatement != null) {
			updateStatement.close();
		}
	}
	
}

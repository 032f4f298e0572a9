/*
 * Walks folder trees from the given targets and brings the song table up to date for audio files
 * changed since the last scan. Folders are queued in pendingFolders, taken from the front, and
 * their subfolders are added at the back. Each qualifying file is looked up by path, then added or
 * re-imported through one shared insert statement, with writes grouped into transactions in modes
 * 1 and 3. scan() returns how many files it saw and sets cancelled when the host asks to stop.
 */
package com.mivivia.music.index;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.mivivia.android.util.TaskHost;
import com.mivivia.android.util.Utils;
import com.mivivia.music.library.Song;
import com.mivivia.mytunes.Logger;
import com.mivivia.mytunes.MyTunesApp;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;

public final class FolderScanner {
	private LinkedList pendingFolders = new LinkedList();
	private TaskHost listener = null;
	private SongIndex database = null;

	/**
	 * Set when the host asks to stop; the scan still commits, restores the SQLite settings and
	 * closes the statement afterwards.
	 */
	boolean cancelled = false;
	/**
	 * Tracks whether a write batch is open even when transactions are off, so the 40-file batching
	 * logic runs the same way in every mode.
	 */
	private boolean transactionOpen = false;
	private SQLiteStatement insertStatement = null;

	private long startTime = 0;
	
	/**
	 * Zero means every audio file is considered; otherwise only files whose modification time in
	 * milliseconds is later than this.
	 */
	private long lastScanTime = 0;
	private boolean useTransactions = true;
	private HashSet excludedPaths = null;

	public FolderScanner(TaskHost listener, int mode, String[] targets, 
			HashSet excludedPaths, long lastScanTime) {
		this.database = MyTunesApp.getIndexStore();
		this.listener = listener;
		this.excludedPaths = excludedPaths;
		this.lastScanTime = lastScanTime;
		useTransactions = (mode == 1) || (mode == 3);

		for (String target : targets) {
			pendingFolders.add(new File(target));
		}
	}

	public final int scan() {
		int totalIndexed = 0;
		int batchCount = 0;
		insertStatement = database.createInsertStatement();
		startTime = Utils.currentTimeMillis();

		// Enlarges SQLite's page cache and turns off syncing for the bulk write; both are set back
		// to 2000 and NORMAL once the scan ends.
		database.getDatabase().execSQL("PRAGMA cache_size=4000");
		database.getDatabase().execSQL("PRAGMA synchronous=OFF");

		transactionOpen = false;

		try {
			// totalIndexed is still 0 here, so the host gets a maximum of 0, while stepProgress
			// below advances once per folder taken from the queue.
			listener.setProgressMax(totalIndexed);
			while (!pendingFolders.isEmpty()) {
				if (listener.isCancelRequested()) {
					cancelled = true;
					break;
				}
				listener.stepProgress();

				// Taking folders from the front while subfolders join the back gives a
				// breadth-first order.
				File dir = (File)pendingFolders.removeFirst();
				File[] files = dir.listFiles();
				if (files == null) {
					// an unreadable or missing folder is passed over
					continue;
				}
				for (File f : files) {
					// This break only leaves the current folder's loop; the while loop's own check
					// then ends the scan.
					if (listener.isCancelRequested()) {
						cancelled = true;
						break;
					}
					if (f.isDirectory()) {
						pendingFolders.add(f);
					} else {
						// Every non-folder file counts, audio or not, and this count drives both
						// the 40-file batch check and the return value.
						totalIndexed++;

						String ext = Utils.getExtension(f.getName()).toLowerCase();
						if (MyTunesApp.isAudioExtension(ext)) {
							long lastModified = f.lastModified();
							// With lastScanTime 5000, a file modified at 4000 is skipped and one
							// modified at 6000 is processed.
							if (lastScanTime == 0 || lastScanTime < lastModified) {
								String path = f.getPath();
								// An excluded path is skipped before any lookup and also bypasses
								// the batch check further down.
								if (excludedPaths != null && excludedPaths.contains(path)) {
									continue;
								}

								// The batch opens lazily, on the first file needing a lookup, so a
								// pass that finds nothing new never begins a transaction.
								if (!transactionOpen) {
									if (useTransactions) {
										database.beginTransaction();
									}
									transactionOpen = true;
								}

								Song existingSong = null;
								// The first four syncColumns are read as id, date added, artist
								// and album, so that column order must stay as the reads below
								// expect.
								Cursor c = database.getDatabase().query("song", database.syncColumns, "path = ?", new String[] { path }, null, null, null);
								if (c != null) {
									c.moveToFirst();
									if (!c.isAfterLast()) {
										existingSong = new Song();
										existingSong.setMediaId(c.getInt(0));
										existingSong.setDateAdded(c.getLong(1));
										existingSong.setArtist(c.getString(2));
										existingSong.setAlbum(c.getString(3));
										existingSong.setPath(path);
									}
									c.close();
								}

								if (existingSong == null) {
									//song is missing from the index, add it
									try {
										Song song = new Song(f);
										// Import errors are logged per file so one bad file does
										// not end the scan; batchCount still rises.
										database.importSong(song, insertStatement, null, startTime, false);
									} catch (Exception e) {
										String msg = "Error Adding " + path + " to the music library.";
										Logger.logError("FolderScanner", msg, e);
									}
									batchCount++;
								} else {
									// With a stored date_added of 10000, a file time of 10800 is
									// left alone, while 11500 exceeds the 1000 ms margin and is
									// re-imported.
									if (f.lastModified() - existingSong.getDateAdded() > 1000) {
										//song has been modified, update it
										try {
											database.importSong(existingSong, insertStatement, null, startTime, true);
										} catch (Exception e) {
											String msg = "Error Updating " + path + " in the music library.";
											Logger.logError("FolderScanner", msg, e);
										}
										batchCount++;
									}
								}
							}
						} else if (MyTunesApp.isPlaylistExtension(ext)) {
						} else {
						}

						// Commits after every 40th file seen, only if an import happened since the
						// last commit; for example the 40th file with batchCount 3 closes the
						// batch and the next import opens a new one.
						if (totalIndexed % 40 == 0) {
							if (batchCount > 0) {
								if (transactionOpen) {
									if (useTransactions) {
										database.commitTransaction();
									}
									transactionOpen = false;
								}
								batchCount = 0;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			String msg = "Unexpected Error processing music folders.";
			Logger.logError("FolderScanner", msg, e);
		}

		// Commits the open batch, or otherwise any transaction that the index flag or SQLite still
		// reports; failures are swallowed so the settings below are still restored.
		try {
			if (useTransactions) {
				if (transactionOpen) {
					database.commitTransaction();
				} else if (database.inTransaction || database.getDatabase().inTransaction()) {
					database.commitTransaction();
				}
			}
		} catch (Exception e) {}

		try {
			database.getDatabase().execSQL("PRAGMA cache_size=2000");
			database.getDatabase().execSQL("PRAGMA synchronous=NORMAL");
		} catch (Exception e) {}

		if (insertStatement != null) {
			insertStatement.close();
		}

		return totalIndexed;
	}
}

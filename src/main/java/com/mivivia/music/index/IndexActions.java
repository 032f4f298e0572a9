/*
 * Starts index work in the background by wrapping tasks in AsyncAction jobs. The database field is
 * the shared index store that those tasks reach through their tasks reference.
 */
package com.mivivia.music.index;

import com.mivivia.android.util.AsyncAction;
import com.mivivia.android.util.ErrorCallback;
import com.mivivia.android.util.TaskHost;
import com.mivivia.music.library.MediaStoreUtil;
import com.mivivia.music.library.Song;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
import com.mivivia.view.smartlist.Smartlist;

public final class IndexActions {
	final SongIndex database = MyTunesApp.getIndexStore();

	public final void refreshLibrary(ErrorCallback callback, boolean firstRun, String name) {
		// firstRun becomes the task's refresh flag; no host is given, so no waiting or progress
		// text is shown, and the job is queued at priority 1.
		new AsyncAction(null, callback).executeQueued(name, new LoadLibraryStatusTask(this, firstRun, 
			MyTunesApp.getLibraryQuery()), null, null, 1);
	}
	
	/**
	 * listener must not be null here, since its resource strings are read directly, unlike the
	 * null checks in the methods below.
	 */
	public static void createSmartlist(Smartlist smartlist, TaskHost listener, 
		ErrorCallback callback, MediaStoreUtil library) 
	{
		new AsyncAction(listener, callback)
			.executeSilentlyWithProgress("create_smartlist", new SmartlistSaveTask(library, smartlist), 
					listener.getResourceString(R.string.waiting), 
					listener.getResourceString(R.string.saving_smartlist));
	}
	
	public final void runWithProgress(IndexRecord record, TaskHost listener, 
			ErrorCallback callback, String name, int resId, int priority) 
	{
		// Waiting and progress text are built only when a listener exists; otherwise both are
		// passed as null.
		new AsyncAction(listener, callback).executeQueued(name, new IndexEntryTask(this, record), 
			(listener != null)? listener.getResourceString(R.string.waiting) : null,
			(listener != null)? listener.getResourceString(resId) : null, priority);
	}
	
	public final void saveArtwork(Song song, TaskHost listener, ErrorCallback callback) {
		// The progress text has its {title} placeholder replaced by the song's title.
		new AsyncAction(listener, callback).executeQueued("save_artwork", new SaveArtworkTask(this, song), 
				(listener != null)? listener.getResourceString(R.string.waiting) : null, 
				(listener != null)? listener.getResourceString(R.string.saving_artwork).replace("{title}", song.getTitle()) : null, 10);
	}
	
	public final void downloadArtwork(Song song, int selection, int searchType, TaskHost listener, ErrorCallback callback) {
		// searchType becomes the task's source, where 0 searches, positive goes to the next result
		// and negative to the previous, and selection is copied onto the result as its artwork
		// index.
		new AsyncAction(listener, callback).executeWithPriority("download_artwork", new DownloadArtworkTask(this, searchType, song, selection), 
				(listener != null)? listener.getResourceString(R.string.waiting) : null, 
				(listener != null)? listener.getResourceString(R.string.searching_for_artwork) : null, false, 10);
	}
}

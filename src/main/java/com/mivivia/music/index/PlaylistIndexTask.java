package com.mivivia.music.index;

import com.mivivia.music.library.MediaStoreUtil;
import com.mivivia.mytunes.MyTunesApp;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Scheduled task that looks up a library playlist,
 * then records plays for all the selected songs.
 */
public final class PlaylistIndexTask implements Callable
	{
	private final int playlistId;
	final IndexActions owner;
	
	/**
	 * Creates a new play recording task.
	 * @param actions		the database being modified
	 * @param playlistId	the playlist that was chosen
	 */
	public PlaylistIndexTask(IndexActions actions, int playlistId)
		{
		this.owner = actions;
		this.playlistId = playlistId;
		}
	
	/** @see com.mivivia.music.index.SongIndex#recordPlays(ArrayList)*/
	@Override
	public Object call()
		{
		SongIndex database = owner.database;
		// The library query comes from the app, not from the constructor.
		MediaStoreUtil libraryQuery = MyTunesApp.getLibraryQuery();
		
		int count = 0;
		ArrayList songs = libraryQuery.getPlaylistSongs(playlistId);
		// A null song list records nothing, and the task returns 0.
		if (songs!=null)
			count = database.recordPlays(songs);
		
		return Integer.valueOf(count);
		}
	}

package com.mivivia.music.index;

import java.util.concurrent.Callable;

/**
 * Scheduled task that records a single song list.
 */
final class IndexEntryTask implements Callable
	{
	private final IndexRecord entry;
	final IndexActions owner;
	
	/**
	 * Creates a new playlist recording task.
	 * @param actions	the database being modified
	 * @param newEntry	the entry to save
	 */
	IndexEntryTask(IndexActions actions, IndexRecord newEntry)
		{
		this.owner = actions;
		this.entry = newEntry;
		}
	
	/** @see SongIndex#saveSongList(int,String,int,int,int,java.util.ArrayList)*/
	@Override
	public Object call()
		{
		// The active flag is stored as 1 or 0. The same entry is returned after saving.
		owner.database.saveSongList(entry.sourceId, entry.label,
			(entry.active ? 1 : 0), entry.position, entry.count, entry.items);
		return entry;
		}
	}

package com.mivivia.music.index;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Scheduled task that records plays for a list of songs.
 */
public final class IndexListTask implements Callable
	{
	private final ArrayList items;
	final IndexActions owner;

	/**
	 * Creates a new recording task.
	 * @param actions		the database being modified
	 * @param itemList		the songs that were chosen
	 */
	public IndexListTask(IndexActions actions, ArrayList itemList)
		{
		this.owner = actions;
		this.items = itemList;
		}
	
	/** @see com.mivivia.music.index.SongIndex#recordPlays(ArrayList)*/
	@Override
	public Object call()
		{
		// The list reference is held, not copied, so changes made before this runs are seen. The
		// recordPlays result becomes the task result.
		return owner.database.recordPlays(items);
		}
	}

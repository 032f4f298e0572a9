package com.mivivia.music.index;

import java.util.concurrent.Callable;

/**
 * Scheduled task that records a play of a single item.
 */
public final class RecordPlayTask implements Callable
	{
	private final int songId;
	final IndexActions owner;
	
	/**
	 * Creates a new play recording task.
	 * @param actions	the database being modified
	 * @param songId	the item that was chosen
	 */
	public RecordPlayTask(IndexActions actions, int songId)
		{
		this.owner = actions;
		this.songId = songId;
		}
	
	/**
	 * Records a play of the item.
	 */
	@Override
	public Object call()
		{
		// Whatever recordPlay returns becomes the task result unchanged.
		return owner.database.recordPlay(songId);
		}
	}

package com.mivivia.music.index;

import java.util.concurrent.Callable;

/**
 * Scheduled task that records a play of a single item.
 */
public final class RecordPlayTask implements Callable
	{
	private final int itemId;
	final IndexActions owner;
	
	/**
	 * Creates a new play recording task.
	 * @param servlet	the database being modified
	 * @param mediaId	the item that was chosen
	 */
	public RecordPlayTask(IndexActions servlet, int mediaId)
		{
		this.owner = servlet;
		this.itemId = mediaId;
		}
	
	/**
	 * Records a play of the item.
	 */
	@Override
	public Object call()
		{
		// Whatever recordPlay returns becomes the task result unchanged.
		return owner.database.recordPlay(itemId);
		}
	}

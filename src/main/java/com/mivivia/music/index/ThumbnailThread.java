package com.mivivia.music.index;

import com.mivivia.mytunes.Logger;
import com.mivivia.mytunes.MyTunesApp;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Background thread that caches artwork for queued
 * thumbnail requests.
 */
final class ThumbnailThread implements Runnable
	{
	final SongIndex index;
	private final int mode;
	private final BlockingQueue queue;
	private int processed;
	
	/**
	 * Creates a new thumbnail thread.
	 * @param index		the caller
	 * @param queueMode		the queue mode
	 * @param queue			where to obtain work requests
	 */
	ThumbnailThread(SongIndex index, int queueMode, BlockingQueue queue)
		{
		this.index = index;
		this.mode = queueMode;
		this.queue = queue;
		processed = 0;
		}

	/** Thread entry point.*/
	@Override
	public void run()
		{
		// Queue setup; mode 2 runs at a low priority
		if (mode==2)
			android.os.Process.setThreadPriority(18);
		// Modes 1 and 3 batch the image inserts 50 at a time; every other mode turns batching off.
		boolean batchInserts = (mode==1 || mode==3);
		MyTunesApp.getImageDb().setBatchMode((batchInserts ? 50 : 0));
		
		// Service thread
		try
			{	
			// Process queue
			for (;;)
				{
				ThumbnailRequest request;
				try
					{
					// The 2-second timeout returns null when the queue is empty, and the loop just
					// polls again.
					request = (ThumbnailRequest)queue.poll(2000, TimeUnit.MILLISECONDS);
					}
				catch (InterruptedException e)
					{
					// Keep running after an interrupt only while rebuilding
					if (!index.rebuilding.get())
						break;
					// An interrupt during a rebuild is absorbed and polling continues. At any
					// other time it ends the thread.
					request = null;
					}
				// A request with a negative albumId, such as the empty ThumbnailRequest, is the
				// stop signal.
				if (request!=null)
					{
					// A negative album id ends the queue
					if (request.albumId >= 0)
						{
						processed++;
						MyTunesApp.cacheImage(request.albumId, request.artistId, request.year, request.artworkPath, request.songPath, request.forced);
						}
					else
						break;
					}
				}
			}
		catch (Exception e)
			{
			// Any exception ends the loop, but the cleanup below still runs.
			Logger.logError("MusicIndexUtil", "Thumbnail thread encountered an error.", e);
			}
		
		// Clean up
		// The index's worker reference is cleared on every exit path.
		index.workerThread = null;
		MyTunesApp.resetImageDb();
		}
	}

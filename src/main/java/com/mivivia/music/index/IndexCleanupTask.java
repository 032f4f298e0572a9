package com.mivivia.music.index;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.mivivia.android.util.Utils;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.music.library.MediaStoreUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;

/**
 * Scheduled task that maintains the media index.  It goes
 * through the list of index entries, ensures that each 
 * song's audio file still exists and that the index contains
 * the current data.
 */
final class IndexCleanupTask implements Callable
	{
	private final MediaStoreUtil library;
	final IndexActions owner;
	
	/**
	 * Creates a new media index refresh task.
	 * @param actions		the database being maintained
	 * @param libraryQuery	the source of song data
	 */
	IndexCleanupTask(IndexActions actions, MediaStoreUtil libraryQuery)
		{
		this.owner = actions;
		this.library = libraryQuery;
		}

	/**
	 * Executes the refresh.  For each index record:
	 * <ol>
	 * <li>If the file is missing, deletes index record.</li>
	 * <li>If the file was modified at or after the recorded time, updates the record.</li>
	 * </ol>
	 * @return	the number of deleted records
	 */
	public Object call()
		{
		// Both locals stay fixed for the whole pass.
		final SongIndex database = owner.database;
		final MediaStoreUtil library = this.library;
		
		// Start up
		int processed, deleted, updated;
		processed = deleted = updated = 0;
		boolean proceed, paused;
		proceed = true;
		// Clears the pause latch before starting. If another thread sets busy later, each loop
		// stops at its next check.
		database.busy.set(false);
		paused = database.busy.get();
		// Each statement is compiled on first use and closed once at shutdown, so a pass with
		// nothing to delete or update compiles nothing.
		SQLiteStatement deleteStatement = null, updateStatement = null;
		
		// Process songs
		while (proceed && !paused)
			{
			// Create the change queues
			ArrayList<Integer> deleteQueue = new ArrayList<Integer>();
			ArrayList<Integer> updateQueue = new ArrayList<Integer>();
			// These positions follow the order of database.fileColumns, so reordering that array
			// means changing these too.
			final int COL_SONG_ID = 0;
			final int COL_PATH = 1;
			final int COL_LAST_MODIFIED = 2;
	
			// Read out all records
	        Cursor c = database.getDatabase().query("song", 
	        		database.fileColumns,
					null, null, null, null, null);
	        // A null cursor reads no records, so both queues stay empty.
	        if (c!=null)
	        	{
	        	c.moveToFirst();
	        	while (!c.isAfterLast() && !paused)
	    			{
	    			int id = c.getInt(COL_SONG_ID);
	    			String path = c.getString(COL_PATH);
	    			long lastModified = c.getLong(COL_LAST_MODIFIED);
	    			File audioFile = null;
	    			
	    			// Compare lastModified to data store
	    			boolean hasChanged = false, hasFile = false;
	    			// A null or empty path counts as a missing file, so the record is queued for
	    			// deletion.
	    			if (path!=null)
	    				{
	    				if (path.length()>0)
	    					{
	    					audioFile = new File(path);
	    					if (audioFile.exists())
		    					hasFile = true;
	    					}
	    				}
	    			
	    			if (!hasFile)
	    				{
	    				deleteQueue.add(Integer.valueOf(id));
	    				}
	    			else
	    				{
	    				if (audioFile!=null)
	    					{
	    					long curLastModified = audioFile.lastModified();
	    					// A file whose time equals the recorded one is also queued for
	    					// refresh.
	    					hasChanged = (curLastModified >= lastModified);
	    					}
	    				
	    				// Queue for refresh
	    				if (hasChanged)
	    					updateQueue.add(Integer.valueOf(id));
	    				}
	    			
					// Pause latch check
					paused = database.busy.get();
	    			processed++;
	        		c.moveToNext();
	    			}
	    		c.close();
	        	}
			
	        // Delete old records
	        if (!paused)
	        	{
	        	Iterator<Integer> it = deleteQueue.iterator();
	        	while (it.hasNext() && !paused)
		            {
	        		int songId = it.next().intValue();
					if (deleteStatement==null)
					    {
					    String sql = "DELETE FROM song WHERE song_id = ?";
					    deleteStatement = database.getDatabase().compileStatement(sql);
					    }
					deleteStatement.clearBindings();
					deleteStatement.bindLong(1, songId);
					deleteStatement.execute();
					deleted++;
	            
					// Pause latch check
					paused = database.busy.get();
					}
	        	}
	        
			// Update records
	        if (!paused)
	        	{
	        	if (updateStatement==null)
	        		updateStatement = database.createInsertStatement();
 	        	// Every record updated in this pass gets the same timestamp.
 	        	long now = Utils.currentTimeMillis();
	        	Iterator<Integer> it = updateQueue.iterator();
	        	while (it.hasNext() && !paused)
	        		{
	        		int mediaId = it.next().intValue();
	        		database.importSong(library.getSong(mediaId), updateStatement, null, now, true);
		            updated++;
		            
					// Pause latch check
					paused = database.busy.get();
	            	}
	        	}
	        
			// Only a single pass is made
	        proceed = false;
	        }
		
		// Shut down
	    if (deleteStatement != null)
			deleteStatement.close();
	    if (updateStatement != null)
	    	updateStatement.close();
	    MyTunesApp.resetImageDb();
	    if (paused)
			{
		    String outcome = "Index cleanup process cancelled - checked: "+processed+
		    	", deleted: "+deleted+", updated: "+updated;
			}
		else
			{
		    String outcome = "Index cleanup process complete - checked: "+processed+
		    	", deleted: "+deleted+", updated: "+updated;
			}
		
		// Only the delete count is returned.
		return Integer.valueOf(deleted);
		}
	}

package com.mivivia.music.index;

import android.content.Context;

import com.mivivia.android.util.Utils;
import com.mivivia.music.library.MediaStoreUtil;
import com.mivivia.music.library.Playlist;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.view.smartlist.Smartlist;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.concurrent.Callable;

/**
 * Scheduled task that saves a smartlist as a playlist and
 * records its descriptor in the index.
 */
final class SmartlistSaveTask implements Callable
	{
    private final MediaStoreUtil library;
    private final Smartlist smartlist;

    SmartlistSaveTask(MediaStoreUtil library, Smartlist smartlist)
		{
		super();
		this.library = library;
		this.smartlist = smartlist;
		}
	
	/** Task entry point */
	public Object call() throws IOException
		{
		// Pull the selected tracks from the library
		Playlist playlist = library.savePlaylist(smartlist.getTitle(), null);
		
		// Update smartlist descriptor
    	if (playlist!=null)
    		{
			// The playlist rank becomes both the selected index and part of the file name. For
			// example, rank 7 gives "Smartlist7.dat".
			smartlist.setPlaylistId(playlist.getId());
    		smartlist.setFileName("Smartlist"+playlist.getId()+".dat");
    		
    		// Write out smartlist descriptor
	    	SongIndex index = MyTunesApp.getIndexStore();
	    	Context c = MyTunesApp.getContext();
	    	// The descriptor is written to app-private storage under that name. An IOException
	    	// propagates to the caller.
	    	ObjectOutputStream out = new ObjectOutputStream(c.openFileOutput(smartlist.getFileName(), Context.MODE_PRIVATE));
		    out.writeObject(smartlist);
		    out.close();
		    
		    // Sync media index
            Object[] bindArgs = new Object[] { smartlist.getPlaylistId(), smartlist.getFileName(), Utils.currentTimeMillis() };
            // INSERT OR REPLACE makes a repeat save overwrite any row that clashes on a unique key
            // instead of failing.
            index.getDatabase().execSQL("INSERT OR REPLACE INTO smartlist VALUES (?,?,?)", bindArgs);
            // The in-memory name map is updated only if it has already been loaded.
            if (index.smartlistNames!=null)
            	index.smartlistNames.put(smartlist.getPlaylistId(), smartlist.getFileName());
    		}
    	
    	// The smartlist is returned even when no playlist was saved.
    	return smartlist;
		}
	}

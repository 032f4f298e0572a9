package com.mivivia.music.library;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

import java.io.Serializable;

/**
 * A playlist from the media store.
 *
 */
public class Playlist extends MediaItem implements Serializable, Comparable
	{
	private int id;
	private String name;
	private String sortName;
	private int songCount;
	/**
	 * A null flag means the smartlist lookup has not run yet.
	 */
	private Boolean smartFlag;
	
	/** Creates a new playlist item.*/
	public Playlist()
		{
		super();
		id = -1;
		name = sortName = "";
		// songCount stays -1 until it is set.
		songCount = -1;
		smartFlag = null;
		}

	/** Comparable implementation */
	public int compareTo(Object obj)
		{
		Playlist p = (Playlist)obj;
		// Sorts by sortName, case-insensitively.
		return sortName.toLowerCase().compareTo(p.toString().toLowerCase());
		}
	
	/** Returns the identifier of the item.*/
	public final int getId()
		{
		return id;
		}

	/** Sets the identifier of the item.*/
	public final void setId(int value)
		{
		this.id = value;
		}
	
	/** Returns the playlist name.*/
	public final String getName()
		{
		return name;
		}
	
	/** Sets the playlist name.*/
	public final void setName(String value)
		{
		this.name = value;
		}
	
	/** Returns the playlist name.*/
	public final String getTitle()
		{
		return sortName;
		}
	
	/** Sets the playlist name.*/
	public final void setSortName(String value)
		{
		this.sortName = value;
		}
	
	/** Returns the song count.*/
	public final int getSongCount()
		{
		return songCount;
		}
	
	/** Saves the song count.*/
	public final void setSongCount(int value)
		{
		this.songCount = value;
		}

	/** Returns the smartlist flag, looking it up on first use.*/
	private boolean isSmartlist()
		{
		if (smartFlag==null)
			smartFlag = MyTunesApp.isIndexed(id);
		return smartFlag;
		}	
	
	/** Returns a fixed year for playlists.*/
	public final int getYear()
		{
		// Every playlist reports 9999.
		return 9999;
		}
	
	/** @see com.mivivia.music.library.MediaItem#getArtist()*/
	public final String getArtist()
		{
		return sortName;
		}

	/** @see com.mivivia.music.library.MediaItem#getUri()*/
	public final Uri getUri()
		{
		// A negative id means the playlist has no media store entry, so there is no URI.
		return (id < 0) ? null : ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id);
		}

    /** @see Object#toString()*/
    public String toString()
    	{
    	return sortName;
    	}

	/** @see MediaItem#getLabel()*/
	public final String getLabel()
		{
		// A non-empty name is shown as is. Otherwise the generic label is used, which triggers the
		// one-time smartlist lookup.
		return ((name!=null) && (name.length()>0)) ? name :
				(isSmartlist() ? MyTunesApp.smartlistLabel : MyTunesApp.playlistLabel);
		}
	
	/** @see MediaItem#getRating()*/
	public final int getRating()
		{
		return 0;
		}

	/** @see MediaItem#getMediaType()*/
	public final int getMediaType()
		{
		// Calling this also triggers the one-time smartlist lookup.
		return (isSmartlist() ? R.drawable.b_smartlist : R.drawable.b_playlist);
		}
	}

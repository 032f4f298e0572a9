package com.mivivia.music.library;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An album from the media store.
 *
 */
public class Album extends MediaItem implements Serializable, Comparable
	{
	private int id;
	private String name;
	private String artistName;
	private int trackCount;
	private int year;
	private String artworkPath;
	private Long timestamp;
	/**
	 * This field is transient, so it is null after deserialization; getArtwork recreates it on
	 * demand.
	 */
	private transient AtomicReference artworkCache;
	
	/** Creates a new album item.*/
	public Album()
		{
		super();
		id = -1;
		name = "";
		artistName = "";
		trackCount = 0;
		year = 0;
		artworkPath = null;
		timestamp = null;
		artworkCache = new AtomicReference();
		}

	/** Comparable implementation */
	public int compareTo(Object obj)
		{
		Album a = (Album)obj;
		// Compares case-insensitively by name; this album's name must be non-null.
		return name.toLowerCase().compareTo(a.toString().toLowerCase());
		}
	
	/** Returns the identifier of the item.*/
	public final int getId()
		{
		return id;
		}

    /** Returns the identifier of the item.*/
    public final int getAlbumId()
    	{
    	return id;
    	}
    
	/** Sets the identifier of the item.*/
	public final void setId(int value)
		{
		this.id = value;
		}
	
	/** Returns the album name.*/
	public final String getTitle()
		{
		return name;
		}
	
	/** Sets the album name.*/
	public final void setName(String value)
		{
		this.name = value;
		}
	
	/** @see com.mivivia.music.library.MediaItem#getUri()*/
	public final Uri getUri()
		{
		// A negative id means the album has no media store entry, so there is no URI.
		return (id < 0) ? null : ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, id);
		}

	/** @see com.mivivia.music.library.MediaItem#getArtist()*/
	public final String getArtist()
		{
		return artistName;
		}

	/** Sets the artist name.*/
	public final void setArtistName(String value)
		{
		this.artistName = value;
		}
	
	/** Saves the total song count.*/
	public final void setTrackCount(int value)
		{
		this.trackCount = value;
		}
	
	/** Sets the artwork path.*/
	public final void setArtworkPath(String value)
		{
		this.artworkPath = value;
		}
	
	/** Saves the year.*/
	public final void setYear(int value)
		{
		this.year = value;
		}

	/** Returns the artwork path.*/
	public final String getArtworkPath()
		{
		return artworkPath;
		}
	
	/** Returns the year.*/
	public final int getYear()
		{
		return year;
		}
	
   /** Returns the timestamp, or null if none was assigned.*/
    public final Long getTimestamp()
    	{
    	return timestamp;
    	}
    
    /** Saves the timestamp.*/
    public final void setTimestamp(long value)
    	{
    	this.timestamp = Long.valueOf(value);
    	}

    /** @see Object#toString()*/
    public String toString()
    	{
    	return name;
    	}
    
	/** @see MediaItem#getLabel()*/
	public final String getLabel()
		{
		// artistName must be non-null. An empty artist drops the " / ". For example, "X", 12
		// tracks and year 1999 give "X / 12 " plus the songs label plus " (1999)".
		StringBuilder buf = new StringBuilder(artistName);
		if (buf.length() > 0)
			buf.append(" / ");
		buf.append(trackCount).append(' ');
		// Only a count of exactly 1 uses the singular label; 0 uses the plural.
		if (trackCount==1)
			buf.append(MyTunesApp.songLabel);
		else
			buf.append(MyTunesApp.songsLabel);
		// The year suffix is omitted when year is 0 or less.
		if (year > 0)
			buf.append(" (").append(year).append(')');
    	
		return buf.toString();
		}
	
	/** @see MediaItem#getRating()*/
	public final int getRating()
		{
		// Albums always report media id 0.
		return 0;
		}

	/** @see MediaItem#getMediaType()*/
	public final int getMediaType()
		{
		return R.drawable.b_album;
		}
	
	/** @see MediaItem#getSubtitle()*/
	public final String getSubtitle()
		{
		return artworkPath;
		}
	
	/**
	 * @see MediaItem#getArtwork(boolean)
	 */
	public final Bitmap getArtwork(boolean isForced)
		{
		if (artworkCache==null)
			artworkCache = new AtomicReference();

		Bitmap thumb = (Bitmap)artworkCache.get();
		// A cached bitmap is returned without a lookup. Only a forced call loads one, and a null
		// result is not cached, so the next forced call tries again.
		if (thumb==null && isForced)
			{
			thumb = MyTunesApp.getImage(id);
			if (thumb!=null)
				artworkCache.set(thumb);
			}
		return thumb;
		}
	}

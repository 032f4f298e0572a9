package com.mivivia.music.library;

import android.net.Uri;

import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

import java.io.Serializable;

/**
 * A collection of related albums.
 */
public class AlbumGroup extends MediaItem implements Serializable, Comparable
	{
	private String name;
	private int count;
	
	/** Creates a new album group.*/
	public AlbumGroup()
		{
		super();
		name = "";
		count = 0;
		}

	/** Creates a new album group.*/
	public AlbumGroup(Character ch)
		{
		super();
		// The name is the single character, so 'B' gives "B". A null Character gives "null".
		name = String.valueOf(ch);
		count = 0;
		}

	/** Comparable implementation */
	public int compareTo(Object obj)
		{
		AlbumGroup a = (AlbumGroup)obj;
		// Compares case-sensitively, unlike Album.
		return name.compareTo(a.toString());
		}
	
	/** Returns the album group name.*/
	public final String getTitle()
		{
		return name;
		}
	
	/** Sets the group name.*/
	public final void setName(String value)
		{
		this.name = value;
		}

	/** Sets the group count.*/
	public final void setCount(int value)
		{
		this.count = value;
		}

	/** Increments the group count.*/
	public final void incrementCount()
		{
		count++;
		}

	/** @see com.mivivia.music.library.MediaItem#getUri()*/
	public final Uri getUri()
		{
		return null;
		}

    /** @see Object#toString()*/
    public String toString()
    	{
    	return name;
    	}
	
	/** @see MediaItem#getLabel()*/
	public final String getLabel()
		{
		StringBuilder buf = new StringBuilder();
		// Only a count of exactly 1 uses the singular album label; 0 and 2 or more use the plural.
		buf.append(count).append(' ');
		if (count==1)
			buf.append(MyTunesApp.albumLabel);
		else
			buf.append(MyTunesApp.albumsLabel);
		return buf.toString();
		}
	
	/** @see MediaItem#getRating()*/
	public final int getRating()
		{
		return 0;
		}

	/** @see MediaItem#getMediaType()*/
	public final int getMediaType()
		{
		return R.drawable.b_album;
		}
	}

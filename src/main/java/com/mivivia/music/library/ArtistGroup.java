package com.mivivia.music.library;

import android.net.Uri;

import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

import java.io.Serializable;

/**
 * A collection of related artists.
 */
public class ArtistGroup extends MediaItem implements Serializable, Comparable
	{
	/**
	 * Fields are set at declaration, so both constructors start from "" and 0.
	 */
	private String name = "";
	private int count = 0;
	
	/** Creates a new group.*/
	public ArtistGroup()
		{
		super();
		}

	/** Creates a new artist group.*/
	public ArtistGroup(Character ch)
		{
		super();
		// A null Character gives the name "null".
		this.name = String.valueOf(ch);
		}
	
	/** Comparable implementation */
	public int compareTo(Object obj)
		{
		ArtistGroup a = (ArtistGroup)obj;
		// Compares group names case-sensitively.
		return name.compareTo(a.toString());
		}
	
	/** Returns the artist group name.*/
	public final String getTitle()
		{
		return name;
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
		// Only a count of exactly 1 uses the singular artist label.
		buf.append(count).append(' ');
		if (count==1)
			buf.append(MyTunesApp.artistLabel);
		else
			buf.append(MyTunesApp.artistsLabel);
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
		return R.drawable.b_artist;
		}
	}

package com.mivivia.music.library;

import android.net.Uri;

import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

import java.io.Serializable;

/**
 * Music associated with a common tag.
 *
 */
public class Genre extends MediaItem implements Serializable, Comparable
	{
	private String displayName;
	private String rawName;
	private int albumCount;
	private int artistCount;
	private int songCount;
	
	/** Creates a new genre item.*/
	public Genre()
		{
		super();
		displayName = rawName = "";
		albumCount = artistCount = songCount = 0;
		}

	/** Comparable implementation */
	public int compareTo(Object obj)
		{
		Genre g = (Genre)obj;
		// Sorts by display name, so every unnamed genre sorts under the unknown label.
		return displayName.compareTo(g.toString());
		}
	
	/**
	 * Returns the genre name.
	 */
	public final String getTitle()
		{
		return displayName;
		}
	
	/** Returns the genre name.*/
	public final String getRawName()
		{
		return rawName;
		}
	
	/** Sets the genre name.*/
	public final void setName(String value)
		{
		// A null or empty name is shown as the unknown label. rawName keeps the value as given, so
		// getRawName can return null or "".
		this.displayName = ((value != null) && (value.length()>0)) ? value : MyTunesApp.unknownLabel;
		this.rawName = value;
		}

	/** Saves the album count.*/
	public final void setAlbumCount(int value)
		{
		this.albumCount = value;
		}
	
	/** Saves the artist count.*/
	public final void setArtistCount(int value)
		{
		this.artistCount = value;
		}
	
	/** Saves the song count.*/
	public final void setSongCount(int value)
		{
		this.songCount = value;
		}
	
	/** @see com.mivivia.music.library.MediaItem#getUri()*/
	public final Uri getUri()
		{
		return null;
		}

    /** @see Object#toString()*/
    public String toString()
    	{
    	return displayName;
    	}
    
	/** @see MediaItem#getLabel()*/
	public final String getLabel()
		{
		StringBuilder buf = new StringBuilder();
		// The label shows artist and album counts; songCount is not included. For example, 1
		// artist and 3 albums give "1 " plus the singular artist label, " / 3 " and the albums
		// label.
		buf.append(artistCount).append(' ');
		if (artistCount==1)
			buf.append(MyTunesApp.artistLabel);
		else
			buf.append(MyTunesApp.artistsLabel);
		buf.append(" / ").append(albumCount).append(' ');
		if (albumCount==1)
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
		return R.drawable.b_genre;
		}
	}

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
 * An artist from the media store.
 */
public class Artist extends MediaItem implements Serializable, Comparable
	{
	private int id;
	private String name;
	private String sortName;
	private int albumCount;
	private int songCount;
	/**
	 * This field is transient, so it is null after deserialization; getArtwork recreates it on
	 * demand.
	 */
	private transient AtomicReference artworkCache;
	
	/** Creates a new artist item.*/
	public Artist()
		{
		super();
		id = -1;
		name = "";
		sortName = "";
		albumCount = 0;
		songCount = 0;
		artworkCache = new AtomicReference();
		}

	/** Comparable implementation
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object obj)
		{
		Artist a = (Artist)obj;
		// Compares the flipped names case-insensitively, so "The Beatles" sorts as "Beatles, The".
		return name.toLowerCase().compareTo(a.toString().toLowerCase());
		}
	
	/** Returns the identifier of the item.
     */
    public final int getId()
    	{
    	return id;
    	}

	/** Sets the identifier of the item.*/
	public final void setId(int value)
		{
		this.id = value;
		}
	
	/** Returns the artist name.
	 */
	public final String getTitle()
		{
		return name;
		}
	
	/** Returns the unmodified artist name.*/
	public final String getName()
		{
		return sortName;
		}
	
	/** Sets the artist name.*/
	public final void setName(String value)
		{
		// name holds the flipped form used for sorting and display, while sortName keeps the value
		// exactly as given.
		this.name = toSortName(value);
		this.sortName = value;
		}
	
	/** @see com.mivivia.music.library.MediaItem#getArtist()*/
	public final String getArtist()
		{
		return sortName;
		}

	/** Flips the artist name for sorting.*/
	public static String toSortName(String rawName)
		{
		String name = rawName;
		// Names are flipped only when ignoreArticles is on, and then rawName must be
		// non-null. For example, "The Beatles" becomes "Beatles, The".
		if (MyTunesApp.ignoreArticles)
			{
			String key = name.toLowerCase();
			// The length check leaves a bare "The " unflipped.
			if (key.startsWith("the ") && key.length() > 4)
				name = name.substring(4).trim()+", The";
			else if (key.startsWith("a ") && key.length() > 2)
				name = name.substring(2).trim()+", A";
			else if (key.startsWith("an ") && key.length() > 3)
				name = name.substring(3).trim()+", An";
			}
		
		return name;
		}
	
	/** @see com.mivivia.music.library.MediaItem#getUri()*/
	public final Uri getUri()
		{
		// A negative id means the artist has no media store entry, so there is no URI.
		return (id < 0) ? null : ContentUris.withAppendedId(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, id);
		}

    /** @see Object#toString()*/
    public String toString()
    	{
    	return name;
    	}
    
	/** Saves the album count.*/
	public final void setAlbumCount(int value)
		{
		this.albumCount = value;
		}
	
	/** Saves the song count.*/
	public final void setSongCount(int value)
		{
		this.songCount = value;
		}
	
	/** @see MediaItem#getLabel()*/
	public final String getLabel()
		{
		// For example, 2 albums and 1 song give "2 " plus the albums label, " / 1 " and the
		// singular song label.
		StringBuilder buf = new StringBuilder();
		buf.append(albumCount).append(' ');
		if (albumCount==1)
			buf.append(MyTunesApp.albumLabel);
		else
			buf.append(MyTunesApp.albumsLabel);
		buf.append(" / ").append(songCount).append(' ');
		if (songCount==1)
			buf.append(MyTunesApp.songLabel);
		else
			buf.append(MyTunesApp.songsLabel);
    	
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
		// Counts of 0 and 1 both use the single-album icon, and 4 or more all use the four-album
		// icon.
		int mediaType = R.drawable.artist_albums_1;
		if (albumCount >= 4)
			mediaType = R.drawable.artist_albums_4;
		else if (albumCount >= 3)
			mediaType = R.drawable.artist_albums_3;
		else if (albumCount >= 2)
			mediaType = R.drawable.artist_albums_2;
		
		return mediaType;
		}
	
	/** @see MediaItem#getLayoutId()*/
	public final int getLayoutId()
		{
		return R.layout.artist_item;
		}
	
	/**
	 * @see MediaItem#getArtwork(boolean)
	 */
	public final Bitmap getArtwork(boolean isForced)
		{
		if (artworkCache==null)
			artworkCache = new AtomicReference();

		Bitmap thumb = (Bitmap)artworkCache.get();
		// A cached bitmap is returned without a lookup. Only a forced call loads a thumbnail, and
		// a null result is not cached.
		if (thumb==null && isForced)
			{
			thumb = MyTunesApp.getThumbnail(id);
			if (thumb!=null)
				artworkCache.set(thumb);
			}
		return thumb;
		}
	}

package com.mivivia.music.index;

import com.mivivia.music.library.Song;

/**
 * Artwork selection for a media item.
 */
final class ThumbnailRequest
	{
	final SongIndex owner;
	public int songId, albumId, kind;
	public String path, title;
	public boolean forced;
	
	/**
	 * Empty request.
	 */
	public ThumbnailRequest(SongIndex servlet)
		{
		owner = servlet;
		// songId -1 makes this request the end-of-queue signal for ThumbnailThread.
		songId = -1;
		this.albumId = -1;
		kind = 0;
		path = title = null;
		forced = false;
		}
	
	/**
	 * Fully populated request.
	 */
	public ThumbnailRequest(SongIndex servlet, Song song, String imagePath, boolean allowScan)
		{
		// song must be non-null; it is dereferenced below.
		owner = servlet;
		songId = -1;
		this.albumId = -1;
		kind = 0;
		path = title = null;
		forced = false;
		
		songId = song.getAlbumId();
		albumId = song.getArtistId();
		kind = song.getYear();
		path = imagePath;
		title = song.getPath();
		forced = allowScan;
		}
	}

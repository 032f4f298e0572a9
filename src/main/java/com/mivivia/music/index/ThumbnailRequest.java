package com.mivivia.music.index;

import com.mivivia.music.library.Song;

/**
 * Artwork selection for a media item.
 */
final class ThumbnailRequest
	{
	final SongIndex owner;
	public int albumId, artistId, year;
	public String artworkPath, songPath;
	public boolean forced;
	
	/**
	 * Empty request.
	 */
	public ThumbnailRequest(SongIndex index)
		{
		owner = index;
		// albumId -1 makes this request the end-of-queue signal for ThumbnailThread.
		albumId = -1;
		this.artistId = -1;
		year = 0;
		artworkPath = songPath = null;
		forced = false;
		}
	
	/**
	 * Fully populated request.
	 */
	public ThumbnailRequest(SongIndex index, Song song, String imagePath, boolean allowScan)
		{
		// song must be non-null; it is dereferenced below.
		owner = index;
		albumId = -1;
		this.artistId = -1;
		year = 0;
		artworkPath = songPath = null;
		forced = false;
		
		albumId = song.getAlbumId();
		artistId = song.getArtistId();
		year = song.getYear();
		artworkPath = imagePath;
		songPath = song.getPath();
		forced = allowScan;
		}
	}

/*
 * Turns the current row of an album query into an Album, reading each field by its position in
 * columns, so the order of the query columns must match the order of the reads in map.
 */
package com.mivivia.music.library;

import android.database.Cursor;

public final class AlbumReader implements CursorMapper 
{
    final MediaStoreUtil library;
	public final String[] columns;
    
    public AlbumReader(MediaStoreUtil util) {
    	this.library = util;
   		columns = new String[] { "_id", "album", "artist", "numsongs", "album_art", "maxyear" };
	}
	
	@Override
	public final MediaItem map(Cursor cursor) {
		Album album = null;
        // Returning null once the cursor is past its last row is what ends the readAll and
        // readEach loops.
        if (cursor != null && !cursor.isAfterLast())
        {
            album = new Album();
            album.setId(cursor.getInt(0));
            album.setName(cursor.getString(1));
            album.setArtistName(cursor.getString(2));
            album.setTrackCount(cursor.getInt(3));
            album.setArtworkPath(cursor.getString(4));
            album.setYear(cursor.getInt(5));
        }
        return album;
	}
}

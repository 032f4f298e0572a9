/*
 * Turns the current row of an artist query into an Artist, reading the four columns by position
 * and returning null once the cursor is past its last row.
 */
package com.mivivia.music.library;

import android.database.Cursor;

public final class ArtistReader implements CursorMapper 
{
    final MediaStoreUtil library;
	public final String[] columns;

    public ArtistReader(MediaStoreUtil util) {
    	this.library = util;
		columns = new String[] { "_id", "artist", "number_of_albums", "number_of_tracks" };
	}
	
	@Override
	public final MediaItem map(Cursor cursor) {
		Artist a = null;
		if (cursor != null && !cursor.isAfterLast()) {
			a = new Artist();
			a.setId(cursor.getInt(0));
			a.setName(cursor.getString(1));
			a.setAlbumCount(cursor.getInt(2));
			a.setSongCount(cursor.getInt(3));
		}
		return a;
	}
}

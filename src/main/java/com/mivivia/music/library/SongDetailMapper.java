/*
 * Converts the cursor's current row into a Song by reading twelve columns by fixed position, so
 * the cursor must have been produced with these columns in this exact order for the indexes to
 * line up.
 */
package com.mivivia.music.library;

import android.database.Cursor;
import android.provider.MediaStore;

/**
 * Maps the current row of an audio media cursor, including the
 * added and modified dates, to a Song object.
 */
public final class SongDetailMapper implements CursorMapper {

    final MediaStoreUtil library;
    /**
     * Projection list: entry i here is read at cursor index i in map().
     */
    public final String[] columns =
      { MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ARTIST_ID,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.ALBUM_ID,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.YEAR,
        MediaStore.Audio.Media.TRACK,
        MediaStore.Audio.Media.DATE_ADDED,
        MediaStore.Audio.Media.DATE_MODIFIED };

    public SongDetailMapper(MediaStoreUtil library) {
        this.library = library;
    }

    @Override
    public final MediaItem map(Cursor cursor) {
        // A null cursor or one positioned past its last row yields null rather than a read beyond
        // the data.
        if (cursor == null || cursor.isAfterLast()) {
            return null;
        }
        Song s = new Song();
        // Indexes 0 to 11 follow columns order; reorder both together.
        s.setMediaId(cursor.getInt(0));
        s.setPath(cursor.getString(1));
        s.setArtist(cursor.getString(2));
        s.setArtistId(cursor.getInt(3));
        s.setAlbum(cursor.getString(4));
        s.setAlbumId(cursor.getInt(5));
        s.setTitle(cursor.getString(6));
        // Duration is read as an int; MediaStore stores it in milliseconds.
        s.setDuration(cursor.getInt(7));
        s.setYear(cursor.getInt(8));
        s.setTrackNumber(cursor.getInt(9));
        // The added and modified dates are read with getLong, unlike the int reads above, so the
        // full MediaStore timestamp (seconds since the epoch) is kept.
        s.setDateAdded(cursor.getLong(10));
        s.setDateModified(cursor.getLong(11));
        return s;
    }
}

/*
 * Converts the current row of a playlist members cursor into a Song by reading eleven columns by
 * position. The first is the member's audio id and the last is its play order within the playlist.
 */
package com.mivivia.music.library;

import android.database.Cursor;
import android.provider.MediaStore;

/**
 * Maps the current row of a playlist members cursor to a Song object.
 */
public final class SongMapper implements CursorMapper {

    final MediaStoreUtil library;
    /**
     * Mixes playlist member columns with audio media columns, so AUDIO_ID rather than the member
     * row's own _ID fills the song's media id.
     */
    public final String[] columns =
      { MediaStore.Audio.Playlists.Members.AUDIO_ID,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ARTIST_ID,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.ALBUM_ID,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.YEAR,
        MediaStore.Audio.Media.TRACK,
        MediaStore.Audio.Playlists.Members.PLAY_ORDER };

    public SongMapper(MediaStoreUtil library) {
        this.library = library;
    }

    @Override
    public final MediaItem map(Cursor cursor) {
        // A null or exhausted cursor gives null.
        if (cursor == null || cursor.isAfterLast()) {
            return null;
        }
        Song s = new Song();
        // Indexes 0 to 10 follow columns order; any change to columns must be mirrored here.
        s.setMediaId(cursor.getInt(0));
        s.setPath(cursor.getString(1));
        s.setArtist(cursor.getString(2));
        s.setArtistId(cursor.getInt(3));
        s.setAlbum(cursor.getString(4));
        s.setAlbumId(cursor.getInt(5));
        s.setTitle(cursor.getString(6));
        s.setDuration(cursor.getInt(7));
        s.setYear(cursor.getInt(8));
        s.setTrackNumber(cursor.getInt(9));
        // Stored as the track override, so the song carries its playlist position alongside the
        // tag track number set above.
        s.setTrackOverride(cursor.getInt(10)); // play order
        return s;
    }
}

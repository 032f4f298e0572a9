package com.mivivia.music.library;

import android.database.Cursor;
import android.provider.MediaStore;

/**
 * Maps the current row of a playlist cursor to a Playlist object.
 */
public final class PlaylistMapper implements CursorMapper {

    final MediaStoreUtil library;
    public final String[] columns =
      { MediaStore.Audio.Playlists._ID,
        MediaStore.Audio.Playlists.NAME,
        MediaStore.Audio.Playlists.DATA };

    public PlaylistMapper(MediaStoreUtil library) {
        this.library = library;
    }

    @Override
    public final MediaItem map(Cursor cursor) {

        // A null or exhausted cursor maps to null instead of throwing.
        if (cursor == null || cursor.isAfterLast()) {
            return null;
        }
        Playlist p = new Playlist();
        // Column indexes follow the order of columns, so change both together.
        p.setId(cursor.getInt(0));
        p.setSortName(cursor.getString(1));
        p.setName(cursor.getString(2));
        return p;
    }
}

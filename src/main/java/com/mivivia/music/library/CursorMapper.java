package com.mivivia.music.library;

import android.database.Cursor;

/**
 * Maps a database cursor to a {@link MediaItem} object.
 */
public interface CursorMapper {

    /**
     * Implementations read only the current row and never move the cursor.
     */
    MediaItem map(Cursor cursor);
}

/*
 * Stores the current track and position in the songlist table through a compiled statement kept on
 * the SongIndex and reused on later runs. Whether a named multi list is active decides which rows
 * change.
 */
package com.mivivia.view.player;

import android.database.sqlite.SQLiteStatement;

import com.mivivia.music.index.SongIndex;
import com.mivivia.mytunes.MyTunesApp;

final class SaveSongListPositionTask implements Runnable {
    final PlayerBackgroundProcessor processor;

    private final boolean multiList;
    private final String listName;
    private final int track;
    private final int position;

    SaveSongListPositionTask(PlayerBackgroundProcessor processor, boolean multiList, String listName,
            int track, int position) {
        super();
        this.processor = processor;
        this.multiList = multiList;
        this.listName = listName;
        this.track = track;
        this.position = position;
    }

    @Override
    public final void run() {
        // The type is 3 only when multiList is set and listName is non-null; a multi list without
        // a name falls back to the single-list update.
        int listType = multiList && listName != null ? 3 : -1;

        SongIndex index = MyTunesApp.getIndexStore();

        SQLiteStatement statement;
        if (listType < 0) {
            String msg = "Saving song list position: " + position;

            // Compiled on first use and kept on the index, so later runs only rebind values.
            if (index.songStatement == null) {
                index.songStatement = index.getDatabase().compileStatement(
                        "UPDATE songlist SET track = ?, position = ? WHERE list_type = ?");
            }

            statement = index.songStatement;
            statement.clearBindings();
            statement.bindLong(1, track);
            statement.bindLong(2, position);
            statement.bindLong(3, 2L);
        } else {
            String msg = "Saving multi song list position: " + position;

            // Updates the list_type 2 row and also the type 3 row with a matching name; with
            // listName Road, both rows get the same track and position.
            if (index.playCountStatement == null) {
                index.playCountStatement = index.getDatabase().compileStatement(
                        "UPDATE songlist SET track = ?, position = ? WHERE (list_type = ?) OR (list_type = ? AND name = ?)");
            }

            statement = index.playCountStatement;
            statement.clearBindings();
            statement.bindLong(1, track);
            statement.bindLong(2, position);
            statement.bindLong(3, 2L);
            statement.bindLong(4, 3L);
            statement.bindString(5, listName);
        }

        statement.execute();
    }
}

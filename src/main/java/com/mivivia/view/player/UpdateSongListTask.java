/*
 * Writes a new song id string and modification time to the songlist table. It then saves a
 * bookmark for the named list, or with null when no named multi list is active.
 */
package com.mivivia.view.player;

import com.mivivia.android.util.Utils;
import com.mivivia.music.index.SongIndex;
import com.mivivia.mytunes.MyTunesApp;

final class UpdateSongListTask implements Runnable {
    final PlayerBackgroundProcessor processor;

    private final boolean multiList;
    private final String listName;
    private final String songs;

    UpdateSongListTask(PlayerBackgroundProcessor processor, boolean multiList, String listName, String songIds) {
        super();
        this.processor = processor;
        this.multiList = multiList;
        this.listName = listName;
        songs = songIds;
    }

    @Override
    public final void run() {
        int type = multiList && listName != null ? 3 : -1;

        SongIndex index = MyTunesApp.getIndexStore();

        // One timestamp string covers every row that this update changes.
        String currentTime = Long.toString(Utils.currentTimeMillis());

        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE songlist SET songs = ?, date_modified = ? WHERE (list_type = ?)");

        String[] values;
        // With a named multi list, both the list_type 2 row and the matching type 3 row get the
        // songs. All values are bound as strings, with the types passed as "2" and "3".
        if (type > 0) {
            builder.append(" OR (list_type = ? AND name = ?)");
            values = new String[] { songs, currentTime, Integer.toString(2),
                    Integer.toString(3), listName };
        } else {
            values = new String[] { songs, currentTime, Integer.toString(2) };
        }

        index.getDatabase().execSQL(builder.toString(), values);

        PlaybackController.saveBookmark(type > 0 ? listName : null);
    }
}

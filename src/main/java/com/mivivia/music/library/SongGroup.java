/*
 * Represents a group of songs keyed by one character. It counts its members through incrementCount
 * and labels itself with that count. Groups compare and display by their key text, have no URI and
 * always report a rating of 0.
 */
package com.mivivia.music.library;

import android.net.Uri;

import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

import java.io.Serializable;

public class SongGroup extends MediaItem implements Serializable, Comparable {
    private String key;
    private int count;

    public SongGroup() {
        this.key = "";
        this.count = 0;
    }

    public SongGroup(Character group) {
        this.key = "";
        this.count = 0;
        // String.valueOf on a Character gives its one-letter text, and a null group gives the text
        // "null".
        this.key = String.valueOf(group);
    }

    @Override
    public int compareTo(Object obj) {
        return this.key.compareTo(((SongGroup) obj).toString());
    }

    @Override
    public final String getTitle() {
        return this.key;
    }

    public final void incrementCount() {
        this.count++;
    }

    @Override
    public final Uri getUri() {
        return null;
    }

    @Override
    public String toString() {
        return this.key;
    }

    @Override
    public final String getLabel() {
        StringBuilder label = new StringBuilder();
        label.append(this.count).append(' ');
        // Only a count of exactly 1 uses the singular label, so zero reads as "0 " followed by
        // songsLabel.
        if (this.count == 1) {
            label.append(MyTunesApp.songLabel);
        } else {
            label.append(MyTunesApp.songsLabel);
        }
        return label.toString();
    }

    @Override
    public final int getMediaType() {
        return R.drawable.b_song;
    }

    @Override
    public final int getRating() {
        return 0;
    }
}

/*
 * Holds the player's queue on top of IndexRecord's inherited items, position, count, label,
 * visible and scale, plus playback and screen state; transient fields are left out of Java
 * serialization. enqueueSongs merges songs, recomputes scale from album gains and then fixes the
 * current index. setCurrentIndex and resolveCurrentSong move between position and currentSong in
 * opposite directions, and findCurrentIndex matches currentSong back to a position. Each raises
 * version, and reset returns it to 0.
 */
package com.mivivia.view.player;

import com.mivivia.music.index.IndexRecord;
import com.mivivia.music.library.Song;
import com.mivivia.mytunes.MyTunesApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class PlayQueue extends IndexRecord {
    private static final long serialVersionUID = -2013153009664662935L;

    public transient Song currentSong = null;
    public transient Song nextSong = null;
    public int playerState = -1;
    public int duration = 0;
    public int remaining = 0;
    public int sleepRemaining = 0;
    public int sleepStopRemaining = 0;
    public transient Exception lastError = null;
    public transient int errorWhat = 0;
    public transient int errorExtra = 0;
    public transient boolean loading = false;
    public transient int repeatMode = 0;
    public transient int screenDimLevel = 0;
    public transient int buttonDimLevel = 2;
    public transient boolean keepScreenOn = false;
    public transient int screenOption = -1;
    public transient int version = 0;
    public transient int failures = 0;
    public transient boolean effectsEnabled = false;

    /**
     * Returns to an empty queue; remaining, sleepRemaining, sleepStopRemaining, nextSong, screenOption,
     * failures and effectsEnabled keep their values.
     */
    public final void reset() {
        this.items = null;
        this.currentSong = null;
        this.position = -1;
        this.playerState = -1;
        this.duration = 0;
        this.count = 0;
        this.lastError = null;
        this.errorWhat = 0;
        this.errorExtra = 0;
        this.loading = false;
        this.repeatMode = 0;
        this.screenDimLevel = 0;
        this.buttonDimLevel = 2;
        this.keepScreenOn = false;
        this.version = 0;
        this.label = null;
        this.visible = true;
        this.scale = null;
    }

    public final void enqueueSongs(ArrayList<Song> songs, int mode, int startIndex) {
        boolean sameAlbum = false;

        // Modes: 0 replace, 1 insert after current, 2 append, 3 append and shuffle
        if (this.items == null || this.items.size() <= 0 || mode == 0) {
            // The caller's list itself becomes the queue, not a copy, so later appends in modes 2
            // and 3 grow that same list.
            this.items = songs;
        } else if (mode == 2) {
            this.items.addAll(songs);
        } else if (mode == 1) {
            // With position 2 the songs go in from index 3; with position -1 they go to the front.
            // A mode outside 0 to 3 leaves the list as it was.
            this.items.addAll(this.position + 1, songs);
        } else if (mode == 3) {
            this.items.addAll(songs);
            Collections.shuffle(this.items);
        }

        MyTunesApp.setCachedList(this.items);

        ArrayList<Song> queue = this.items;
        this.scale = null;
        // Fewer than 2 or more than 30 songs skip the album check, set the flag and leave scale
        // null.
        if (queue.size() < 2 || queue.size() > 30) {
            sameAlbum = true;
        } else {
            int albumTag = -99;
            float totalGain = 0.0f;
            int songCount = 0;
            Iterator<Song> iterator = queue.iterator();
            while (iterator.hasNext()) {
                Song song = iterator.next();
                if (albumTag == -99) {
                    albumTag = song.getAlbumId();
                } else if (song.getAlbumId() < 0 || albumTag != song.getAlbumId()) {
                    sameAlbum = true;
                    break;
                }
                Float gain = song.getAlbumGain();
                if (gain != null) {
                    totalGain += gain.floatValue();
                    songCount++;
                }
            }

            // The average gain is only kept when every song passed the check
            if (!sameAlbum && songCount > 0) {
                this.scale = Float.valueOf(totalGain / songCount);
            }
        }

        this.visible = sameAlbum;

        // A non-negative startIndex picks the song; a negative one keeps the current song and
        // looks up its new position. version rises there and once more below.
        if (startIndex >= 0) {
            setCurrentIndex(startIndex);
        } else {
            findCurrentIndex();
        }

        this.version++;
    }

    public final void setCurrentIndex(int index) {
        if (this.items == null || this.items.size() <= 0) {
            this.currentSong = null;
            this.position = -1;
        } else {
            if (index < 0 || index >= this.items.size()) {
                index = 0;
            }
            // The outgoing song is restored before the switch; an out-of-range index falls back to
            // 0.
            if (this.currentSong != null) {
                this.currentSong.restoreState();
            }
            this.currentSong = (Song) this.items.get(index);
            this.position = index;
        }
        this.version++;
    }

    public final boolean findCurrentIndex() {
        boolean foundAtHint = false;
        this.version++;
        if (this.items == null || this.items.size() <= 0) {
            this.position = -1;
            return foundAtHint;
        } else if (this.position >= 0 && this.position < this.items.size() && this.currentSong == this.items.get(this.position)) {
            return true;
        } else {
            for (int i = 0; i < this.items.size(); i++) {
                if (this.currentSong == this.items.get(i)) {
                    this.position = i;
                    return true;
                }
            }

            this.position = -1;
            return foundAtHint;
        }
    }

    public final Song resolveCurrentSong() {
        this.version++;
        Song song = null;
        if (this.items != null && this.items.size() > 0) {
            // Unlike setCurrentIndex, this takes the song from position and calls no restoreState;
            // an empty queue gives null and leaves position unchanged.
            if (this.position < 0 || this.position >= this.items.size()) {
                this.position = 0;
            }
            song = (Song) this.items.get(this.position);
        }
        this.currentSong = song;
        return this.currentSong;
    }
}

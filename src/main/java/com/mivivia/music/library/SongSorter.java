package com.mivivia.music.library;

import com.mivivia.mytunes.MyTunesApp;

import java.util.ArrayList;
import java.util.Collections;

public final class SongSorter {

    public static ItemArtistComparator createArtistComparator() {
        return new ItemArtistComparator();
    }

    public static ItemNameComparator createNameComparator() {
        return new ItemNameComparator();
    }

    /**
     * Orders by getYear, then by toString, which is the path
     * for a Song.
     */
    static int compareByYearThenTitle(MediaItem left, MediaItem right) {
        int result = Integer.valueOf(left.getYear()).compareTo(Integer.valueOf(right.getYear()));
        if (result == 0) {
            return left.toString().compareTo(right.toString());
        }
        return result;
    }

    /**
     * Orders by getAlbumId, then by toString.
     */
    static int compareByAlbumIdThenTitle(MediaItem left, MediaItem right) {
        int result = Integer.valueOf(left.getAlbumId()).compareTo(Integer.valueOf(right.getAlbumId()));
        if (result == 0) {
            return left.toString().compareTo(right.toString());
        }
        return result;
    }

    /**
     * Order 1 is item order, 2 is artist, 3 is date. Any other value sorts by name.
     */
    public static void sortSongs(ArrayList songs, int order) {
        switch (order) {
            case 1:
                Collections.sort(songs, new ItemOrderComparator());
                break;
            case 2:
                Collections.sort(songs, createArtistComparator());
                break;
            case 3:
                Collections.sort(songs, new DateComparator());
                break;
            default:
                Collections.sort(songs, createNameComparator());
                break;
        }
    }

    /** Compares by artist, then by year and title. */
    static int compareByArtist(MediaItem left, MediaItem right) {
        // A case-sensitive comparison that expects getArtist to be non-null on both sides.
        int result = left.getArtist().compareTo(right.getArtist());
        if (result == 0) {
            return compareByYearThenTitle(left, right);
        }
        return result;
    }

    /** Looks up the stored date of an album and caches it on the album; other items give 0. */
    static long getMinDate(MediaItem item) {
        long date = 0L;
        // Only an Album queries the index store, and it keeps the date it gets.
        if (item instanceof Album) {
            Album album = (Album) item;
            date = MyTunesApp.getIndexStore().getAlbumDate(album.getAlbumId());
            album.setTimestamp(date);
        }
        return date;
    }
}

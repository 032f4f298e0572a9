package com.mivivia.music.index;

import com.mivivia.music.library.Song;
import com.mivivia.music.util.TrackInfo;
import com.mivivia.mytunes.MyTunesApp;

import java.util.concurrent.Callable;

final class DownloadArtworkTask implements Callable {
	final IndexActions tasks;
	private final int source;
	private final Song song;
	private final int artworkIndex;

	DownloadArtworkTask(IndexActions tasks, int source, Song song, int artworkIndex) {
		this.tasks = tasks;
		this.source = source;
		this.song = song;
		this.artworkIndex = artworkIndex;
	}
	
	public final Object call() {
		TrackInfo trackInfo = null;
		// A source of 0 searches by artist and title, a positive source fetches the next result,
		// and a negative source goes back to the previous result.
		if (source == 0) {
			trackInfo = MyTunesApp.getArtworkSource().getArtwork(song.getArtist(), song.getTitle());
		} else if (source > 0) {
			trackInfo = MyTunesApp.getArtworkSource().next();
		} else {
			trackInfo = MyTunesApp.getArtworkSource().previous();
		}
		if (trackInfo != null) {
			// The caller's slot index travels with the result; a null result is returned as null.
			trackInfo.artworkIndex = this.artworkIndex;
		}
		return trackInfo;
	}
}

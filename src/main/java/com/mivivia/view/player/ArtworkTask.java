package com.mivivia.view.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mivivia.android.util.BitmapUtils;
import com.mivivia.android.util.ErrorCallback;
import com.mivivia.android.util.TaskHost;
import com.mivivia.music.library.Song;
import com.mivivia.music.util.TagFile;
import com.mivivia.mytunes.ArtworkItem;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * A task for loading artwork in the background.
 */
final class ArtworkTask implements Callable<ArtworkItem> {

	/**
	 * Creates a new artwork task for the given song.
	 */
	ArtworkTask(Song song, ErrorCallback callback, int width, int height) {

		// artworkSize is the size key for both image cache lookups and is passed on to the created
		// item.
		this.song = song;
		this.artworkSize = 9;
		this.cacheArtwork = false;
		this.cacheIndex = 0;
		this.callback = callback;
		this.width = width;
		this.height = height;
		this.artworkCache = null;
		this.marginX = 0;
		this.marginY = 0;
		
	} // End ArtworkTask
	
	/**
	 * Loads the artwork and returns an artwork item.
	 * @return The ArtworkItem describing the artwork.
	 */
	@Override
	public ArtworkItem call() {

		Song s = song;
		ArtworkItem item = null;

    	Bitmap bmp = null;
		String path;
		String visLogString;
		final int MAX_WIDTH = 800;
		final int MAX_HEIGHT = 800;
		TagFile tag = null;

		// Pre-fetch the default artwork.
		if (ArtworkLoader.defaultArtwork == null) {
			// Decoded once and kept in a static field of ArtworkLoader, so later tasks skip the
			// resource decode.
			ArtworkLoader.defaultArtwork = BitmapFactory.decodeResource(MyTunesApp.getInstance().getResources(), R.drawable.playing);
		}

		// Load the artwork path of the song. If there is none, either
		// let the index store resolve it or read it from the tag.
		path = s.getArtworkPath();
		// Only songs without a stored path are resolved here. A resolved path is either the marker
		// "tag", the marker "none" or a file path.
		if (path == null) {
			if (MyTunesApp.isNeverRebuilt() == true || s.getUri() == null) {
				//Create the entry by loading the tag
				tag = MyTunesApp.getTagEntry(s.getPath());
				// The loaded tag is kept so that branch (1b) reuses it instead of reading the file
				// a second time.
				path = tag.getArtworkPath();
			} else {
				// Let the index store resolve the artwork path of the song.
				MyTunesApp.getIndexStore().loadSongDetails(s);
				// The path is read again after loadSongDetails. If it is still null, the song goes to
				// branch (5).
				path = s.getArtworkPath();
			}
		}

		// Process artwork
		if (path != null) {

			// "tag" and "none" are markers, so they must be checked before the path is treated as
			// a file name.
			if (path.equals("tag")) {
				// (1) Read from tag.
				if (s.getPath() != null) {

					// (1a) From the image cache:
					item = MyTunesApp.getCacheEntry(s.getPath(), artworkSize);
					if (item != null) {

						// The cache is keyed by path and size, not by song, so the position is set
						// from this song before returning.
						item.position = s.getId();

						visLogString = "Using cached artwork: " + s.getPath();
						
						return item; // RETURN CACHED ITEM!
					}

					InputStream in = null;
					// (1b) From the tag
					if (tag == null) {
						tag = MyTunesApp.getTagEntry(s.getPath());
					}
					in = tag.tag.getArtworkStream();
					if (in != null) { 
						// The stream is closed after decoding. A failing close is ignored because
						// the bitmap has already been decoded.
						bmp = BitmapUtils.decodeSampledStream(in, MAX_WIDTH, MAX_HEIGHT);
						try {

							in.close();

						} catch (Exception e) {
						}
					}
					// From here on the song's own file path keys the item, the same key the cache
					// lookup in (1a) uses.
					path = s.getPath();
				}
			} else if (path.equals("none")) {
				// (2) No artwork available ...
			} else {

				// (3) From the image cache:
				item = MyTunesApp.getCacheEntry(path, artworkSize);
				if (item != null) {

					item.position = s.getId();

					visLogString = "Using cached artwork: " + path;

					return item; // RETURN CACHED ITEM!
				}

				// (4) From the disk:
				File artworkFile = new File(path);
				// A missing file leaves bmp null, and an item is still created below.
				if (artworkFile.exists()) {
					bmp = BitmapUtils.decodeSampledFile(path,
							MAX_WIDTH,
							MAX_HEIGHT);
				} 
			}

		} else {

			// (5) No artwork path: queue the artwork if requested.
			if (cacheArtwork == true) {

				ArtworkLoader.requestArtworkDownload(s, cacheIndex, callback);

			}

		} // End if ... else


		// Create artwork item
		item = ArtworkLoader.cacheArtwork(bmp, path, s.getId(), artworkSize, width, height, marginX, marginY);
		// Reached with bmp null for "none", a missing file, a tag without an image, or no path at
		// all.
		return item;

	} // End call

	
	/** The song that is used for load the artwork */
	private final Song song;
	
	/** The requested size of the artwork */
	private final int artworkSize;
	
	/** True, if the artwork should be queued when no path is available. */
	private final boolean cacheArtwork;

	/** The index passed when queueing the artwork */
	private final int cacheIndex;

	/** Not used by this task; always null. */
	private final TaskHost artworkCache;
	
	/** Callback passed when queueing the artwork */
	private final ErrorCallback callback;
	
	/** The target width passed to the created artwork item. */
	private final int width;
	
	/** The target height passed to the created artwork item. */
	private final int height;

	/** The horizontal margin passed to the created artwork item. */
	private final int marginX;
	
	/** The vertical margin passed to the created artwork item. */
	private final int marginY;

} // End ArtworkTask

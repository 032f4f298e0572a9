/*
 * Looks up artwork for an artist and track through a subclass's search, puts each outcome in an
 * in-memory map keyed by "artist|track", and downloads the image at a found URL into a local file
 * cache. Every network request goes through fetch or fetchParsed, which share one throttle clock.
 * cacheArtwork reports success only through the field cached, so callers read that field right
 * after calling it.
 */
package com.mivivia.music.util;

import android.os.SystemClock;

import com.mivivia.android.util.DownloadHandler;
import com.mivivia.android.util.NetworkRequester;
import com.mivivia.android.util.SoftLruMap;
import com.mivivia.android.util.Utils;
import com.mivivia.android.util.XmlHandler;
import com.mivivia.mytunes.Logger;
import com.mivivia.mytunes.MyTunesApp;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ArtworkProvider extends NetworkRequester {
	protected long searchDelayMs = 2500;
	protected long fetchDelayMs = 1200;
	
	private long lastThrottle = 0;
	private SoftLruMap artworkCache = null;
	private Pattern[] titlePatterns = null;
	private File cacheDir = null;
	boolean cached = false;
	
	public ArtworkProvider() {
		this.artworkCache = new SoftLruMap(30, 10, true);
	}
	
	/**
	 * Requires a non-null artist and track, and a search that never returns null. Ad entries skip
	 * the search. Not-found results are put in the map too, and any result with found false comes
	 * back as null.
	 */
	public final TrackInfo getArtwork(String artist, String track) {
		TrackInfo result = null;
		
		if ( ! (artist.equalsIgnoreCase("adcor") ||
				artist.equalsIgnoreCase("advertisement") ||
				track.equalsIgnoreCase("advertisement"))) {
			String key = artist + "|" + track;
			result = (TrackInfo)artworkCache.get(key);
			
			if (result == null) {
				result = this.search(artist, this.stripVersion(track));
				
				if (result.found  &&  ! result.cached  &&  
						(result.image.endsWith(".png")  ||  result.image.endsWith(".jpg")  ||  result.image.endsWith(".jpeg"))) {
					result.image = this.cacheArtwork(result.image);
					result.cached = this.cached;
				}
				artworkCache.put(key, result);
			}
			if ( ! result.found) {
				result = null;
			}
		}
		return result;
	}
	
	protected abstract TrackInfo search(String artist, String track);
	
	public abstract TrackInfo previous();
	public abstract TrackInfo next();
	
	final String cacheArtwork(String url) {
		cached = false;
		try {
			if (cacheDir == null) {
				cacheDir = MyTunesApp.getArtCacheDir();
			}
			if (cacheDir != null) {
				// A name-based UUID of the trimmed, lower-cased URL yields the same file name for
				// the same URL, so later requests reuse the file.
				String name = UUID.nameUUIDFromBytes(url.trim().toLowerCase().getBytes()).toString() + 
									  "." + Utils.getExtension(url);
				File outFile = new File(cacheDir, name);
				
				if (outFile.exists()) {
					outFile.setLastModified(Utils.currentTimeMillis());
					cached = true;
					return outFile.getPath();
				}
				
				String tempFile = this.fetch(url, new ImageDownloadHandler(this, outFile));
				if (tempFile != null) {
					cached = true;
					return tempFile;
				}
			}
		} catch (Exception e) {
			Logger.logError("SongDataDownloadService", "Error downloading artwork.", e);
		}
		return "none";
	}
	
	private String stripVersion(String title) {
		if (titlePatterns == null) {
			titlePatterns = new Pattern[] { 
				Pattern.compile("(.*)\\((Radio )?Edit\\)"),
				Pattern.compile("(.*)\\(Album Version\\)"),
				Pattern.compile("(.*)\\(with .*\\)"),
				Pattern.compile("(.*)\\((feat|ft)\\. .*\\)"),
			};
		}
		
		try {
			for (Pattern pattern : titlePatterns) {
				Matcher m = pattern.matcher(title);
				
				// matches needs the whole title to fit, so only a trailing tag is cut, and only by
				// the first matching pattern: "Song (Radio Edit)" and "Song (feat. X)" both give
				// "Song".
				if (m.matches()) {
					title = m.group(1).trim();
					break;
				}
			}
		} catch (Exception e) {}
		return title;
	}
	
	@Override
	public final String fetchParsed(String path, List params, XmlHandler handler) {
		throttle(searchDelayMs);
		try {
			return super.fetchParsed(path, params, handler);
		} catch (Exception e) {
			throw ArtworkProvider.<RuntimeException>sneakyThrow(e);
		}
	}
	
	@Override
	public final String fetch(String uri, DownloadHandler handler) {
		throttle(fetchDelayMs);
		boolean desktop = this.useDesktopAgent;
		this.useDesktopAgent = true;
		String ret;
		try {
			ret = super.fetch(uri, handler);
		} catch (Exception e) {
			throw ArtworkProvider.<RuntimeException>sneakyThrow(e);
		}
		this.useDesktopAgent = desktop;
		return ret;
	}
	
	/**
	 * lastThrottle is set before each request and is shared by both delays: a search released at
	 * 1000, followed by a fetch at 1500 with fetchDelayMs 1200, sleeps 700.
	 */
	private void throttle(long delay) {
		try {
			long now = SystemClock.uptimeMillis();
			// lastThrottle stores the time after the sleep. With a delay of 2500, a call at 2000
			// after one at 1000 sleeps 1500 ms and stores 3500. uptimeMillis is unaffected by
			// wall-clock changes.
			long sleep = (lastThrottle + delay) - now;
			
			if (sleep > 0) {
				Thread.sleep(sleep);
			}
			lastThrottle = SystemClock.uptimeMillis();
		} catch (Throwable t) {
			throw ArtworkProvider.<RuntimeException>sneakyThrow(t);
		}
	}
	
	/** Rethrows the given throwable unchanged without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// Erasure makes the cast to T unchecked at runtime, so any throwable passes through; the
		// RuntimeException return type only lets callers write throw.
		throw (T) t;
	}
}

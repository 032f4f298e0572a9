/*
 * Searches the MusicBrainz recording service for an artist and track, lets RecordingHandler turn
 * the response into scored release candidates, and sorts them best first. search stores the list,
 * the artist and a cursor. next and previous then move the cursor around the list as a ring,
 * accepting the first candidate whose artist matches case-insensitively and whose image, addressed
 * by its ASIN, downloads into the cache.
 */
package com.mivivia.music.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public final class MusicBrainzSource extends ArtworkProvider {
	/**
	 * Keys are "status|type|cd" in lower case, as RecordingHandler builds them; for example, an
	 * official album on CD is worth 10000.
	 */
	static final Hashtable TYPE_SCORES = new Hashtable();
	static final Hashtable COUNTRY_SCORES;
	
	private ArrayList results = null;
	private int index = 0;
	private String artist = "";
	
	public MusicBrainzSource() {
		super();
		this.setBaseUrl("http://musicbrainz.org/ws/2");
		this.fetchDelayMs = 200;
		this.timeout = 4000;
	}
	
	@Override
	protected final TrackInfo search(String artist, String track) {
		final List params = new ArrayList();
		
		if (track != null) {
			// Without a track the query matches on the artist alone; limit 4 caps the recordings
			// returned, though each recording may list several releases.
			params.add(new BasicNameValuePair("query", "artist:\"" + artist + "\" AND recording:\"" + track + "\""));
		} else {
			params.add(new BasicNameValuePair("query", "artist:\"" + artist + "\""));
		}
		params.add(new BasicNameValuePair("limit", "4"));
		RecordingHandler handler = new RecordingHandler(this);
		// Searches wait 5000 ms after the previous request; selectResult lowers this to 1500 ms
		// for the release lookups that follow.
		this.searchDelayMs = 5000;
		String status = this.fetchParsed("/recording/", params, handler);
		TrackInfo result = new TrackInfo();
		
		Collections.sort(handler.results);
		this.results = handler.results;
		// Starting at -1 makes the first next call land on index 0.
		this.index = -1;
		this.artist = artist;
		
		// status is "ok" only when at least one release was parsed; otherwise the fresh TrackInfo
		// from above is returned unchanged.
		if (status.equals("ok")  &&  this.results.size() > 0) {
			result = this.next();
		}
		return result;
	}
	
	@Override
	public final TrackInfo previous() {
		return this.selectResult(-1);
	}
	
	@Override
	public final TrackInfo next() {
		return this.selectResult(1);
	}

	private TrackInfo selectResult(int delta) {
		TrackInfo result = new TrackInfo();
		boolean ok = false;
		
		if (this.results != null  &&  this.results.size() > 0) {
			this.searchDelayMs = 1500;
			int count = this.results.size();
			// At most four release lookups happen per call, however many candidates lack an ASIN.
			int maxAsinLookups = 4;
			
			// Visits each result at most once and wraps at either end. With 3 results and index 2,
			// next tries 0, then 1, then 2.
			for (int t = 0; t < count; t++) {
				this.index += delta;
				if (this.index < 0) {
					this.index = count - 1;
				} else if (this.index >= count) {
					this.index = 0;
				}
				final SearchResult r = (SearchResult)this.results.get(this.index);
				
				// Candidates credited to another artist are skipped without any network request.
				if (r.artistName.equalsIgnoreCase(this.artist)) {
					final AsinHandler asinHandler = new AsinHandler();
					String asin = r.asin;
					
					if (asin == null  &&  maxAsinLookups > 0) {
						asin = this.fetchParsed("/release/" + r.releaseId, null, asinHandler);
						--maxAsinLookups;
					}
					
					if (asin != null  &&  asin.length() > 0) {
						// Storing the ASIN on the candidate lets a later next or previous call
						// skip the lookup.
						r.asin = asin;
						result.image = "http://images.amazon.com/images/P/" + asin.trim() + ".01._SCLZZZZZZZ_.jpg";
						
						if (result.image.endsWith(".png")  ||  result.image.endsWith(".jpg")  ||  result.image.endsWith(".jpeg")) {
							result.image = super.cacheArtwork(result.image);
							result.cached = this.cached;
							// A candidate counts only when its image is now in the local cache;
							// otherwise the loop moves on.
							ok = this.cached;
						}
						
						if (ok) {
							result.found = true;
							result.title = r.title;
							result.artist = r.artistName;
							result.album = r.releaseTitle;
							break;
						}
					}
				}
			}
		}
		// If no candidate qualifies after one full lap, found is never set to true and the cursor
		// ends where the lap began.
		return result;
	}
	
	static {
		TYPE_SCORES.put("official|album|true", 10000);
		TYPE_SCORES.put("official|album|false", 9000);
		TYPE_SCORES.put("official|ep|true", 2000);
		TYPE_SCORES.put("official|ep|false", 1900);
		TYPE_SCORES.put("official|compilation|true", 1800);
		TYPE_SCORES.put("official|compilation|false", 1700);
		TYPE_SCORES.put("official|soundtrack|true", 1600);
		TYPE_SCORES.put("official|soundtrack|false", 1500);
		TYPE_SCORES.put("official|single|true", 1400);
		TYPE_SCORES.put("official|single|false", 1300);
		TYPE_SCORES.put("official|live|true", 1200);
		TYPE_SCORES.put("official|live|false", 1100);
		TYPE_SCORES.put("pseudo-release|album|true", 1000);
		TYPE_SCORES.put("pseudo-release|album|false", 900);
		TYPE_SCORES.put("pseudo-release|compilation|true", 800);
		TYPE_SCORES.put("pseudo-release|compilation|false", 700);
		TYPE_SCORES.put("pseudo-release|live|true", 600);
		TYPE_SCORES.put("pseudo-release|live|false", 500);
		TYPE_SCORES.put("bootleg|album|true", 400);
		TYPE_SCORES.put("bootleg|album|false", 300);
		TYPE_SCORES.put("bootleg|live|true", 200);
		TYPE_SCORES.put("bootleg|live|false", 100);
		COUNTRY_SCORES = new Hashtable();
		COUNTRY_SCORES.put("us", 20);
		COUNTRY_SCORES.put("uk", 13);
		COUNTRY_SCORES.put("gb", 12);
		COUNTRY_SCORES.put("ca", 11);
		COUNTRY_SCORES.put("au", 10);
	}
}

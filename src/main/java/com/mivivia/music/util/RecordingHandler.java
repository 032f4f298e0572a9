/*
 * Receives parse events for a recording search response and turns each completed release into a
 * scored SearchResult. Start events reset the per-recording and per-release fields, and text
 * events fill them. The end of a release element combines them into a score and appends the
 * result. MusicBrainzSource.search reads results and status after parsing.
 */
package com.mivivia.music.util;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import com.mivivia.android.util.ParserCallbackAdapter;

final class RecordingHandler extends ParserCallbackAdapter {
	final MusicBrainzSource source;
	
	public String status = "";
	public int count = 0;
	public String error = "";
	public boolean flagged = false;
	public String note = "";
	
	private int score = 0;
	private int index = 0;
	private String title = "";
	private String artistName = "";
	private String id = "";
	private String releaseType = "";
	private String releaseTitle = "";
	private String releaseStatus = "";
	private String releaseDate = "";
	private String country = "";
	private boolean cd = false;
	private String artistId = "";
	private String recordingId = "";
	
	ArrayList results = new ArrayList();
	
	public RecordingHandler(MusicBrainzSource source) {
		this.source = source;
	}
	
	@Override
	public final void onElement(String path, XmlPullParser parser) {
		try {
			// The release-group element sits inside release, so its type arrives after the release
			// start has cleared releaseType.
			if (path.equals("metadata.recording-list.recording.release-list.release.release-group")) {
				this.releaseType = parser.getAttributeValue(null, "type");
			} else if (path.equals("metadata.recording-list.recording")) {
				score = 0;
				title = "";
				artistName = "";
				recordingId = "";
				artistId = "";
				try {
					// A missing or non-numeric ext:score throws here, leaving score at 0 and
					// recordingId empty as well, since the id is read after it.
					score = Integer.parseInt(parser.getAttributeValue(null, "ext:score"));
					recordingId = parser.getAttributeValue(null, "id");
				} catch (Exception e) {}
			} else if (path.equals("metadata.recording-list.recording.release-list.release")) {
				id = parser.getAttributeValue(null, "id");
				releaseType = "";
				releaseTitle = "";
				releaseStatus = "";
				releaseDate = "";
				country = "";
				cd = false;
			} else if (path.equals("metadata.recording-list.recording.artist-credit.name-credit.artist")) {
				try {
					artistId = parser.getAttributeValue(null, "id");
				} catch (Exception e) {}
			}
		} catch (Exception e) {}
	}
	
	@Override
	public final void onEndElement(String path) {
		if (path.equals("metadata.recording-list.recording.release-list.release")) {
			// save and rank the release once its element is complete
			SearchResult result = new SearchResult();
			// The search score dominates: a score of 100 for an official album on CD from "us"
			// gives 1000000 + 10000 + 20 = 1010020.
			int points = score * 10000;
			
			// add points for release status, release type, CD format and country
			String key = ((releaseStatus == null ? "" : releaseStatus.toLowerCase()) + "|" + 
						  (releaseType == null ? "" : releaseType.toLowerCase()) + "|" + cd);
			Integer releaseScore = (Integer)MusicBrainzSource.TYPE_SCORES.get(key);
			if (releaseScore == null) {
				releaseScore = 0;
			}
			Integer countryScore = (Integer)MusicBrainzSource.COUNTRY_SCORES.get(country == null ? "" : country.toLowerCase());
			if (countryScore != null) {
				releaseScore = countryScore.intValue() + releaseScore.intValue();
			}
			
			// A release found in neither table still gets 1 point; a country match alone, such as
			// "ca" with an unknown type, gives 11.
			if (releaseScore.intValue() <= 0) {
				releaseScore = 1;
			}
			points += releaseScore.intValue();
			
			result.score = points;
			// index counts releases across the whole response, so order records parse order for
			// the SearchResult tie-break.
			result.order = index++;
			result.title = title;
			result.artistName = artistName;
			result.releaseTitle = releaseTitle;
			result.releaseId = id;
			result.artistId = artistId;
			result.recordingId = recordingId;
			this.results.add(result);
			// status becomes "ok" only after the first complete release, so a response without
			// releases keeps it empty.
			status = "ok";
		}
	}
	
	@Override
	public final void onText(String path, String value) {
		try {
			// Any path ending in error, at any depth, stores its text here.
			if (path.endsWith("error")) {
				error = value;
			} else if (path.equals("metadata.recording-list.recording.title")) {
				title = value;
			} else if (path.equals("metadata.recording-list.recording.artist-credit.name-credit.artist.name")) {
				artistName = value;
			} else if (path.equals("metadata.recording-list.recording.release-list.release.title")) {
				releaseTitle = value;
			} else if (path.equals("metadata.recording-list.recording.release-list.release.status")) {
				releaseStatus = value;
			} else if (path.equals("metadata.recording-list.recording.release-list.release.date")) {
				releaseDate = value;
			} else if (path.equals("metadata.recording-list.recording.release-list.release.country")) {
				country = value;
			} else if (path.equals("metadata.recording-list.recording.release-list.release.medium-list.medium.format")  && 
					   value.equalsIgnoreCase("cd")) {
				cd = true;
			}
		} catch (Exception e) {}
	}
	
	@Override
	public final String getResult() {
		return this.status;
	}
}

/*
 * Holds one scored release candidate. Its ordering sorts higher scores first and, on equal scores,
 * lower order values first; for example, scores 500 and 900 sort as 900, 500.
 */
package com.mivivia.music.util;

final class SearchResult implements Comparable {
	public int score;
	public int order;
	public String title;
	public String artistName;
	public String releaseTitle;
	public String artistId;
	public String recordingId;
	public String releaseId;
	public String asin;
	
	@Override
	public final int compareTo(Object another) {
		SearchResult other = (SearchResult)another;
		
		if (this.score < other.score) {
			return 1;
		} else if (this.score > other.score) {
			return -1;
		} else if (this.order < other.order) {
			return -1;
		} else if (this.order > other.order) {
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Strings start empty rather than null; asin stays null until a lookup sets it.
	 */
	SearchResult() {
		score = 0;
		order = 0;
		title = "";
		artistName = "";
		releaseTitle = "";
		artistId = "";
		recordingId = "";
		releaseId = "";
		asin = null;
	}
	
	@Override
	public final String toString() {
		return (score + "|" + releaseTitle + "|" + releaseId + "|" + order);
	}
}

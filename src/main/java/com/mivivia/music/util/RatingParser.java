package com.mivivia.music.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
 * Reads ratings and play counts from music metadata and converts them to a generic
 * 5-star rating with play count information on the side.
 */
public final class RatingParser {
	private int wmRating = 0;
	private int iRating = 0;
	private int rating = 0;
	private int popmRating = 0;
	private int starRating = 0;
	
	private int playCount = 0;
	
	public static byte[] TABLE = { 0, 1, 64, (byte)128, (byte)196, (byte)255 };
	
	/** Gets a star rating for a song. */ 
	public final int getStars() {
		// The first nonzero source wins, in this order. For example, iRating 80 gives 4 and
		// wmRating 50 gives 3. popmRating 255 gives 5, while starRating 1 gives 5 and 3 gives 3.
		int stars = 0;
		
		if (this.rating > 0) {
			stars = this.rating;
		} else if (this.iRating > 0) {
			stars = this.iRating / 20;
		} else if (this.wmRating > 0) {
			stars = (this.wmRating / 20) + 1;
		} else if (this.popmRating > 0) {
			stars = ((this.popmRating + 1) / 64) + 1;
		} else if (this.starRating > 0) {
			stars = Math.max(0, 6 - this.starRating);
		}
		return stars;
	}
	
	/** 
	 * Sets the POPM rating, on a 0-255 scale.
	 */
	public final void setPopmRating(int rating) {
		this.popmRating = rating;
	}
	
	/**
	 * Sets the Windows Media rating metadata field. 
	 * 
	 * @param rating the rating from 0-100
	 */
	public final void setWmRating(int rating) {
		this.wmRating = rating;
	}
	
	/** 
	 * Sets the iTunes rating metadata field. 
	 * 
	 * @param rating the rating from 0-100
	 */
	public final void setIRating(int rating) {
		this.iRating = rating;
	}

	/** 
	 * Sets the star rating metadata field. 
	 * 
	 * @param rating the rating from 0-5
	 */
	public final void setRating(int rating) {
		this.rating = rating;
	}
	
	/** 
	 * Gets the playcount.
	 */
	public final int getPlayCount() {
		return this.playCount;
	}
	
	/** 
	 * Parses a metadata string for rating information and play counts.
	 * 
	 * @param input the input string
	 */
	public final void parseMetadata(String input) {
		if (input != null  &&  input.length() > 0) {
			// Lowercasing makes key matching case-insensitive. Only the first key found among
			// irating, wmrating and rating is stored. Checking "rating" last matters because it
			// also occurs inside the other two names.
			String tag = input.toLowerCase();
			
			Integer playCount = findIntValue(tag, "playcount");
			if (playCount != null) {
				this.playCount = playCount.intValue();
			}
			
			Integer iRating = findIntValue(tag, "irating");
			if (iRating != null) {
				this.iRating = iRating.intValue();
			} else {
				Integer wmRating = findIntValue(tag, "wmrating");
				if (wmRating != null) {
					this.wmRating = wmRating.intValue();
				} else {
					Integer rating = findIntValue(tag, "rating");
					if (rating != null) {
						this.rating = rating.intValue();
					} else {
						// Star markers apply only when no numeric rating was found, and the
						// highest marker present wins.
						if (tag.contains("*3*")) {
							this.starRating = 3;
						} else if (tag.contains("*2*")) {
							this.starRating = 2;
						} else if (tag.contains("*1*")) {
							this.starRating = 1;
						}
					}
				}
			}
		}
	}
	
	private static Integer findIntValue(String tag, String varName) {
		try {
			if (tag.contains(varName)) {
				// The greedy leading .* makes the last occurrence win, so "rating=2 rating=4"
				// yields 4. Digits too large for an int throw NumberFormatException, which is
				// caught here, so the result is null.
				Matcher matcher = Pattern.compile(".*" + varName + "[=\"' ]*([0-9]+).*").matcher(tag);
				
				if (matcher.find()) {
					return Integer.parseInt(matcher.group(1));
				}
			}
		} catch (Exception e) {}
		return null;
	}
}

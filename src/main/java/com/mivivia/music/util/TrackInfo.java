package com.mivivia.music.util;

public final class TrackInfo {
	public boolean found = false;
	public String artist = "";
	public String album = "";
	public String title = "";
	public String image = "none";
	public boolean cached = false;
	public int artworkIndex = -1;
	public String genre = "";
	
	/**
	 * Only artist, album, title and image are printed; genre, artwork index and the flags are left
	 * out.
	 */
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Artist: ").append(artist).append('\n');
		sb.append("Album: ").append(album).append('\n');
		sb.append("Title: ").append(title).append('\n');
		sb.append("Image: ").append(image);
		return sb.toString();
	}
}

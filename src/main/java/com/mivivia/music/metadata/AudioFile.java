package com.mivivia.music.metadata;

import com.mivivia.music.util.PictureBlock;
import com.mivivia.music.util.RatingParser;

import java.io.File;
import java.util.Hashtable;

/**
 * Defines common metadata methods
 */
public abstract class AudioFile {
	protected File file = null;
	protected boolean parsed = false;
	protected boolean valid = false;
	protected Exception error = null;
	protected String artist = "";
	protected String album = "";
	protected String title = "";
	protected String comment = "";
	protected String genre = "";
	protected int year = 0;
	protected int track = 0;
	protected int durationMs = 0;
	protected long fileLength = 0;
	protected boolean variableBitrate = false;
	protected int bitrate = 0;
	protected File tagFile = null;
	protected long sampleRate = 44100; //default
	protected int playCount = 0;
	protected RatingParser rating = new RatingParser();
	protected TagBlock apeTag = null;
	protected Hashtable tagFields = null;
	protected String encoder = "";
	protected int startPadding = 0;
	protected int endPadding = 0;

	public final boolean isValid()
	{
		return this.valid;
	}
	
	public final String getArtist()
	{
		return this.artist;
	}
	
	public final String getAlbum()
	{
		return this.album;
	}
	
	public final String getTitle()
	{
		return this.title;
	}
	
	public String getComment()
	{
		return this.comment;
	}
	
	public final String getGenre()
	{
		return this.genre;
	}
	
	public final int getYear()
	{
		return this.year;
	}
	
	public final int getBitrate()
	{
		return bitrate;
	}
	
	public String getBitrateString()
	{
		return this.variableBitrate ? new StringBuilder(Integer.toString(this.bitrate)).append("v").toString() : Integer.toString(this.bitrate);
	}

	/**
	 * Get file length
	 * @return the length of the parsed file
	 */
	public long getFileLength()
	{
		return this.fileLength;
	}

	public abstract String getFileExtension();

	/**
	 * Get estimated play length in seconds.
	 * @return estimated duration in seconds, or 0 if unknown.
	 */
	public long getDuration()
	{
		return this.durationMs / 1000;
	}

	/**
	 * Get play count.
	 * @return play count, or the count from the rating data if none is set.
	 */
	public final int getPlayCount()
	{
		return this.playCount > 0 ? this.playCount : this.rating.getPlayCount();
	}

	public long getSampleRate()
	{
		return this.sampleRate;
	}

	public String getDisplayTitle()
	{
		return this.title;
	}
	
	/**
	 * Get star rating
	 * @return the rating from the rating data
	 */
	public int getStarRating()
	{
		return this.rating.getStars();
	}
	
	public int getTotalTracks()
	{
		return 0;
	}
	
	public int getTrack()
	{
		return this.track;
	}

	public final int getStartPadding()
	{
		return this.startPadding;
	}

	public final int getEndPadding()
	{
		return this.endPadding;
	}

	/**
	 * Get REPLAYGAIN_TRACK_GAIN value
	 * @return <i>null</i> if not set.
	 */
	public final Float getTrackGain()
	{
		Float val = this.getApeGain("REPLAYGAIN_TRACK_GAIN");

		if (val == null) {
			val = this.getApeGain("RG_RADIO");
			if (val == null) {
				// Non-APE tag
				val = this.getFieldGain("REPLAYGAIN_TRACK_GAIN");
				if (val == null) {
					val = this.getFieldGain("RG_RADIO");
				}
			}
		}
		return val;
	}

	/**
	 * Get REPLAYGAIN_ALBUM_GAIN value
	 * @return <i>null</i> if not set.
	 */
	public final Float getAlbumGain()
	{
		Float val = this.getApeGain("REPLAYGAIN_ALBUM_GAIN");
		if (val == null) {
			val = this.getApeGain("RG_AUDIOPHILE");
			if (val == null) {
				// Non-APE tag
				val = this.getFieldGain("REPLAYGAIN_ALBUM_GAIN");
				if (val == null) {
					val = this.getFieldGain("RG_AUDIOPHILE");
				}
			}
		}
		return val;
	}

	private Float getApeGain(String key)
	{
		return this.apeTag == null ? null : parseGain(this.apeTag.items.get(key));
	}

	private Float getFieldGain(String key)
	{
		return this.tagFields == null ? null : parseGain(this.tagFields.get(key));
	}

	private static Float parseGain(Object o)
	{
		if (o != null) {
			try {
				String s = o.toString();
				int x = s.indexOf(' ');
				if (x > 0) {
					s = s.substring(0, x);
				}
				return Float.valueOf(s.trim());
			}
			catch (Exception ex) { /**/ }
		}
		return null;
	}

	public boolean hasCover()
	{
		return false;
	}

	public PictureBlock getCoverArt()
	{
		return null;
	}

	/**
	 * Scans file for tags
	 * @param buffer byte array to scan search
	 * @param fileOffset offset <tt>buffer[0]</tt> maps to
	 * @return the first APE tag found, or null
	 */
	protected final TagBlock findApeTag(byte[] buffer, long fileOffset)
	{
		final byte APE = 65; //'A'
		final int max = 994;
		int offset = -1, length = -1, apeIndex = -1, i;
		String s;

		// find APE tag
		for (apeIndex = 0; apeIndex < max; apeIndex++) {
			if (buffer[apeIndex] == APE && new String(buffer, apeIndex, 8).equalsIgnoreCase("APETAGEX")) {
				// read the tag length
				length = decodeUInt16(buffer[apeIndex + 13], buffer[apeIndex + 12]);
				// verify header, if the tag ends inside the buffer
				s = apeIndex + length + 8 <= buffer.length ? new String(buffer, apeIndex + length, 8) : "";
				if (s.equalsIgnoreCase("APETAGEX")) {
					offset = apeIndex + length;
				}
				break;
			}
		}

		if (apeIndex < 0 || offset < 0 || length <= 0) {
			// not found
			return null;
		}
		else {
			TagBlock tag = new TagBlock(this);
			tag.offset = apeIndex + fileOffset;
			tag.length = offset - apeIndex;
			tag.data = new byte[tag.length];
			for (i = 0; i < tag.length; i++) {
				tag.data[i] = buffer[apeIndex + i];
			}
			parseApeItems(tag);
			return tag;
		}
	}

	/**
	 * Sets {@linkplain TagBlock#items} with String key/value combos based on the content of the tag
	 * @param tag data to parse
	 */
	private static void parseApeItems(TagBlock tag)
	{
		final byte[] b = tag.data;
		final int tagLen = tag.length;
		final Hashtable h = new Hashtable();
		int base = 32; //skip header
		int valueLen = 0, keyLen = -1;

		while (base < tagLen - 9) {
			valueLen = decodeUInt16(b[base + 1], b[base]);
			base += 8;

			//find key
			for (keyLen = base; keyLen < tagLen && b[keyLen] != (byte) 0x00; keyLen++) { }

			String key = new String(b, base, keyLen - base);
			String value = new String(b, keyLen + 1, Math.min(valueLen, tagLen - keyLen - 1));
			h.put(key, value);
			base = keyLen + 1 + valueLen;
		}
		tag.items = h;
	}

	protected final void putTagField(String key, String value)
	{
		if (this.tagFields == null) {
			this.tagFields = new Hashtable();
		}
		this.tagFields.put(key, value);
	}

	protected final void parseITunesInfo(String name)
	{
		this.encoder = "iTunes";
		String[] tokens = name.trim().split(" +");
		try {
			this.startPadding = Integer.parseInt(tokens[1].trim(), 16);
			this.endPadding = Integer.parseInt(tokens[2].trim(), 16);
		}
		catch (Exception ex) {
			/**/
		}
	}

	protected static long decodeUInt32(byte b1, byte b2, byte b3, byte b4)
	{
		return (((long)(b1 & 0xff)) << 24) + (((long)(b2 & 0xff)) << 16) + (((long)(b3 & 0xff)) << 8) + (((long)(b4 & 0xff)));
	}

	protected static int decodeUInt16(byte b1, byte b2)
	{
		return ((b1 & 0xff) << 8) + (b2 & 0xff);
	}

	/**
	 * Convert ID3v2 synchsafe int (see ID3v2 structure document).
	 * @param b1 MSB
	 * @param b2 MB
	 * @param b3 LB
	 * @param b4 LSB
	 * @return a long value resulting from the conversion
	 */
	protected static long decodeSynchsafe32(byte b1, byte b2, byte b3, byte b4)
	{
		return (((long)(b1 & 0x7f)) << 21) + (((long)(b2 & 0x7f)) << 14) + (((long)(b3 & 0x7f)) << 7) + (((long)(b4 & 0x7f)));
	}
}

/*
 * Reads an Ogg Vorbis file's identification and comment headers into the inherited audio metadata
 * fields. The constructor wraps the file in an OggPageReader, which hands back packet bytes with
 * the page framing removed. It then scans that byte stream for 7-byte packet markers. A type 1
 * marker yields sample rate and bitrate. A type 3 marker yields the vendor string and the comment
 * list, and each comment goes through readComment and then applyComment. The reader is closed in
 * every case, and any exception is stored in error with valid cleared.
 */
package com.mivivia.music.metadata;

import android.util.Base64;
import com.mivivia.music.util.PictureBlock;
import java.io.File;
import java.io.IOException;

/**
 * Ogg Vorbis file.
 */
public final class OggFile extends AudioFile {
   
	/** Ogg page reader */
	private OggPageReader pageReader;
	
	/** Album art */
	private PictureBlock albumArt;
	
	
	/**
	 * Constructor.
	 * @param file  Input file
	 */
	public OggFile(File file)
	{
		pageReader = null;
		albumArt = null;

		this.file = file;
		// The parse runs only while the inherited parsed flag is clear, and the flag is set at the
		// end whether or not parsing succeeded.
		if (!parsed) {
			fileLength = file.length();
			try {
				pageReader = new OggPageReader(file);
				
				boolean foundHeader = false;
				boolean foundComment = false;
				// Exits once both header and comments are seen, or earlier through the break below
				// when no further marker turns up.
				while (!foundHeader || !foundComment) {
					
					byte packetType = -1;
					// Sliding window: byte 0 is the packet type and bytes 1 to 6 must spell
					// "vorbis". Each unmatched byte is shifted in at the end and the oldest byte
					// drops off.
					byte[] marker = new byte[7];
					pageReader.readBytes(marker, 7);
					int scannedBytes = 0;
					boolean matched = true;
					while (marker[1] != 'v' || marker[2] != 'o' || marker[3] != 'r' || marker[4] != 'b' || marker[5] != 'i' || marker[6] != 's') {
						
						int b = pageReader.readByte();
						scannedBytes++;
						// Gives up after 4096 extra bytes or at end of data. packetType then stays
						// -1, so the outer loop ends.
						if (b < 0 || scannedBytes > 4096) {
							matched = false;
							break;
						} else {
							// shift bytes
							int i = 1;
							while (i < 7) {
								marker[i - 1] = marker[i];
								i++;
							}
							marker[6] = (byte)b;
						}
					}
					if (matched) {
						packetType = marker[0];
					}
					
					// read comment block
					if (packetType <= 0) {
						break;
					}
					if (packetType == 1) {
						// header block
						pageReader.readUint32();  // ogg vorbis version
						pageReader.readByte();    // audio channels
						sampleRate = pageReader.readUint32();  // sample rate
						long maxRate = pageReader.readUint32();
						long nominalRate = pageReader.readUint32();
						long minRate = pageReader.readUint32();
						pageReader.readByte();    // block size
						// Stored in kbit/s from the bit/s header values; for example, a nominal
						// 128000 gives 128. The minimum rate is used when nominal is 0.
						bitrate = (nominalRate > 0)? (int)(nominalRate / 1000) : (int)(minRate / 1000);
						
						// check is fixed or variable bit rate
						variableBitrate = false;
						// Both limits zero, or differing limits (for example 160000 and 96000),
						// mean VBR. Equal nonzero limits keep it constant.
						if (maxRate == 0 && minRate == 0) {
							variableBitrate = true;
						}
						if (maxRate != minRate) {
							variableBitrate = true;
						}
						foundHeader = true;
						
					} else if (packetType == 3) {
						// comments
						long vendorLen = pageReader.readUint32();
						// A vendor string over MAX_COMMENT_LEN (500 KiB) aborts the whole parse
						// through the outer catch.
						if (vendorLen < 0 || vendorLen > VorbisComment.MAX_COMMENT_LEN) {
							throw new IOException("Invalid vendor length: " + vendorLen);
						}
						int len = (int)vendorLen;
						byte[] vendorName = new byte[len];
						pageReader.readBytes(vendorName, len);
						String vendor = new String(vendorName, 0, len, "UTF-8");
						
						int numComments = (int)pageReader.readUint32();
						for (int i = 0; i < numComments; i++) {
							// A failure inside one comment is swallowed, so later comments are
							// still applied.
							try {
								VorbisComment comment = readComment();
								if (comment == null) {
									// stop at the first comment that could not be read
									break;
								}
								applyComment(comment);
							} catch (Exception ex) {
								// ignored
							}
						}
						foundComment = true;
					}
				} // end while
				// Reached even if the loop stopped without finding either header, as long as
				// nothing threw.
				valid = true;
			} catch (Exception ex) {
				valid = false;
				error = ex;
			} finally {
				if (pageReader != null) {
					pageReader.close();
				}
			}
			
			parsed = true;
		}
	}

	
	/**
	 * Apply metadata value.
	 * @param comment comment block
	 */
	private void applyComment(VorbisComment comment)
	{
		// Keys are compared case-insensitively after trimming, and unrecognised keys are ignored.
		// When a key repeats, the later value overwrites the earlier one.
		String key = comment.key.trim();
		String value = comment.value.trim();

		if (key.equalsIgnoreCase("title")) {
			title = value;
			
		} else if (key.equalsIgnoreCase("artist")) {
			artist = value;
		
		} else if (key.equalsIgnoreCase("album")) {
			album = value;
		
		} else if (key.equalsIgnoreCase("genre")) {
			genre = value;
		
		} else if (key.equalsIgnoreCase("comment")) {
			this.comment = value;
			// The comment text fills the rating only when no stars are set yet. An earlier RATING
			// or IRATING key therefore wins over a later COMMENT.
			if (rating.getStars() <= 0) {
				rating.parseMetadata(this.comment);
			}
			
		} else if (key.equalsIgnoreCase("date")) {
			year = DefaultAudioFile.leadingInt(value);
		
		} else if (key.equalsIgnoreCase("tracknumber")) {
			track = DefaultAudioFile.leadingInt(value);
			
		} else if (key.equalsIgnoreCase("irating")) {
			// A non-numeric value throws here, and the per-comment catch in the constructor
			// absorbs it.
			rating.setIRating(Integer.parseInt(value));
			
		} else if (key.equalsIgnoreCase("rating")) {
			rating.setRating(Integer.parseInt(value));
			
		} else if (key.toLowerCase().startsWith("replaygain") || key.toLowerCase().startsWith("rg_")) {
			// Stored under the upper-cased key; for example, replaygain_track_gain becomes
			// REPLAYGAIN_TRACK_GAIN.
			putTagField(key.toUpperCase(), value);
			
		} else if (key.equalsIgnoreCase("METADATA_BLOCK_PICTURE")) {
			// album art
			if (!comment.truncated) {
				try {
					// The Base64 text runs from just after '=' to the declared end. For example,
					// declaredSize 1000 with the 22-byte key gives valueOffset 23 and len 977.
					int len = comment.declaredSize - comment.valueOffset;
					char[] base64 = new char[len];
					int offset = comment.valueOffset;
					for (int i = 0; i < len; i++) {
						base64[i] = (char)comment.rawData[offset];
						offset++;
					}
					byte[] decoded = Base64.decode(new String(base64), Base64.DEFAULT);
					albumArt = PictureBlock.parse(decoded);
				} catch (Exception ex) {
					// ignored
				}
			}
		}
	}
	
	
	/**
	 * Read comment block.
	 * @return   Comment block, null if data doesn't exist
	 */
	private VorbisComment readComment()
		throws IOException
	{
		VorbisComment comment = null;
		// A declared size over MAX_COMMENT_LEN returns null, which makes the caller stop reading
		// further comments.
		int declaredSize = (int)pageReader.readUint32();
		if (declaredSize > VorbisComment.MAX_COMMENT_LEN) {
			// over upper limit
		
		} else {
			int size = Math.min(declaredSize, VorbisComment.MAX_COMMENT_LEN);
			System.out.println("Comment size: " + declaredSize);
			byte[] data = new byte[size];
			// n can be smaller than size when the data runs out first.
			int n = pageReader.readBytes(data, size);
			
			int valueStart = 0;
			// Without an '=', valueStart ends at n and the whole read becomes the key.
			while (valueStart < n && data[valueStart] != '=') {
				valueStart++;
			}
			
			comment = new VorbisComment(this);
			comment.declaredSize = declaredSize;
			comment.key = new String(data, 0, valueStart, "UTF-8");
			comment.valueOffset = valueStart + 1;
			
			// Picture comments keep the raw bytes instead of a decoded string, because
			// applyComment reads the Base64 text from rawData.
			if (declaredSize <= VorbisComment.MAX_COMMENT_LEN && !comment.key.equalsIgnoreCase("METADATA_BLOCK_PICTURE")) {
				comment.value = new String(data, valueStart+1, declaredSize - valueStart - 1, "UTF-8");
			
			} else {
				comment.rawData = data;
			}
			
			if (n < declaredSize) {
				// Marked so that applyComment ignores a picture whose data was cut short.
				comment.truncated = true;
				pageReader.skipBytes(declaredSize - n);
			}
		}
		return comment;
	}
	

	@Override
	public final long getDuration() {
		long duration = 0;
		// Falls back to an estimate in seconds, since bitrate kbit/s × 125 = bytes per second. For
		// example, 4000000 bytes at 128 kbit/s gives 4000000 / 128 / 125 = 250 s.
		if (durationMs > 0) {
			duration = durationMs / 1000;
		} else if (bitrate > 0 && fileLength > 0) {
			duration = fileLength / bitrate / 125;
		}
		return duration;
	}
	
	
	@Override
	public final String getFileExtension() {
		return "ogg";
	}
	

	@Override
	public final boolean hasCover() {
		// A parsed picture block alone is not enough; it also needs non-empty image data.
		return albumArt != null && albumArt.data != null && albumArt.dataLength > 0;
	}
	
	
	@Override
	public final PictureBlock getCoverArt() {
		return albumArt;
	}
	

	@Override
	public final String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("File Type: ");
		sb.append(getFileExtension());
		sb.append("\r\n");
		sb.append("  Title: " + getTitle() + "\r\n");
		sb.append("  Artist: " + getArtist() + "\r\n");
		sb.append("  Album: " + getAlbum() + "\r\n");
		sb.append("  Genre: " + getGenre() + "\r\n");
		sb.append("  Year: " + getYear() + "\r\n");
		sb.append("  Track: " + getTrack() + "\r\n");
		sb.append("  Comment: " + getComment() + "\r\n");
		sb.append("  Bitrate: " + getBitrateString() + "\r\n");
		sb.append("  Rating: " + getStarRating() + "\r\n");
		sb.append("  Play Count: " + getPlayCount() + "\r\n");
		sb.append("  Duration: " + getDuration() + "\r\n");
		sb.append("  File Length: " + getFileLength() + "\r\n");
		sb.append("  Track Gain: " + getTrackGain() + "\r\n");
		sb.append("  Album Gain: " + getAlbumGain() + "\r\n");
		return sb.toString();
	}
	
}

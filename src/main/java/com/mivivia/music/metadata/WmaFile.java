/*
 * Reads WMA metadata from the ASF header object. The constructor checks the leading header GUID
 * and reads the header object's total size. It then walks the child objects, each starting with a
 * 16-byte GUID and a little-endian 64-bit size, passing a running offset to stream.skip before
 * each one. Content description supplies title, artist and comment. Extended content supplies
 * album, track, genre, year, rating, VBR flag and the WM/Picture bytes. File properties and
 * bitrate properties supply duration and bitrate. Any exception is stored in error with valid
 * cleared, and the reader is closed in finally.
 */
package com.mivivia.music.metadata;

import com.mivivia.music.util.PictureBlock;
import com.mivivia.music.util.StreamReader;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Parser for Windows Media Audio (WMA) file.
 */
public final class WmaFile extends AudioFile {
    
	/** GUID definition: Header */
	private static final byte[] headerGuid =
		{0x30, 0x26, (byte)0xb2, 0x75, (byte)0x8e, 0x66, (byte)0xcf, 0x11, (byte)0xa6, (byte)0xd9, 0x00, (byte)0xaa, 0x00, 0x62, (byte)0xce, 0x6c};
	
	/** GUID definition: Header Extension */
	private static final byte[] headerExtensionGuid =
		{(byte)0xb5, 0x03, (byte)0xbf, 0x5f, 0x2e, (byte)0xa9, (byte)0xcf, 0x11, (byte)0x8e, (byte)0xe3, 0x00, (byte)0xc0, 0x0c, 0x20, 0x53, 0x65};
	
	/** GUID definition: Content Description */
	private static final byte[] contentDescriptionGuid =
		{0x33, 0x26, (byte)0xb2, 0x75, (byte)0x8e, 0x66, (byte)0xcf, 0x11, (byte)0xa6, (byte)0xd9, 0x00, (byte)0xaa, 0x00, 0x62, (byte)0xce, 0x6c};
	
	/** GUID definition: Extended Content */
	private static final byte[] extendedContentGuid =
		{0x40, (byte)0xa4, (byte)0xd0, (byte)0xd2, 0x07, (byte)0xe3, (byte)0xd2, 0x11, (byte)0x97, (byte)0xf0, 0x00, (byte)0xa0, (byte)0xc9, 0x5e, (byte)0xa8, 0x50};
	
	/** GUID definition: Bitrate Properties */
	private static final byte[] bitrateGuid =
		{(byte)0xce, 0x75, (byte)0xf8, 0x7b, (byte)0x8d, 0x46, (byte)0xd1, 0x11, (byte)0x8d, (byte)0x82, 0x00, 0x60, (byte)0x97, (byte)0xc9, (byte)0xa2, (byte)0xb2};
	
	/** GUID definition: File Properties */
	private static final byte[] filePropertiesGuid =
		{(byte)0xa1, (byte)0xdc, (byte)0xab, (byte)0x8c, 0x47, (byte)0xa9, (byte)0xcf, 0x11, (byte)0x8e, (byte)0xe4, 0x00, (byte)0xc0, 0x0c, 0x20, 0x53, 0x65};
	
	/** Album art data */
	private byte[] pictureData;

	/** Album art offset */
	private int pictureStart;

	/** Album art length */
	private int pictureEnd;
	
	
	public WmaFile(File file)
	{
		pictureData = null;
		pictureStart = 0;
		pictureEnd = 0;

		this.file = file;
		if (!parsed) {
			fileLength = file.length();
			StreamReader stream = null;
			try {
				stream = new StreamReader(file);
				if (!guidEquals(readGuid(stream), headerGuid)) {
					throw new Exception("Invalid wma File - Missing header object");
				}
				
				// headerObjectSize bounds the child walk. The 32-bit value read next is the child
				// count, which the loop does not use; the walk instead stops by offset.
				long headerObjectSize = readUint64(stream);
				readUint32(stream);
				// Traversal all objects
				long offset = 6 + 24;
				while (offset < headerObjectSize) {
					stream.skip(offset);
					byte[] guid = readGuid(stream);
					long size = readUint64(stream);
					if (size <= 0) {
						// as at the end of a truncated file: the offset would never advance
						throw new Exception("Invalid wma File - Empty object");
					}
					
					if (guidEquals(guid, contentDescriptionGuid)) {
						int titleLen = readUint16(stream);
						int authorLen = readUint16(stream);
						int copyrightLen = readUint16(stream);
						int descriptionLen = readUint16(stream);
						int ratingLen = readUint16(stream);
						
						String titleText = readString(stream, titleLen);
						String author = readString(stream, authorLen);
						readString(stream, copyrightLen);  // skip Copyright
						String description = readString(stream, descriptionLen);
						readString(stream, ratingLen);
						
						// Empty strings leave any earlier value in place.
						if (titleText != null && titleText.length() > 0) {
							title = titleText;
						}
						if (author != null && author.length() > 0) {
							artist = author;
						}
						if (description != null && description.length() > 0) {
							comment = description;
							// Unlike the Ogg path, the description is parsed for a rating even
							// when stars are already set.
							rating.parseMetadata(description);
						}
					
					} else if (guidEquals(guid, extendedContentGuid)) {
						readExtendedContent(stream);
						
					} else if (guidEquals(guid, filePropertiesGuid)) {
						// Skips the file GUID, three 64-bit fields and, after the duration, two
						// more 64-bit fields and three 32-bit fields before reaching the maximum
						// bitrate.
						readGuid(stream);
						readUint64(stream);
						readUint64(stream);
						readUint64(stream);
						long playDuration = readUint64(stream);
						readUint64(stream);
						readUint64(stream);
						readUint32(stream);
						readUint32(stream);
						readUint32(stream);
						long maxBitrate = readUint32(stream);
						
						// use playDuration and maxBitrate
						if (playDuration > 0) {
							// The duration is in 100 ns units, so dividing by 10000 gives ms; for
							// example, 2400000000 becomes 240000 ms.
							durationMs = (int)(playDuration / 10000);
						}
						// Only fills a bitrate not yet set. A bitrate properties object with a
						// nonzero entry overrides it regardless of order.
						if (maxBitrate > 0 && bitrate <= 0) {
							bitrate = (int)(maxBitrate / 1000);
						}
						
					} else if (guidEquals(guid, bitrateGuid)) {
						parseBitrateProperties(stream);
					}
					
					// Objects are visited in file order by adding each object's declared size.
					offset += size;
				}
				valid = true;
			} catch (Exception ex) {
				valid = false;
				error = ex;
			} finally {
				if (stream != null) {
					stream.close();
				}
			}
			
			parsed = true;
		}
	}


	/**
	 * Reads a 16-bit record count, then per record a 16-bit field that is ignored and a 32-bit
	 * bitrate. The largest bitrate is kept and stored in kbit/s; for example, 192000 becomes 192.
	 */
	private void parseBitrateProperties(StreamReader stream)
		throws IOException
	{
		int n = (int)AudioFileLoader.readLongLE(stream, 2);
		long maxBitrate = 0;
		for (int i = 0; i < n; i++) {
			AudioFileLoader.readLongLE(stream, 2);
			long b = (int)AudioFileLoader.readLongLE(stream, 4);
			if (b > maxBitrate) {
				maxBitrate = b;
			}
		}
		if (maxBitrate > 0) {
			bitrate = (int)(maxBitrate / 1000);
		}
	}
	

	/**
	 * Each descriptor has a 16-bit name length, a UTF-16LE name, a 16-bit data type, a 16-bit
	 * value length and the value. Type 0 is a string, type 1 is binary, and any other type is read
	 * as a little-endian integer of the given length.
	 */
	private void readExtendedContent(StreamReader stream)
		throws IOException
	{
		String tagName;
		String tagValue;
		
		int n = (int)AudioFileLoader.readLongLE(stream, 2);
		for (int i = 0; i < n; i++) {
			int len = (int)AudioFileLoader.readLongLE(stream, 2);
			tagName = readString(stream, len);
			
			int dataType = (int)AudioFileLoader.readLongLE(stream, 2);
			len = (int)AudioFileLoader.readLongLE(stream, 2);

			// read tag value
			if (dataType == 0) {
				// string
				tagValue = readString(stream, len);
				applyExtendedField(tagName, tagValue);
				
			} else if (dataType == 1) {
				// byte array (binary data)
				if (len > 0) {
					byte[] value = new byte[len];
					stream.read(value, len);
					
					// The picture value holds a type byte at 0 and a little-endian 32-bit image
					// size in bytes 1 to 4. A null-terminated UTF-16LE MIME type starts at 5, a
					// description follows, and then the image bytes.
					if (tagName.equals("WM/Picture") && value[0] == 3 && len >= 10) {
						// parse picture data
						long imageSize = 0L;
						try {
							int sizeIndex = 4;
							// Builds the size from byte 4 down to byte 1; for example, bytes 1 to
							// 4 = 0x10 0x27 0x00 0x00 give 10000.
							while (sizeIndex > 0) {
								int b = value[sizeIndex];
								if (b < 0) b += 0x100;
								imageSize = (imageSize * 256L) + (b);
								sizeIndex--;
							}
							int size = (int)imageSize;
							
							int mimeTypeStart = 5;
							
							StringBuilder mimeType = new StringBuilder();
							int infoTagEnd = readUtf16Z(value, mimeTypeStart, mimeType);
							String mimeTypeText = mimeType.toString();
							
							if (infoTagEnd < len) {
								
								StringBuilder info = new StringBuilder();
								int imageDataStart = readUtf16Z(value, infoTagEnd, info);
								String desc = info.toString();
								
								if (imageDataStart < len) {
									pictureStart = imageDataStart;
									// The end is clamped to the value length. The whole value
									// array is kept along with the image range, but only when that
									// range exceeds 100 bytes.
									pictureEnd = Math.min(size + imageDataStart, len);
									if (pictureEnd - pictureStart > 100) {
										pictureData = value;
									}
								}
								
							}
						} catch (Exception ex) {
							// ignored
						}
					}
				}
				
			} else {
				// integer - 16 bits, 32 bits, 64 bits
				tagValue = Long.toString(AudioFileLoader.readLongLE(stream, len));
				applyExtendedField(tagName, tagValue);
			}
		}
	}

	
	/**
	 * Null or empty names and values are ignored. A parse failure on a numeric tag leaves that
	 * field unchanged.
	 */
	private void applyExtendedField(String tagName, String tagValue)
	{
		if (tagName == null || tagName.length() <= 0
		 || tagValue == null) {
			return;
		}
		
		try {
			int len = tagValue.length();
			if (len <= 0) {
				return;
			}
			if (tagName.equals("WM/AlbumTitle")) {
				album = tagValue.trim();
				
			} else if (tagName.equals("WM/TrackNumber")) {
				track = Integer.parseInt(tagValue);
				
			} else if (tagName.equals("WM/Genre")) {
				genre = tagValue;
				
			} else if (tagName.equals("WM/Year")) {
				year = Integer.parseInt(tagValue);
				
			} else if (tagName.equals("WM/SharedUserRating")) {
				rating.setWmRating(Integer.parseInt(tagValue));
				
			} else if (tagName.equals("IsVBR")) {
				int isVBR = Integer.parseInt(tagValue) ;
				variableBitrate = (isVBR > 0);
			}
		} catch (Exception ex) {
			// ignored
		}
	}
	
	
	/**
	 * Read null-terminated UTF-16LE string.
	 * @param bytes    Raw data
	 * @param offset   Data offset
	 * @param value    Holder for parsed string
	 * @return         Offset after UTF-16LE string
	 */
	private static int readUtf16Z(byte[] bytes, int offset, StringBuilder value)
		throws UnsupportedEncodingException
	{
		// Walks two bytes at a time until a 0x0000 pair and returns the offset just past it. For
		// example, "image/jpeg" at offset 5 is 20 bytes, so the method returns 27. With no
		// terminator, len covers the rest of the array.
		int len = 0;
		int i = offset;
		while (i < bytes.length) {
			if (bytes[i] == 0 && bytes[i + 1] == 0) {
				break;
			}
			len += 2;
			i += 2;
		}
		if (len > 0) {
			value.append(new String(bytes, offset, len, "UTF-16LE"));
		}
		return offset + len + 2;
	}
	
	private static String readString(StreamReader stream, int len)
		throws IOException
	{
		String val;
		if (len <= 0) {
			val = "";
		} else {
			byte[] bytes = new byte[len];
			stream.read(bytes, len);
			int realLen = len;
			// Drops one trailing UTF-16 null; for example, 12 bytes for "Title" plus a null decode
			// from 10 bytes.
			if (len > 2 && bytes[len - 1] == 0 && bytes[len - 2] == 0) {
				realLen = len - 2;
			}
			val = new String(bytes, 0, realLen, "UTF-16LE");
		}
		return val;
	}
	
	private static byte[] readGuid(StreamReader stream)
		throws IOException
	{
		byte[] guid = new byte[16];
		stream.read(guid, 16);
		return guid;
	}
	
	private static long readUint64(StreamReader stream)
		throws IOException
	{
		return AudioFileLoader.readLongLE(stream, 8);
	}
	
	private static int readUint32(StreamReader stream)
		throws IOException
	{
		return (int)AudioFileLoader.readLongLE(stream, 4);
	}

	private static int readUint16(StreamReader stream)
		throws IOException
	{
		return (int)AudioFileLoader.readLongLE(stream, 2);
	}
	
	private static boolean guidEquals(byte[] g1, byte[] g2)
	{
		// Compares only the first 16 bytes of each array.
		for (int i = 0; i < 16; i++) {
			if (g1[i] != g2[i]) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public final String getFileExtension() {
		return "wma";
	}
	

	@Override
	public final boolean hasCover()
	{
		return pictureData != null && pictureEnd > 0;
	}
	
	
	@Override
	public final PictureBlock getCoverArt()
	{
		// Builds a new PictureBlock over the stored range on each call, so the size is pictureEnd
		// minus pictureStart.
		return hasCover()? new PictureBlock(pictureData, pictureStart, pictureEnd - pictureStart) : null;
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
		return sb.toString();
	}
	
}

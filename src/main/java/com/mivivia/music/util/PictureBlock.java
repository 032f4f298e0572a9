package com.mivivia.music.util;

import java.io.UnsupportedEncodingException;

/** 
 * Utility class for parsing binary picture metadata fields.
 */
public final class PictureBlock {
	public int pictureType = 0;
	public byte[] data = null;
	public int dataOffset = 0;
	public int dataLength = 0;
	public String mimeType = null;
	public String description = null;
	public int width = 0;
	public int height = 0;
	public int colorDepth = 0;
	public int colorCount = 0;
	
	public PictureBlock() {};
	
	/** 
	 * Creates an object with the specified binary picture data. 
	 * 
	 * @param buf the picture data
	 */
	public PictureBlock(byte[] buf) {
		this.data = buf;
		this.dataOffset = 0;
		this.dataLength = buf.length;
	}
	
	/** 
	 * Creates an object with the specified binary picture data. 
	 * 
	 * @param buf the picture data
	 * @param offset the starting offset into the buffer
	 * @param len the length of the block
	 */
	public PictureBlock(byte[] buf, int offset, int len) {
		this.data = buf;
		this.dataOffset = offset;
		// Clamps the length to the bytes left after offset.
		this.dataLength = Math.min(len, buf.length - offset);
	}
	
	/** 
	 * Parses a picture metadata field.
	 * 
	 * Structure:
	 * 
	 * - 4 bytes: picture type enum
	 * - 4 bytes: mime type length, followed by UTF-8 text
	 * - 4 bytes: description length, followed by UTF-8 text
	 * - 4 bytes: width
	 * - 4 bytes: height
	 * - 4 bytes: color depth
	 * - 4 bytes: color count
	 * - 4 bytes: data length
	 * - remaining bytes: binary picture data
	 * 
	 * @param buf the buffer containing fields
	 * @return the parsed result
	 */
	public static PictureBlock parse(byte[] buf) throws UnsupportedEncodingException {
		// A buffer shorter than its declared lengths throws an index exception rather than
		// returning a partial result.
		PictureBlock result = new PictureBlock();
		int len = 0;
		// Starts reading past the 4-byte picture type.
		int p = 4;
		
		len = (int)TagFile.readUInt32(buf, p);
		p += 4;
		// A zero length leaves the field null rather than an empty string.
		if (len > 0) {
			result.mimeType = new String(buf, p, len, "UTF-8");
			p += len;
		}
		
		len = (int)TagFile.readUInt32(buf, p);
		p += 4;
		if (len > 0) {
			result.description = new String(buf, p, len, "UTF-8");
			p += len;
		}
		
		result.width = (int)TagFile.readUInt32(buf, p);
		p += 4;
		result.height = (int)TagFile.readUInt32(buf, p);
		p += 4;
		result.colorDepth = (int)TagFile.readUInt32(buf, p);
		p += 4;
		result.colorCount = (int)TagFile.readUInt32(buf, p);
		p += 4;
		
		len = (int)TagFile.readUInt32(buf, p);
		p += 4;
		
		// The picture bytes are not copied; data points into buf at dataOffset. With a 10-byte
		// MIME type and an empty description, the picture starts at offset 42.
		result.data = buf;
		result.dataOffset = p;
		result.dataLength = buf.length - p;
		
		// A declared length of zero means the rest of the buffer. Any other length is clamped to
		// what remains.
		if (len > 0) {
			result.dataLength = Math.min(len, result.dataLength);
		}
		
		return result;
	}
}

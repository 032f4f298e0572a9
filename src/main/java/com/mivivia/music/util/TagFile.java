/*
 * Gives access to a music file's tag and artwork location, plus a big-endian unsigned 32-bit
 * reader.
 */
package com.mivivia.music.util;

import java.io.File;

/**
 * Wraps a music file and its tag.
 */
public final class TagFile {
	private File file = null;
	
	public BaseMusicFile tag = null;
	
	public TagFile(String path) {
		this.file = new File(path);
		this.tag = new BaseMusicFile(this.file);
	}
	
	@Override
	public final String toString() {
		return this.tag.toString();
	}
	
	public final String getArtworkPath() {
		String path = null;
		
		if (this.tag.hasArtwork()) {
			File f = this.tag.getArtworkFile();
			// Null means there is no artwork; "tag" means the tag reports artwork but gives no
			// separate file.
			path = f == null ? "tag" : f.getPath();
		}
		return path;
	}
	
	public static long readUInt32(byte data[], int offset) {
		long value = 0;
		long b;
		
		for (int t = 0; t < 4; t++) {
			b = data[offset + t];
			if (b < 0) {
				b += 256;
			}
			// Big-endian: bytes 0, 0, 1, 2 give 258. Negative bytes are shifted into 0..255 first.
			value = value * 256 + b;
		}
		return value;
	}
}

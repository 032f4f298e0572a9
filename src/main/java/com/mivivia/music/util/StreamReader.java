package com.mivivia.music.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** 
 * Simple class to read a file as a binary stream.
 */
public final class StreamReader {
	protected BufferedInputStream stream = null;
	/**
	 * Counts only the bytes consumed through read and skip, starting at zero for the start of the
	 * file.
	 */
	protected long position = 0;
	
	/** 
	 * @param file the file to read
	 */
	public StreamReader(File file) throws FileNotFoundException {
		this.stream = new BufferedInputStream(new FileInputStream(file));
	}
	
	/** 
	 * Reads up to the specified number of bytes as a binary stream.
	 * 
	 * @param buf the buffer to write data to
	 * @param len the number of bytes to read
	 */
	public final int read(byte[] buf, int len) throws IOException {
		int bytesRead = stream.read(buf, 0, len);
		if (bytesRead > 0) {
			// A return of -1 at end of stream must not be added, or the position would move
			// backwards.
			position += bytesRead;
		}
		return bytesRead;
	}

	/** 
	 * Skips bytes until the file position reaches the specified boundary.
	 * 
	 * @param boundary the position to skip to
	 * @return the resulting file position
	 */
	public final long skip(long boundary) throws IOException {
		// The boundary is absolute. If the position is already at or past it, nothing is skipped.
		// If skip returns 0, as at end of file, the loop stops and the returned position falls
		// short of the boundary.
		while (position < boundary) {
			long skipped = stream.skip(boundary - position);
			if (skipped < 1) {
				break;
			} else {
				position += skipped;
			}
		}
		return position;
	}
	
	/** 
	 * Closes the file.
	 */
	public final void close() {
		try {
			stream.close();
		} catch (Exception e) {}
	}
}

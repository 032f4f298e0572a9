/*
 * Holds one MP4 atom's dotted path type, file offset and total size, as read by Mp4File.
 */
package com.mivivia.music.metadata;

final class Mp4Atom {
	final Mp4File owner;
	public long offset = 0, size = 0;
	public String type = "";

	public Mp4Atom(Mp4File file, String typeStr, long offset, long len)
	{
		this.owner = file;
		this.type = typeStr;
		this.offset = offset;
		this.size = len;
	}
}

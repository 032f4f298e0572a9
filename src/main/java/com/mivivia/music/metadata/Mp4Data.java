/*
 * Holds a parsed MP4 data box: its type code, locale, and payload bytes with their length, built
 * by Mp4File.
 */
package com.mivivia.music.metadata;

final class Mp4Data {
	final Mp4File owner;
	public long locale = 0, dataType = 0;
	public byte[] payload = null;
	public int length = 0;

	public Mp4Data(Mp4File file, long dataType, long loc, byte[] data, int dataLength)
	{
		this.owner = file;
		this.dataType = dataType;
		this.locale = loc;
		this.payload = data;
		this.length = dataLength;
	}
}

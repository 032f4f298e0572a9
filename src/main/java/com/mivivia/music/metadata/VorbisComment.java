package com.mivivia.music.metadata;

/**
 * Ogg Vorbis comment block.
 */
final class VorbisComment
{
	/** Size limit for comment block */
	public static final int MAX_COMMENT_LEN = 500 * 1024;
	
	/** Key name */
	public String key;
	
	/** Comment Value */
	public String value;
	
	/** Raw data */
	public byte[] rawData;
	
	/** Start offset of value in raw data */
	public int valueOffset;
	
	/** Declared size of comment block */
	public int declaredSize;
	
	/** If actual bytes read truncated */
	public boolean truncated;

	/** Owner */
	final OggFile owner;
	
	
	VorbisComment(OggFile owner)
	{
		this.owner = owner;
		key = "";
		value = "";
		rawData = null;
		valueOffset = 0;
		declaredSize = 0;
		truncated = false;
	}
	
}

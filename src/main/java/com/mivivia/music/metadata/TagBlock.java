package com.mivivia.music.metadata;

import java.util.Hashtable;

/**
 * Tag block data
 */
public final class TagBlock {
	final AudioFile owner;
	/** Contents (may be partial) */
	public byte[] data;
	/** Length of bytes in {@linkplain #data} */
	public int length;
	/** Offset from file start (or -1 if unknown) */
	public long offset;
	/** Set of [key-> value] elements parsed from the tag block */
	public Hashtable items;

	/**
	 * Constructs an empty tag block
	 * @param owner the {@link AudioFile} that owns the instance
	 */
	protected TagBlock(AudioFile owner)
	{
		this.owner = owner;
		data = null;
		length = 0;
		offset = -1;
		items = null;
	}
}

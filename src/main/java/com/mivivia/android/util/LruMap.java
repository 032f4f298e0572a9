package com.mivivia.android.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LRU (Least Recently Used) Map
 */
public final class LruMap extends LinkedHashMap {
	private final int maxSize;
	private final boolean accessOrder;

	public LruMap()
	{
		super(100, 0.75f);
		this.maxSize = 100;
		this.accessOrder = false;
	}
	
	public LruMap(int maxSize)
	{
		super(maxSize, 0.75f);
		this.maxSize = maxSize;
		this.accessOrder = false;
	}

	/**
	 * Instantiates an LruMap with the specified capacity
	 * @param size max entry count
	 * @param x unused
	 */
	public LruMap(int size, byte x)
	{
		super(size * 3 / 2, 0.75f, true);
		this.maxSize = size;
		this.accessOrder = true;
	}

	/**
	 * Remove the least recently used entry if size() exceeds maxSize
	 */
	@Override
	protected final boolean removeEldestEntry(Map.Entry eldest)
	{
		return size() > maxSize;
	}
}

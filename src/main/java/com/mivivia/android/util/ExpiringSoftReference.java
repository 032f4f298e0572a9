package com.mivivia.android.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Date;

/**
 * Custom {@link java.lang.ref.SoftReference} which adds an expiration {@link java.util.Date} concept
 */
public final class ExpiringSoftReference extends SoftReference {
	private final Object key;
	private final Date expiry;
	
	public ExpiringSoftReference(Object referent, Object key, ReferenceQueue queue)
	{
		super(referent, queue);
		this.key = key;
		this.expiry = null;
	}

	/**
	 * Get the map key associated with this reference
	 * @return the associated key
	 */
	public final Object getKey()
	{
		return this.key;
	}
	
	/**
	 * Check expiry
	 * @return true if a valid {@linkplain #expiry} date exists and <i>now</i> is on or after {@linkplain #expiry}
	 */
	public final boolean isExpired()
	{
		return expiry == null ? false : new Date().compareTo(expiry) >= 0;
	}
}

package com.mivivia.android.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Date;

/**
 * Custom {@link java.lang.ref.SoftReference} which adds an expiration {@link java.util.Date} concept
 */
public final class ExpiringSoftReference extends SoftReference {
	private final Object value;
	private final Date expiry;
	
	public ExpiringSoftReference(Object obj, Object value, ReferenceQueue refq)
	{
		super(obj, refq);
		this.value = value;
		this.expiry = null;
	}

	/**
	 * Get the value associated with this reference
	 * @return the associated value
	 */
	public final Object getValue()
	{
		return this.value;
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

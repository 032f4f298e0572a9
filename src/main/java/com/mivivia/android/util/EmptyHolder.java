package com.mivivia.android.util;

/**
 * Final class with no members, fields or methods of its own.
 */
public final class EmptyHolder {
	
}

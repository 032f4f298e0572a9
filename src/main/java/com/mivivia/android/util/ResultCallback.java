/*
 * Receives the outcome of finished work as an untyped object.
 */
package com.mivivia.android.util;

public interface ResultCallback
{
	public void onResult( Object result );
}

/*
 * Receives a caption, a message of any type and the exception behind the error.
 */
package com.mivivia.android.util;

public interface ErrorCallback
{
	public void onError( String caption, Object message, Exception e );
}

/*
 * Callback that receives a message type together with its result object.
 */
package com.mivivia.android.util;

public interface PlayerStateListener {

	public void onResult(final int messageType, final Object result);

}

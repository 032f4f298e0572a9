package com.mivivia.android.util;

public interface AudioFocusCallback {
	
	/**
	 * canDuck is true only for a duckable loss, as AudioFocusHelper reports it.
	 */
	public void onFocusLost(final boolean canDuck);
	public void onFocusGained();
	
}

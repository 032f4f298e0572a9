package com.mivivia.android.util;

public interface AudioFocusCallback {
	
	/**
	 * persistent is true only for a duckable loss, as AudioFocusHelper reports it.
	 */
	public void onFocusChanged(final boolean persistent);
	public void onFocusGained();
	
}

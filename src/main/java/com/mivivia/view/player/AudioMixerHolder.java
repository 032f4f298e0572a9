package com.mivivia.view.player;

import com.mivivia.mytunes.Logger;

/**
 * This class holds the instance of the AudioMixer for the entire
 * application. The mixer is created when this class is loaded.
 */
public final class AudioMixerHolder {
	
	/** The instance of the audio mixer used for the entire application. */
	private static AudioMixer
	
		/** The mixer instance used for standard playback. */
		mixer = null;
	
	/** A second mixer slot; it is never assigned. */
	private static AudioMixer fallbackMixer = null;
	
	static {
		// Only Exception is caught. On failure, mixer stays null and isAvailable returns false
		// instead of class loading failing.
		try {
			mixer = new AudioMixer();
		} catch (Exception e) {
			Logger.logError("AudioManager", "Unable to create the static mixer object.", e);
		}
	}

	/**
	 * Indicates if the audio mixer is available.
	 */
	public static boolean isAvailable() {
		return mixer != null;
	}

} // End AudioMixerHolder

/*
 * Wraps the platform AudioManager so one callback hears about music-stream focus changes.
 * requestFocus and abandonFocus register and unregister this object as the listener, and
 * onAudioFocusChange maps the platform codes onto the two callback methods.
 */
package com.mivivia.android.util;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	AudioManager audioManager;
	AudioFocusCallback listener;

	public AudioFocusHelper(final Context context, AudioFocusCallback listener) {
		this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		this.listener = listener;
	}

	public final boolean requestFocus() {
		// True only when focus is granted at once; the request asks for full, lasting focus on the
		// music stream.
		return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN));
	}

	public final boolean abandonFocus() {
		return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this));
	}

	@Override
	public final void onAudioFocusChange(int focusChange) {
		// With a null listener every change is ignored.
		if (listener != null) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				listener.onFocusGained();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
			// Both permanent and transient loss are reported as non-duckable, so the callback
			// cannot tell them apart; codes not listed here are dropped.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				listener.onFocusLost(false);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				listener.onFocusLost(true);
				break;
			}
		}
	}
}

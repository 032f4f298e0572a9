package com.mivivia.view.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.mivivia.mytunes.MyTunesApp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class holds the audio track that is used for playback.
 * The audio track's audio session is used for the audio effects.
 */
public final class AudioMixer {

	public AudioMixer() {

		int sampleRate = 44100;
		int channelConfig = AudioFormat.CHANNEL_OUT_STEREO; 
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		int channels = 2;
		// The minimum buffer is doubled, for example 4096 bytes becomes 8192.
		int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat) * 2;
				
		// The buffer is never smaller than PlayerSettings.sampleRate.
		bufferSize = Math.max(bufferSize, PlayerSettings.sampleRate);
		String visLogString = "Buffer size: " + bufferSize;

		// Reuse a known audio session if there is one, otherwise
		// remember the session of the new audio track.
		if (MyTunesApp.hasApi9 && MyTunesApp.audioSessionId >= 0) {
			// Reuses the stored session id so that effects bound to that session apply to this
			// track too. This needs the API 9 constructor.
			track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
					channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM, MyTunesApp.audioSessionId);
		} else {
			track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
					channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
			if (MyTunesApp.hasApi9) {
				// The first track's session is stored so later mixers join the same session.
				MyTunesApp.audioSessionId = track.getAudioSessionId();
			}
		}

		// ... the audio track is now available
		this.maxVolume = AudioTrack.getMaxVolume();
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.bitDepth = 16;

		AudioEffectManager.release();

	} // End AudioMixer

	/** The audio track that is used for playback. */
	private final AudioTrack track;
	
	/** The frequency the mixer uses to play the audio */
	private final int sampleRate;
	
	/** The number of channels used for playback */
	private final int channels;
	
	/** The bit depth used for playback */	
	private final int bitDepth;


	/** The maximum sound level of the internal audio track */
	private final float maxVolume;

	/** The number of samples played on the audio track. */
	private int playbackPosition = 0;
	//---------------------------------------------------------------

	/** A simple AtomicInteger for thread-safe access */
	public AtomicInteger activeCount = new AtomicInteger(0);

} // End AudioMixer

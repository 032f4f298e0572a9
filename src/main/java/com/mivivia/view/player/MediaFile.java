/*
 * Holds one media file's stream details: codec, duration, bitrate, channel and sample layout,
 * padding and a file type from the constants below. All fields are public, with padding at zero
 * and type FILE_TYPE_OTHER by default.
 */
package com.mivivia.view.player;

public class MediaFile
{
	public static final int FILE_TYPE_OTHER = 0;
	public static final int FILE_TYPE_MP3 = 1;
	public static final int FILE_TYPE_AAC = 2;
	public static final int FILE_TYPE_OGG = 3;
	public static final int FILE_TYPE_WMA = 4;
	public static final int FILE_TYPE_FLAC = 5;
	public static final int FILE_TYPE_ALAC = 6;
	public static final int FILE_TYPE_APE = 7;
	
	public String fname = null;
	public int streamId;
	public int duration;
	public int bitrate;
	public int codecId;
	public int channels;
	public int sampleRate;
	public int sampleSize;
	public int frameSamples;
	public int startPadding = 0;
	public int endPadding = 0;
	public int fileType = FILE_TYPE_OTHER;
	public String codec = null;
	
	/**
	 * Lists fields one per line; frameSamples, both paddings, fileType and the codec string are
	 * left out.
	 */
	public String toString()
	{
		return "File: " + fname + "\n" +
				"Codec: " + codecId + "\n" +
				"StreamId: " + streamId + "\n" +
				"Duration: " + duration + "\n" +
				"Bitrate: " + bitrate + "\n" +
				"Channels: " + channels + "\n" +
				"SampleRate: " + sampleRate + "\n" +
				"SampleSize: " + sampleSize;
	}
	
}

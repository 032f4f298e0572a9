/*
 * Mutable field holder filled by TagLibService.readTag and passed to writeTag. Strings default to
 * empty and optional raw values to null, while the FILE_TYPE codes number container formats from 1
 * to 14.
 */
package com.mivivia.music.util;

/**
 * Tag fields read and written by the native taglib interface.
 */
public class TagInfo {

  public String  title = "";
  public String  album = "";
  public String  artist = "";
  public String  comment = "";
  public String  genre = "";
  public int     year = 0;
  public int     track = 0;
  public int     totalTracks = 0;
  public int     bitrate = 0;
  public int     samplerate = 0;
  public int     channels = 0;
  public int     duration = 0;

  public int     popmRating = 0;
  public int     commentRating = 0;
  public int     starRating = 0;
  public int     playCount = 0;

  /**
   * Raw gain text such as "-6.5 dB". BaseMusicFile parses the last space-separated token that is
   * not "dB" (here -6.5) into a Float.
   */
  public String  trackGain = null;
  public String  albumGain = null;
  public String  itunesNorm = null;
  /**
   * Space-separated hex fields. BaseMusicFile reads the second and third as start and end delay,
   * but only when neither padding field below is positive.
   */
  public String  itunesSmpb = null;

  public int     startPadding = 0;
  public int     endPadding = 0;

  public byte[] artwork = null;
  public String encodedArtwork = null;
  public PictureBlock picture = null;

  public String fileExt = "";
  public int fileType = -1;

  public static final int FILE_TYPE_MPEG = 1;
  public static final int FILE_TYPE_OGG_VORBIS = 2;
  public static final int FILE_TYPE_OGG_FLAC = 3;
  public static final int FILE_TYPE_OGG_AUDIO = 4;
  public static final int FILE_TYPE_FLAC = 5;
  public static final int FILE_TYPE_MPC = 6;
  public static final int FILE_TYPE_WAVPACK = 7;
  public static final int FILE_TYPE_OGG_SPEEX = 8;
  public static final int FILE_TYPE_TRUE_AUDIO = 9;
  public static final int FILE_TYPE_MP4 = 10;
  public static final int FILE_TYPE_ASF = 11;
  public static final int FILE_TYPE_AIFF = 12;
  public static final int FILE_TYPE_WAV = 13;
  public static final int FILE_TYPE_APE = 14;
}

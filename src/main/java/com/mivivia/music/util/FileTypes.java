/*
 * Static lookup from a file extension to one of TagInfo's FILE_TYPE codes, filled once in a static
 * block. getFileType lower-cases the extension first and returns 0 for any extension not listed.
 */
package com.mivivia.music.util;

import java.util.HashMap;

/**
 * Maps file extensions to the TagInfo file type identifiers.
 */
public final class FileTypes {

  /**
   * Raw HashMap from lower-case extension strings to Integer codes. An initial capacity of 34
   * holds the 17 entries put below without resizing.
   */
  private static final HashMap typesByExtension = new HashMap(34);
  static {
    
    // mp3
    typesByExtension.put("mp3", Integer.valueOf(TagInfo.FILE_TYPE_MPEG));
    typesByExtension.put("mp2", Integer.valueOf(TagInfo.FILE_TYPE_MPEG));
    
    // ogg
    typesByExtension.put("ogg", Integer.valueOf(TagInfo.FILE_TYPE_OGG_VORBIS));
    typesByExtension.put("oga", Integer.valueOf(TagInfo.FILE_TYPE_OGG_AUDIO));
    
    // flac
    typesByExtension.put("flac", Integer.valueOf(TagInfo.FILE_TYPE_FLAC));
    
    // mp4
    typesByExtension.put("m4a", Integer.valueOf(TagInfo.FILE_TYPE_MP4));
    typesByExtension.put("m4b", Integer.valueOf(TagInfo.FILE_TYPE_MP4));
    typesByExtension.put("m4p", Integer.valueOf(TagInfo.FILE_TYPE_MP4));
    typesByExtension.put("mp4", Integer.valueOf(TagInfo.FILE_TYPE_MP4));
    typesByExtension.put("3g2", Integer.valueOf(TagInfo.FILE_TYPE_MP4));
    
    // asf/wma
    typesByExtension.put("wma", Integer.valueOf(TagInfo.FILE_TYPE_ASF));
    typesByExtension.put("asf", Integer.valueOf(TagInfo.FILE_TYPE_ASF));
    
    // wav
    typesByExtension.put("wav", Integer.valueOf(TagInfo.FILE_TYPE_WAV));
    
    // aif
    typesByExtension.put("aif", Integer.valueOf(TagInfo.FILE_TYPE_AIFF));
    typesByExtension.put("aiff", Integer.valueOf(TagInfo.FILE_TYPE_AIFF));
    
    // ape
    typesByExtension.put("ape", Integer.valueOf(TagInfo.FILE_TYPE_APE));
    typesByExtension.put("apl", Integer.valueOf(TagInfo.FILE_TYPE_APE));
  }

  public static int getFileType(String extension) {
    
    // A null extension throws NullPointerException. Lookup ignores case because the keys are
    // stored lower-case, so "MP3" resolves to FILE_TYPE_MPEG.
    Integer type = (Integer) typesByExtension.get(extension.toLowerCase());
    // 0 matches none of TagInfo's codes, which start at 1.
    return (type == null ? 0 : type.intValue());
  }
}

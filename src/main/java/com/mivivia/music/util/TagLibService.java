package com.mivivia.music.util;

import com.mivivia.android.util.Utils;
import com.mivivia.mytunes.Logger;

/**
 * Wrapper around the native taglib functions that read and write
 * audio file metadata.  Calls into the native code are serialized.
 */
public class TagLibService implements TagStore {

  static {
    // Loaded once in this order when the class is first used.
    System.loadLibrary("tag");
    System.loadLibrary("tag_c");
    System.loadLibrary("tagreader");
  }

  // used to coordinate access to native methods
  private Object lock = new Object();

  // native methods
  private static native int tlReadTagInfo(String fn, TagInfo ti);
  private static native int tlUpdateTag(String fn, TagInfo ti);

  /**
   * Reads the tags of the given file using the native library and
   * returns them.  The extension and file type are always set, even
   * if reading fails.
   * 
   * @param filePath
   */
  @Override
  public final TagInfo readTag(String filePath) {

    // A new TagInfo is always returned, so readTag never returns null, even when reading fails.
    TagInfo tagInfo = new TagInfo();
    
    // get and set the extension before attempting any file operations
    // this way the extension is valid even if reading fails
    tagInfo.fileExt = Utils.getExtension(filePath);
    tagInfo.fileType = FileTypes.getFileType(tagInfo.fileExt);
    
    // One lock per instance keeps that instance's native reads and writes from overlapping.
    synchronized(lock) {
      // The native status is ignored, so a failed read returns the default values.
      tlReadTagInfo(filePath, tagInfo);
    }
    return tagInfo;
  }

  /**
   * Writes the given tags to the file; returns true on success.
   * 
   * @param filePath
   * @param tags
   */
  @Override
  public final boolean writeTag(String filePath, TagInfo tags) {

    int result;
    synchronized(lock) {
      result = tlUpdateTag(filePath, tags);
    }
    // Only negative results are logged, and 0 counts as failure without a log entry.
    if (result < 0) {
      Logger.logError("TagService", "Error updating tag (" + 
          result + "): " + filePath);
    }
    return (result > 0);
  }
}

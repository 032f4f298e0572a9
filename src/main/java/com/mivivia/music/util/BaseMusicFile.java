package com.mivivia.music.util;

import android.util.Base64;
import com.mivivia.mytunes.Logger;
import com.mivivia.mytunes.MyTunesApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

/**
 * Reads the metadata of an audio file through the app's tag reader,
 * and allows editing and saving the basic tags.
 */
public final class BaseMusicFile {

  protected File file = null;

  protected String fileExt = "";

  protected String cacheKey = null;
  protected boolean valid  = false;
  protected Exception error = null;

  protected String artist = "";
  protected String album = "";
  protected String title = "";
  protected String comment = "";
  protected String genre = "";
  protected int year = 0;
  protected int track = 0;
  protected int totalTracks = 0;
  protected int duration  = 0;

  protected long fileLength  = 0;
  protected boolean dirty = false;

  protected int bitrate  = 0;
  protected long sampleRate  = 0;
  protected int channels  = 0;

  protected int playCount = 0;

  protected PictureBlock artwork = null;
  protected File artworkFile = null;

  protected Float trackGain = null;
  protected Float albumGain = null;
  protected Float iTunesGain = null;

  protected RatingParser ratings = new RatingParser();
  
  protected String paddingSource = "";
  protected int   startDelay = 0;
  protected int   endDelay = 0;

  /**
   * Pending tag changes; created on demand by the setters.
   */
  private TagInfo pendingTags = null;

  /**
   * Read only public accessor methods.
   */
  
  public final boolean isValid() { return valid; }
  public final String getArtist() { return artist; }
  public final String getAlbum()  { return album; }
  public final String getTitle()  { return title; }
  public final String getComment()  { return comment; }
  public final String getGenre() { return genre; }
  public final int getYear()  { return year; }
  public final int getBitrate() { return bitrate; }
  public final long getFileLength() { return fileLength; }
  public final long getDuration() { return duration; }
  
  public final int getPlayCount() {
    // A play count from the tags wins; when it is 0, the count parsed from the ratings is used.
    return (playCount > 0) ? playCount : ratings.getPlayCount();
  }

  public final int getRating() { return ratings.getStars(); }
  
  public final int getTrack() { return track; }

  public final Float getTrackGain() { return trackGain; }
  public final Float getAlbumGain() { return albumGain; }
  
  public final boolean hasArtwork() {

    // A found file is cached in artworkFile, so later calls skip the disk check.
    if (artwork != null) {
      return true;
    }
    if (artworkFile != null) {
      return true;
    }

    // no embedded artwork: look for [album].jpg, folder.jpg or
    // Folder.jpg next to the file
    // When nothing is found, artworkFile stays null and the search repeats on the next call.
    String parent = file.getParent();
    // The album name is sanitized before it is used as a file name.
    artworkFile = new File(parent, sanitizeFileName(album) + ".jpg");
    if (!artworkFile.exists()) {
      artworkFile = new File(parent, "folder.jpg");
      if (!artworkFile.exists()) {
        artworkFile = new File(parent, "Folder.jpg");
        if (!artworkFile.exists()) {
          artworkFile = null;
        }
      }
    }
    return (artworkFile != null);
  }

  /**
   * When hasArtwork() has been called, otherwise null.
   */
  public final File getArtworkFile() {
    // Null until hasArtwork() has found a file, and stays null when there is embedded artwork.
    return artworkFile;
  }

  /**
   * Returns an input stream to the embedded artwork image bytes,
   * or null if there are none.
   */
  public final InputStream getArtworkStream() {
    InputStream ret = null;
    if (artwork != null && artwork.data != null) {
      // Only the slice given by dataOffset and dataLength is exposed.
      ret = new ByteArrayInputStream(
          artwork.data, artwork.dataOffset, artwork.dataLength);
    }
    return ret;
  }

  /**
   * Returns the file extension as reported by the tag reader.
   */
  public final String getFileExt() { return fileExt; }

  //
  // static utility methods
  // ----------------------------------------------------------------------------------
  //

  public static String sanitizeFileName(String name) {
    // Only these four characters are replaced. Example: "Help?: Live" becomes "Help__ Live".
    return name.replace(':', '_')
      .replace('?', '_')
      .replace('*', '_')
      .replace('|', '_');
  }
  
  /**
   * Parses the gain value from the last part of the string that is
   * neither empty nor "db".  Returns null if none can be parsed.
   * 
   * @param gainValue
   */
  private static Float parseGain(Object gainValue) {
    
    Float gain = null;
    try {
      if (gainValue != null) {
        // Example: "-3.20 dB" splits into "-3.20" and "dB", and the last part that counts is
        // -3.20. If that part does not parse, the result is null.
        String[] vals = gainValue.toString().split(" +");
        for (int i = vals.length-1; i >= 0; i--) {
          String val = vals[i].trim();
          if (val.length() > 0
              && !val.equalsIgnoreCase("db")) {
            gain = Float.valueOf(val);
            break;
          }
        }
      }
    }
    catch (Exception e) {
    }
    return gain;
  }
  
  /**
   * Computes the equivalent gain value of an iTunNORM string from the
   * maximum of its first two hex values.
   * 
   * @param iTunesNormString
   */
  private static Float parseItunesNorm(String iTunesNormString) {
    
    Float gain = null;
    // Fewer than two values, or hex above 7FFFFFFF, fail parsing and give null, as do two zeros.
    String[] vals = iTunesNormString.trim().split(" +");
    try {
      int first = Integer.parseInt(vals[0].trim(), 16);
      int second = Integer.parseInt(vals[1].trim(), 16);
      // Example: a maximum of 0x3E8 (1000) gives 0 dB, and 0x2710 (10000) gives -10 dB.
      if (Math.max(first, second) > 0) {
        gain =
          (float) (-10 * Math.log10((double) (Math.max(first, second)) / 1000));
      }
    }
    catch (Exception e) {
    }
    return gain;
  }

  //
  // START TAG UPDATE METHODS
  //

  /**
   * Tag setters; the changes are written by saveTags().
   * 
   * @param s
   */
  public final void setArtist(String s) {
    // The field changes at once, while the file changes only when saveTags() runs.
    ensureTagInfo().artist = s;
    artist = s;
  }

  public final void setAlbum(String s) {
    ensureTagInfo().album = s;
    album = s;
  }

  public final void setTitle(String s) {
    ensureTagInfo().title = s;
    title = s;
  }

  public final void setComment(String s) {
    ensureTagInfo().comment = s;
    comment = s;
  }

  public final void setGenre(String s) {
    ensureTagInfo().genre = s;
    genre = s;
  }

  public final void setYear(int y) {
    ensureTagInfo().year = y;
    year = y;
  }

  public final void setTrack(int t) {
    ensureTagInfo().track = t;
    track = t;
  }
  
  private TagInfo ensureTagInfo() {
    
    if (pendingTags == null) {

      pendingTags = new TagInfo();
      // Strings start null, so fields never set stay distinct from ones set to empty. Numeric
      // fields stay 0.
      pendingTags.title = null;
      pendingTags.album = null;
      pendingTags.artist = null;
      pendingTags.comment = null;
      pendingTags.genre = null;
    }
    return pendingTags;
  }
  
  public final boolean saveTags() {
    
    boolean success = false;
    if (pendingTags != null) {
      // Returns false when nothing is pending. A failed write keeps the pending tags for a retry.
      success = MyTunesApp.getInstance().getTagReader().writeTag(
          file.getPath(), pendingTags);
      if (success) {
        pendingTags = null;
      }
    }
    return success;
  }

  @Override
  public String toString() {
    StringBuffer s = new StringBuffer();
    s.append("File Type: " + fileExt + "\n");
    s.append("  Title: " + title + "\n");
    s.append("  Artist: " + artist + "\n");
    s.append("  Album: " + album + "\n");
    s.append("  Genre: " + genre + "\n");
    s.append("  Year: " + year + "\n");
    s.append("  Track: " + track + "\n");
    s.append("  Comment: " + comment + "\n");
    s.append("  Rating: " + ratings.getStars() + "\n");
    s.append("  Play Count: " + playCount + "\n");
    s.append("  Bitrate: " + bitrate + "\n");
    s.append("  Duration: " + duration + "\n");
    s.append("  File Length: " + fileLength + "\n");
    s.append("  Track Gain: " + trackGain + "\n");
    s.append("  Album Gain: " + albumGain + "\n");
    s.append("  Start Delay: " + startDelay + "\n");
    s.append("  End Delay: " + endDelay + "\n");
    return s.toString();
  }

  /**
   * Reads the tags of the given file synchronously.
   * 
   * @param file
   */
  public BaseMusicFile(File file) {

    this.file = file;

    TagStore tagReader = MyTunesApp.getInstance().getTagReader();
    TagInfo tagInfo = tagReader.readTag(file.getPath());

    // A null result from the reader marks the file invalid.
    if (tagInfo != null) {

      // Relies on non-null strings, as TagInfo defaults them to empty.
      this.title = tagInfo.title.trim();
      this.artist = tagInfo.artist.trim();
      this.album = tagInfo.album.trim();
      this.genre = tagInfo.genre.trim();
      this.year = tagInfo.year;
      this.track = tagInfo.track;
      this.totalTracks = tagInfo.totalTracks;
      this.duration = tagInfo.duration;
      this.bitrate = tagInfo.bitrate;
      this.sampleRate = tagInfo.samplerate;
      this.channels = tagInfo.channels;
      this.playCount = tagInfo.playCount;

      // Explicit padding from the tags wins over iTunSMPB, and paddingSource then stays empty.
      if (tagInfo.startPadding > 0
          || tagInfo.endPadding > 0) {
        this.startDelay = tagInfo.startPadding;
        this.endDelay = tagInfo.endPadding;
      }
      else if (tagInfo.itunesSmpb != null) {
        this.paddingSource = "iTunes";
        String padStr = tagInfo.itunesSmpb.trim();
        String[] padData = padStr.split(" +");
        try {

          // NOTE: these are parsed as HEX values, not dec
          startDelay = Integer.parseInt(padData[1].trim(), 16);
          endDelay = Integer.parseInt(padData[2].trim(), 16);
        }
        catch (Exception e) {
        }
      }
      if (tagInfo.itunesNorm != null) {
        // compute the equivalent rg value
        Float normGain = parseItunesNorm(tagInfo.itunesNorm);

        // if we got a valid value, use it
        if (normGain != null) {
          this.trackGain = normGain;
        }
      }

      // now set the replay gain values, if any
      if (tagInfo.trackGain != null) {
        // Replaces any iTunes-derived value, with null if this tag does not parse.
        this.trackGain = parseGain(tagInfo.trackGain);
      }
      if (tagInfo.albumGain != null) {
        this.albumGain = parseGain(tagInfo.albumGain);
      }

      // -------------------------------------------------
      // BEGIN RATING READS
      // -------------------------------------------------

      // COMMENT
      this.comment = tagInfo.comment;
      if (comment.length() > 0) {
        // The ratings are applied in order: comment, comment rating, POPM, star rating.
        this.ratings.parseMetadata(comment);
      }

      // comment rating
      if (tagInfo.commentRating > 0) {
        this.ratings.setWmRating(tagInfo.commentRating);
      }

      // from POPM
      if (tagInfo.popmRating > 0) {
        this.ratings.setPopmRating(tagInfo.popmRating);
      }

      // star rating
      if (tagInfo.starRating > 0) {
        this.ratings.setRating(tagInfo.starRating);
      }

      // -------------------------------------------------
      // END RATING READS
      // -------------------------------------------------

      // embedded artwork bytes
      if (tagInfo.artwork != null) {
        // Priority is raw bytes, then the picture block, then base64. A decode failure is logged
        // and artwork stays null.
        this.artwork = new PictureBlock(tagInfo.artwork);
      }

      // otherwise use the picture block if we found one
      else if (tagInfo.picture != null) {
        this.artwork = tagInfo.picture;
      }

      // otherwise decode the b64 data if present
      else if (tagInfo.encodedArtwork != null) {
        try {
          byte[] imgBytes = Base64.decode(tagInfo.encodedArtwork, Base64.DEFAULT);
          artwork = PictureBlock.parse(imgBytes);
        }
        catch (Exception e) {
          Logger.logError("BaseMusicFile",
              "Error decoding artwork.", e);
        }
      }

      // clear the artFile... defer searches for artwork
      // until hasArtwork() is invoked
      this.artworkFile = null;
      // Marked valid once tags are read, even when every field is empty.
      this.valid = true;

      if (file != null) {
        this.fileLength = file.length();
      }
      this.fileExt = tagInfo.fileExt;
    }
    else {
      this.valid = false;
      // The app is told about each file that yields no tags.
      MyTunesApp.getInstance().reportFailure();
    }
  }
}

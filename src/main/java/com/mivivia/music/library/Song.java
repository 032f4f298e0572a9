package com.mivivia.music.library;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.mivivia.android.util.Utils;
import com.mivivia.music.util.TagFile;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One audio file in the library. Its identity is the path: toString returns it, and compareTo
 * orders by it.
 */
public class Song extends MediaItem implements Serializable, Comparable
{
   /** Default Song constructor */
   public Song()
   {
      path = "";
      title = "";
      artist = "";
      album = "";
      // The artwork cache is transient. getArtwork recreates it when it is null after
      // deserialization.
      artworkCache = new AtomicReference();
   }
   
   /** Constructs a Song from a file. */
   public Song(File file)
   {
      path = "";
      title = "";
      artist = "";
      album = "";
      artworkCache = new AtomicReference();
      
      try
      {
         // The path is set before any tag read, so it survives when reading the tags throws.
         this.path = file.getPath();
         TagFile tagFile = MyTunesApp.getTagEntry(file.getPath());
         setTitle(tagFile.tag.getTitle());
         setAlbum(tagFile.tag.getAlbum());
         setArtist(tagFile.tag.getArtist());
         // The multiply is done in long, then cast to int milliseconds. For example, 245 s gives
         // 245000. The int holds up to about 24.8 days.
         this.duration = (int)(tagFile.tag.getDuration() * 1000L);
         this.trackNumber = tagFile.tag.getTrack();
         this.year = tagFile.tag.getYear();
         this.rating = tagFile.tag.getRating();
         setGenre(tagFile.tag.getGenre());
         this.dateModified = file.lastModified();
         // The added date is the time this object is built, not a file timestamp.
         this.dateAdded = (new Date()).getTime();
         this.bitrateKbps = tagFile.tag.getBitrate();
         this.fileSize = tagFile.tag.getFileLength();
         
         // Format is taken from the file extension
         String p = file.getPath();
         // The format is the text after the last dot, trimmed and lowercased. "a.MP3" gives "mp3".
         // A dot at index 0 or at the end gives "".
         int pos = p.lastIndexOf('.');
         this.format = (pos > 0 && p.length() > pos + 1) ? p.substring(pos + 1).trim().toLowerCase() : "";

         trackGain = tagFile.tag.getTrackGain();
         albumGain = tagFile.tag.getAlbumGain();
      }
      catch (Exception e)
      {
         // Any failure while reading tags falls back to the file's base name as the title. Fields
         // assigned before the failure keep their values.
         setTitle(Utils.getBaseName(file));
      }
   }
   
   /** Constructs a Song from a serialized string. */
   public Song(String serialized)
   {
      path = "";
      title = "";
      artist = "";
      album = "";
      artworkCache = new AtomicReference();
      
      // The string holds 20 '|'-separated fields in this order, so no field may itself contain
      // '|'. split drops trailing empty fields, so an empty metadata field makes fields[19] throw.
      String[] fields = serialized.split("\\|");
      
      // Fields are assigned in order. If a parse fails, the earlier fields stay set and the rest
      // keep their defaults.
      try
      {
         this.mediaId = Integer.parseInt(fields[0]);
         this.path = fields[1];
         this.title = fields[2];
         this.artist = fields[3];
         this.artistId = Integer.parseInt(fields[4]);
         this.album = fields[5];
         this.albumId = Integer.parseInt(fields[6]);
         this.duration = Integer.parseInt(fields[7]);
         this.year = Integer.parseInt(fields[8]);
         this.trackNumber = Integer.parseInt(fields[9]);
         this.rating = Integer.parseInt(fields[10]);
         this.genre = fields[11];
         this.bitrateKbps = Integer.parseInt(fields[12]);
         this.format = fields[13];
         this.fileSize = Long.parseLong(fields[14]);
         // The literal "null" stands for an absent gain.
         this.trackGain = fields[15].equals("null") ? null : Float.parseFloat(fields[15]);
         this.albumGain = fields[16].equals("null") ? null : Float.parseFloat(fields[16]);
         this.dateModified = Long.parseLong(fields[17]);
         this.dateAdded = Long.parseLong(fields[18]);
         this.metadata = fields[19];
      }
      catch (Exception e)
      {
      }
   }
   
   /** Compares by path, ignoring case. */
   @Override
   public int compareTo(Object o)
   {
      Song song = (Song)o;
      // The other side's toString is its path, so this is a case-insensitive path comparison.
      // Paths differing only in case compare equal. A non-Song argument throws ClassCastException.
      return path.toLowerCase().compareTo(song.toString().toLowerCase());
   }
   
   // Accessor methods
   
   /** Gets the duration in milliseconds. */
   public final int getDuration()
   {
      return duration;
   }
   
   private int duration;
   
   /** Sets the duration in milliseconds. */
   public final void setDuration(int value)
   {
      duration = value;
   }
   
   /** Gets the media ID. */
   @Override
   public final int getId()
   {
      return mediaId;
   }
   
   /** Gets a string identifying the item for saving state. */
   public final String getIdString()
   {
      // IDs from 0 up to 899999999 are written as numbers. Anything else falls back to the path.
      return (mediaId >= 0 && mediaId < 900000000) ? Integer.toString(mediaId) :
         path;
   }
   
   /**
    * -1 means no media ID, and getUri then returns null.
    */
   private int mediaId = -1;
   
   /** Sets the media Id. */
   public final void setMediaId(int value)
   {
      mediaId = value;
   }
   
   protected String path = "";
   
   /** Gets the path. */
   public final String getPath()
   {
      return path;
   }
   
   /** Sets the path. */
   public final void setPath(String value)
   {
      path = value;
   }
   
   protected String title = "";
   
   /** Sets the title. */
   public final void setTitle(String value)
   {
      // The setters map null to "", so the string fields stay non-null.
      title = value == null ? "" : value;
   }
   
   protected String artist = "";
   
   /** Gets the artist. */
   @Override
   public final String getArtist()
   {
      return artist;
   }
   
   /** Gets the artist, followed by " / " and the album if the album is not blank. */
   public final String getArtistAlbum()
   {
      StringBuilder result = new StringBuilder();
      
      if (artist != null)
         result.append(artist);
      if (album != null && album.length() > 0)
      {
         if (result.length() > 0)
            result.append(" / ");
         result.append(album);
      }
      
      return result.toString();
   }
   
   /** Sets the artist. */
   public final void setArtist(String value)
   {
      artist = value == null ? "" : value;
   }
   
   protected String album = "";
   
   /** Gets the album. */
   public final String getAlbum()
   {
      return album;
   }
   
   /** Sets the album. */
   public final void setAlbum(String value)
   {
      album = value == null ? "" : value;
   }
   
   private int artistId = -1;
   
   /** Gets the artist ID. */
   public final int getArtistId()
   {
      return artistId;
   }
   
   /** Sets the artist ID. */
   public final void setArtistId(int value)
   {
      artistId = value;
   }
   
   private int albumId = -1;
   
   /** Gets the album ID. */
   @Override
   public final int getAlbumId()
   {
      return albumId;
   }
   
   /** Sets the album ID. */
   public final void setAlbumId(int value)
   {
      albumId = value;
   }
   
   private int year = 0;
   
   /** Gets the year. */
   @Override
   public final int getYear()
   {
      // SongSorter.compareByYearThenTitle sorts on this value.
      return year;
   }
   
   /** Sets the year. */
   public final void setYear(int value)
   {
      year = value;
   }
   
   private int trackNumber = 0;
   private int trackOverride = -1;
   
   /** Gets the track number. */
   public final int getTrackNumber()
   {
      return trackNumber;
   }
   
   /** Sets the track number. */
   public final void setTrackNumber(int value)
   {
      trackNumber = value;
   }
   
   /** Returns the track override, or the track number if no override is set. */
   public final int getEffectiveTrackNumber()
   {
      // With the default override of -1, this reports the track number.
      return trackOverride < 0 ? trackNumber : trackOverride;
   }
   
   /** Sets the track override. */
   public final void setTrackOverride(int value)
   {
      trackOverride = value;
   }
   
   private String artworkPath = null;
   
   /** Gets the artwork path. */
   public final String getArtworkPath()
   {
      return artworkPath;
   }
   
   /** Sets the artwork path. */
   public final void setArtworkPath(String value)
   {
      artworkPath = value;
   }
   
   private transient AtomicReference artworkCache = new AtomicReference();
   
   /** Gets the album artwork, optionally loading it if missing. */
   @Override
   public final Bitmap getArtwork(boolean load)
   {
      // Field initializers do not run for a transient field on deserialization, so the cache can
      // be null here.
      if (artworkCache == null)
         artworkCache = new AtomicReference();
      Bitmap result = (Bitmap) artworkCache.get();

      // Loading happens only on request and with a known album ID. A null image is not cached, so
      // later calls retry.
      if (result == null && load && albumId >= 0)
      {
         result = MyTunesApp.getImage(albumId);
         if (result != null)
            artworkCache.set(result);
      }
      
      return result;
   }
   
   private int rating = 0;
   
   /** Gets the rating. */
   @Override
   public final int getRating()
   {
      return rating;
   }
   
   /** Sets the rating. */
   public final void setRating(int value)
   {
      rating = value;
   }
   
   protected String genre = "";
   
   /** Gets the genre. */
   public final String getGenre()
   {
      return genre;
   }
   
   /** Sets the genre. */
   public final void setGenre(String value)
   {
      genre = value == null ? "" : value;
   }
   
   private long dateModified = 0;
   
   /** Gets the date modified. */
   @Override
   public final Long getTimestamp()
   {
      // This returns the modification date, boxed.
      return dateModified;
   }
   
   /** Sets the date modified. */
   public final void setDateModified(long value)
   {
      dateModified = value;
   }
   
   private long dateAdded = 0;
   
   /** Gets the date added. */
   public final long getDateAdded()
   {
      return dateAdded;
   }
   
   /** Sets the date added. */
   public final void setDateAdded(long value)
   {
      dateAdded = value;
   }
   
   /** Additional serialized metadata. */
   private String metadata = "";
   
   /** Stores saved state. */
   private transient boolean stateSaved = false;
   /**
    * The saved fields are transient, so a snapshot does not survive serialization.
    */
   private transient String savedTitle = "";
   private transient String savedArtist = "";
   private transient String savedAlbum = "";
   private transient String savedArtworkPath = null;
   
   protected String format = "";
   protected int bitrateKbps = 0;
   private long fileSize = 0;
   private int playCount = 0;
   private int primaryPlays = 0;
   private int secondaryPlays = 0;
   private long lastPlayed = 0;
   private Float trackGain = null;
   private Float albumGain = null;
   
   public final long getFileSize() { return fileSize; }
   public final void setFileSize(long value) { fileSize = value; }
   
   public final String getFormat() { return format; }
   public final void setFormat(String value) { format = value; }
   
   public final int getBitrateKbps() { return bitrateKbps; }
   public final void setBitrateKbps(int value) { bitrateKbps = value; }
   
   public final int getPlayCount() { return playCount; }
   public final void setPlayCount(int value) { playCount = value; }
   public final int getTotalPlays() { return primaryPlays + secondaryPlays; }
   public final void setPrimaryPlays(int value) { primaryPlays = value; }
   public final void setSecondaryPlays(int value) { secondaryPlays = value; }
   
   public final void setLastPlayed(long value) { lastPlayed = value; }
   
   /**
    * Track gain comes first, then album gain, then 0. A null track gain with an album gain of -3.5
    * gives -3.5.
    */
   public final float getPreferredGain() { return trackGain != null ?
         trackGain : albumGain != null ? albumGain : 0; }
   public final void setTrackGain(Float value) { trackGain = value; }
   
   /**
    * This is the reverse priority: album gain, then track gain, then 0.
    */
   public final float getAlternateGain() { return albumGain != null ?
         albumGain : trackGain != null ? trackGain : 0; }
   public final Float getAlbumGain() { return albumGain; }
   public final void setAlbumGain(Float value) { albumGain = value; }
   
   // MediaItem implementation
   
   @Override
   public final String getTitle() { return title; }
   @Override
   public final boolean hasChildren() { return false; }
   @Override
   public final String getSubtitle() { return artworkPath; }
   
   @Override
   public final int getMediaType()
   {
      return R.drawable.b_song;
   }
   
   public final boolean hasMediaId()
   {
      return mediaId >= 0 && mediaId < 900000000;
   }
   
   @Override
   public final Uri getUri()
   {
      // A negative ID gives null. IDs of 900000000 and above give a file URI from the path. Others
      // give the MediaStore external audio URI with the ID appended.
      return mediaId < 0 ? null : mediaId >= 900000000 ? Uri.fromFile(new File(
            path)) : ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            mediaId);
   }
   
   @Override
   public String toString()
   {
      return path;
   }
   
   @Override
   public final String getLabel()
   {
      return getDisplayText(true);
   }
   
   public final String getDisplayText(boolean includeDuration)
   {
      StringBuilder result = new StringBuilder(getArtistAlbum());
      
      if (includeDuration)
      {
         if (result.length() > 0)
            result.append(' ');
         result.append('(').append(Utils.formatDuration(duration)).append(')');
      }
      
      return result.toString();
   }
   
   /** Gets the year as a string. */
   public final String getYearString()
   {
      return year > 0 ? Integer.toString(year) : "";
   }
   
   /** Gets the file format as a display-worthy string. */
   public final String getFormatLabel()
   {
      return format == null ? "" : format.toUpperCase();
   }
   
   /** Gets the bit rate as a string. */
   public final String getBitrateLabel()
   {
      return bitrateKbps > 0 ? Integer.toString(bitrateKbps) + "k" : "";
   }
   
   /** Gets a display field with extended information about the track. */
   public final CharSequence getDetailLabel()
   {
      // For example, "mp3", 320 and a nonzero size give "MP3, 320k, " followed by the formatted
      // size.
      StringBuilder output = new StringBuilder(format.toUpperCase());
      if (bitrateKbps > 0)
      {
         if (output.length() > 0)
            output.append(", ");
         output.append(bitrateKbps).append("k");
      }
      if (fileSize > 0)
      {
         if (output.length() > 0)
            output.append(", ");
         output.append(Utils.formatSize(fileSize));
      }
      
      return output.toString();
   }
   
   /** Saves temporary state. */
   public final void saveState()
   {
      // Only the first call takes a snapshot. Later calls keep the earliest values until
      // clearSavedState.
      if (!stateSaved)
      {
         savedTitle = title;
         savedArtist = artist;
         savedAlbum = album;
         savedArtworkPath = artworkPath;
         stateSaved = true;
      }
   }
   
   /** Restores temporary state. */
   public final void restoreState()
   {
      // The flag is left set, so the same snapshot can be restored more than once.
      if (stateSaved)
      {
         title = savedTitle;
         artist = savedArtist;
         album = savedAlbum;
         artworkPath = savedArtworkPath;
      }
   }
   
   /** Clears saved state. */
   public final void clearSavedState()
   {
      stateSaved = false;
   }
}

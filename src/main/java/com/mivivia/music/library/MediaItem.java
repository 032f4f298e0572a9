package com.mivivia.music.library;

import android.graphics.Bitmap;
import android.net.Uri;

import com.mivivia.mytunes.R;

/**
 * Defaults mean id and album id -1, year 0, empty artist, no timestamp, and children.
 */
public abstract class MediaItem
{
  protected transient boolean cached = false;
  
  public abstract String getTitle();
  
  public abstract int getMediaType();
  
  public abstract int getRating();
  
  public abstract Uri getUri();
  
  public abstract String getLabel();
  
  /**
   * When playlists are loaded into the library, a negative id turns off track-number lookup for
   * later entries.
   */
  public int getId()
  {
    return -1;
  }
  
  public String getSubtitle()
  {
    return null;
  }
  
  public Bitmap getArtwork(final boolean load)
  {
    return null;
  }
  
  public int getAlbumId()
  {
    return -1;
  }
  
  public int getYear()
  {
    return 0;
  }
  
  public String getArtist()
  {
    return "";
  }
  
  public Long getTimestamp()
  {
    return null;
  }
  
  public int getLayoutId()
  {
    return R.layout.medialist_item;
  }
  
  public boolean hasChildren()
  {
    return true;
  }
}

/*
 * Comparator for Collections.sort that orders media items by artist; any argument that is not a
 * MediaItem throws ClassCastException.
 */
package com.mivivia.music.library;

import java.util.Comparator;

final class ItemArtistComparator implements Comparator<Object>
{
  ItemArtistComparator()
  {
  }
  
  @Override
  public final int compare(final Object o1, final Object o2)
  {
    // Delegates entirely to SongSorter.compareByArtist.
    return SongSorter.compareByArtist((MediaItem) o1, (MediaItem) o2);
  }
}

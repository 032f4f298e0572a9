package com.mivivia.music.library;

import java.util.Comparator;

final class ItemOrderComparator implements Comparator<Object>
{
  ItemOrderComparator()
  {
  }
  
  @Override
  public final int compare(final Object o1, final Object o2)
  {
    int res;
    MediaItem mi1 = (MediaItem) o1, mi2 = (MediaItem) o2;
    // Items with a negative album id go after every item with a non-negative one. Within each
    // group, SongSorter.compareByAlbumIdThenTitle decides.
    if ((mi1.getAlbumId() < 0) && (mi2.getAlbumId() >= 0))
    {
      res = 1;
    }
    else if ((mi2.getAlbumId() < 0) && (mi1.getAlbumId() >= 0))
    {
      res = -1;
    }
    else
    { // both album ids are negative, or both are not
      res = SongSorter.compareByAlbumIdThenTitle(mi1, mi2);
    }
    return res;
  }
}

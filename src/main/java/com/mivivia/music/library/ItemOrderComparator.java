package com.mivivia.music.library;

import java.util.Comparator;

final class ItemOrderComparator implements Comparator<Object>
{
  private ItemOrderComparator()
  {
  }
  
  ItemOrderComparator(final byte b)
  {
    this();
  }
  
  @Override
  public final int compare(final Object o1, final Object o2)
  {
    int res;
    MediaItem mi1 = (MediaItem) o1, mi2 = (MediaItem) o2;
    // Items with a negative sort index go after every item with a non-negative one. Within each
    // group, SongSorter.compareByIndexThenTitle decides.
    if ((mi1.getSortIndex() < 0) && (mi2.getSortIndex() >= 0))
    {
      res = 1;
    }
    else if ((mi2.getSortIndex() < 0) && (mi1.getSortIndex() >= 0))
    {
      res = -1;
    }
    else
    { // both sort indexes are negative, or both are not
      res = SongSorter.compareByIndexThenTitle(mi1, mi2);
    }
    return res;
  }
}

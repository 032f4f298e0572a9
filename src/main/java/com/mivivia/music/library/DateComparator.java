package com.mivivia.music.library;

import java.util.Comparator;

final class DateComparator implements Comparator<Object>  // most recent
{
  DateComparator()
  {
  }
  
  @Override
  public final int compare(final Object o1, final Object o2)
  {
    int res;
    MediaItem mi1 = (MediaItem) o1, mi2 = (MediaItem) o2;
    Long l1 = mi1.getTimestamp(), l2 = mi2.getTimestamp();
    // An item with no timestamp is placed by SongSorter.getMinDate. The reversed compare puts the
    // latest first, and ties go to compareByAlbumIdThenTitle.
    l1 = ((l1 == null) ? Long.valueOf(SongSorter.getMinDate(mi1)) : l1);
    l2 = ((l2 == null) ? Long.valueOf(SongSorter.getMinDate(mi2)) : l2);
    res = l2.compareTo(l1);
    if (res == 0)
    {
      res = SongSorter.compareByAlbumIdThenTitle(mi1, mi2);
    }
    return res;
  }
}

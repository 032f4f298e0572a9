package com.mivivia.music.library;

import java.util.Comparator;

final class DateModifiedComparator implements Comparator<Object>
{
  DateModifiedComparator()
  {
  }
  
  @Override
  public final int compare(final Object o1, final Object o2)
  {
    Song s1 = (Song) o1, s2 = (Song) o2;
    Long l1 = s1.getTimestamp().longValue(), l2 = s2.getTimestamp().longValue();
    // The operands are swapped, so larger date-modified values sort first. Ties fall back to toString
    // text.
    int res = l2.compareTo(l1);
    if (res == 0)
    {
      res = s1.toString().compareTo(s2.toString());
    }
    return res;
  }
}

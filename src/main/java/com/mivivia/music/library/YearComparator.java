package com.mivivia.music.library;

import java.util.Comparator;

final class YearComparator implements Comparator<Object>
{
  YearComparator()
  {
  }
  
  @Override
  public final int compare(final Object o1, final Object o2)
  {
    int res;
    Song s1 = (Song) o1, s2 = (Song) o2;
    // Orders by getYear ascending. Ties fall back to toString text.
    Integer year1 = s1.getYear(), year2 = s2.getYear();
    res = year1.compareTo(year2);
    if (res == 0)
    {
      res = s1.toString().compareTo(s2.toString());
    }
    return res;
  }
}

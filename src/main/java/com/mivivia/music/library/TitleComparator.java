package com.mivivia.music.library;

import java.util.Comparator;

final class TitleComparator implements Comparator<Object>
{
  private TitleComparator()
  {
  }
  
  TitleComparator(final byte b)
  {
    this();
  }
  
  @Override
  public final int compare(final Object o1, final Object o2)
  {
    int res;
    Song s1 = (Song) o1, s2 = (Song) o2;
    // Orders by getTitle2. Ties fall back to toString text.
    String t1 = s1.getTitle2(), t2 = s2.getTitle2();
    res = t1.compareTo(t2);
    if (res == 0)
    {
      res = s1.toString().compareTo(s2.toString());
    }
    return res;
  }
}

/*
 * Comparator that orders songs by title; SongListSorter uses it for sort mode 5.
 */
package com.mivivia.music.library;

import java.util.Comparator;

final class TitleComparator implements Comparator<Object>
{
  TitleComparator()
  {
  }
  
  @Override
  public final int compare(final Object o1, final Object o2)
  {
    int res;
    Song s1 = (Song) o1, s2 = (Song) o2;
    // Orders by getTitle. Ties fall back to toString text.
    String t1 = s1.getTitle(), t2 = s2.getTitle();
    // String.compareTo is case-sensitive, so "Zebra" sorts before "apple" because uppercase
    // letters have lower code values.
    res = t1.compareTo(t2);
    if (res == 0)
    {
      res = s1.toString().compareTo(s2.toString());
    }
    return res;
  }
}

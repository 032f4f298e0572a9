/*
 * Comparator that puts Song objects in track-number order; any other argument type fails the cast
 * with ClassCastException.
 */
package com.mivivia.music.library;

import java.util.Comparator;

final class TrackNumberComparator implements Comparator<Object>
{
  TrackNumberComparator()
  {
  }
  
  @Override
  public final int compare(final Object o1, final Object o2)
  {
    int res;
    Song s1 = (Song) o1, s2 = (Song) o2;
    // Orders by getTrackNumber ascending. Ties fall back to toString text.
    Integer tn1 = s1.getTrackNumber(), tn2 = s2.getTrackNumber();
    // Integer.compareTo returns only the sign, so large or negative track numbers cannot overflow
    // as a subtraction could.
    res = tn1.compareTo(tn2);
    if (res == 0)
    {
      res = s1.toString().compareTo(s2.toString());
    }
    return res;
  }
}

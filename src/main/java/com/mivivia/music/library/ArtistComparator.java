/*
 * Orders Song objects by artist, then by their toString text, so songs by the same artist still
 * get a fixed order.
 */
package com.mivivia.music.library;

import java.util.Comparator;

final class ArtistComparator implements Comparator<Object>
{
  ArtistComparator()
  {
  }
  
  @Override
  public final int compare(final Object o1, final Object o2)
  {
    int res;
    Song s1 = (Song) o1, s2 = (Song) o2;
    res = s1.getArtist().compareTo(s2.getArtist());
    if (res == 0)
    {
      res = s1.toString().compareTo(s2.toString());
    }
    return res;
  }
}

package com.mivivia.music.library;

import java.util.Comparator;

final class AlbumComparator implements Comparator<Object>
{
  private AlbumComparator()
  {
  }
  
  AlbumComparator(final byte b)
  {
    this();
  }
  
  @Override
  public final int compare(final Object o1, final Object o2)
  {
    int res;
    Song s1 = (Song) o1, s2 = (Song) o2;
    // Orders by album, then getTrackNumber, then toString text.
    res = s1.getAlbum().compareTo(s2.getAlbum());
    if (res == 0)
    {
      Integer dn1 = s1.getTrackNumber(), dn2 = s2.getTrackNumber();
      res = dn1.compareTo(dn2);
      if (res == 0)
      {
        res = s1.toString().compareTo(s2.toString());
      }
    }
    return res;
  }
}

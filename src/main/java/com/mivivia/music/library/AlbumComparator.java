/*
 * Comparator for Song objects that groups songs by album and places them by track number inside
 * each album. The final text tie-break makes two songs equal only when all three keys match.
 */
package com.mivivia.music.library;

import java.util.Comparator;

final class AlbumComparator implements Comparator<Object>
{
  AlbumComparator()
  {
  }
  
  @Override
  public final int compare(final Object o1, final Object o2)
  {
    int res;
    // Any argument that is not a Song makes this cast throw ClassCastException.
    Song s1 = (Song) o1, s2 = (Song) o2;
    // Orders by album, then getTrackNumber, then toString text.
    res = s1.getAlbum().compareTo(s2.getAlbum());
    if (res == 0)
    {
      Integer track1 = s1.getTrackNumber(), track2 = s2.getTrackNumber();
      res = track1.compareTo(track2);
      if (res == 0)
      {
        res = s1.toString().compareTo(s2.toString());
      }
    }
    return res;
  }
}

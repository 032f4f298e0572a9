package com.mivivia.music.library;

import java.util.ArrayList;
import java.util.Collections;

public final class SongListSorter
{
  /**
   * The byte argument only reaches the package-visible constructor.
   */
  public static TitleComparator titleComparator()
  {
    return new TitleComparator((byte) 0);
  }
  
  public static TrackNumberComparator trackNumberComparator()
  {
    return new TrackNumberComparator((byte) 0);
  }
  
  public static PlayOrderComparator playOrderComparator()
  {
    return new PlayOrderComparator((byte) 0);
  }
  
  @SuppressWarnings("unchecked")
  public static void sortSongs(ArrayList list, final int mode)
  {
    switch (mode)
    {
    case 1:
      Collections.sort(list, new FileNameComparator((byte) 0));
      break;
    case 2:
      Collections.sort(list, trackNumberComparator());
      break;
    case 3:
      Collections.sort(list, new ArtistComparator((byte) 0));
      break;
    case 4:
      Collections.sort(list, new AlbumComparator((byte) 0));
      break;
    case 5:
      Collections.sort(list, titleComparator());
      break;
    case 6:
      Collections.sort(list, new YearComparator((byte) 0));
      break;
    case 7: // most recent first
      Collections.sort(list, new DateModifiedComparator((byte) 0));
      break;
    default:
      Collections.sort(list);
    }
  } // sortSongs
}

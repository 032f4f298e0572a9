/*
 * Sorts a song list in place by a numeric mode and hands out new title, track number and play
 * order comparators. Modes 1 to 7 each pick one comparator; any other value falls back to the
 * elements' natural ordering.
 */
package com.mivivia.music.library;

import java.util.ArrayList;
import java.util.Collections;

public final class SongListSorter
{
  public static TitleComparator titleComparator()
  {
    return new TitleComparator();
  }
  
  public static TrackNumberComparator trackNumberComparator()
  {
    return new TrackNumberComparator();
  }
  
  public static PlayOrderComparator playOrderComparator()
  {
    return new PlayOrderComparator();
  }
  
  /**
   * The raw list type is not checked by the compiler, so an element of the wrong kind only fails
   * with ClassCastException when the sort runs.
   */
  @SuppressWarnings("unchecked")
  public static void sortSongs(ArrayList list, final int mode)
  {
    switch (mode)
    {
    case 1:
      Collections.sort(list, new FileNameComparator());
      break;
    case 2:
      Collections.sort(list, trackNumberComparator());
      break;
    case 3:
      Collections.sort(list, new ArtistComparator());
      break;
    case 4:
      Collections.sort(list, new AlbumComparator());
      break;
    case 5:
      Collections.sort(list, titleComparator());
      break;
    case 6:
      Collections.sort(list, new YearComparator());
      break;
    case 7: // most recent first
      Collections.sort(list, new DateModifiedComparator());
      break;
    // This natural-order sort requires every element to be Comparable, otherwise Collections.sort
    // throws ClassCastException.
    default:
      Collections.sort(list);
    }
  } // sortSongs
}

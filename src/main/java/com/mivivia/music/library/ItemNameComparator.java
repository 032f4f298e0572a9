/*
 * Orders any MediaItem, song or not, by its toString text alone, with String.compareTo, which is
 * case-sensitive.
 */
package com.mivivia.music.library;

import java.util.Comparator;

final class ItemNameComparator implements Comparator<Object>
{
  ItemNameComparator()
  {
  }
  
  @Override
  public final int compare(final Object o1, final Object o2)
  {
    MediaItem mi1 = (MediaItem) o1, mi2 = (MediaItem) o2;
    return mi1.toString().compareTo(mi2.toString());
  }
}

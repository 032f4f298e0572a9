/*
 * Orders Song objects by the last component of their path, so they sort by file name whatever
 * their folder.
 */
package com.mivivia.music.library;

import java.io.File;
import java.util.Comparator;

final class FileNameComparator implements Comparator<Object>
{
  FileNameComparator()
  {
  }
  
  @Override
  public final int compare(final Object o1, final Object o2)
  {
    int res;
    Song s1 = (Song) o1, s2 = (Song) o2;
    // Files with the same name in different folders tie here and then fall back to toString text.
    res = (new File(s1.getPath())).getName().compareTo((new File(s2.getPath())).getName());
    if (res == 0)
    {
      res = s1.toString().compareTo(s2.toString());
    }
    return res;
  }
}

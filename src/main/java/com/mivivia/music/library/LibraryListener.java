package com.mivivia.music.library;

/**
 * Library views get a refresh notice plus per-index and per-item selection checks.
 */
public interface LibraryListener
{
  void onRefresh();
  
  boolean canSelectIndex(int index);
  
  boolean canSelectItem(MediaItem item);
}

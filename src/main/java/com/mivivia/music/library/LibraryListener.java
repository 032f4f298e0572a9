package com.mivivia.music.library;

/**
 * Callback set taking an item count, single MediaItems and a finish notice; onStart and onItem
 * reply with a boolean.
 */
public interface LibraryListener
{
  void onFinish();
  
  boolean onStart(int count);
  
  boolean onItem(MediaItem item);
}

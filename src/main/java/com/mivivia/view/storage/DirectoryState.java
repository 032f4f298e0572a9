/*
 * Tracks the selection in a MusicDirectoryView listing; an index of -1 and a null item mean
 * nothing is selected yet.
 */
package com.mivivia.view.storage;

import com.mivivia.filebrowser.FileItem;

import java.util.ArrayList;

final class DirectoryState 
{
   public int selectedIndex;

   public FileItem selectedItem;

   public ArrayList entries;

   final MusicDirectoryView owner;

   DirectoryState(MusicDirectoryView owner)
   {
      this.owner = owner;
      selectedIndex = -1;
      selectedItem = null;
      entries = null;
   }
}

package com.mivivia.view.storage;

import java.io.File;
import java.util.ArrayList;

/**
 * Browsing position for one BaseStorageBrowserView. All fields stay null until the browser fills
 * them.
 */
final class BrowserState 
{
   public File current;

   public File selected;

   public ArrayList items;

   final BaseStorageBrowserView owner;

   BrowserState(BaseStorageBrowserView owner)
   {
      this.owner = owner;
      current = null;
      selected = null;
      items = null;
   }
}

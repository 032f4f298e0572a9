/*
 * Holds the browsing position of a BaseStorageBrowserView: its current and root directory and the
 * listed entries, all null until assigned.
 */
package com.mivivia.view.storage;

import java.io.File;
import java.util.ArrayList;

final class BrowserState 
{
   public File currentDir;

   public File rootDir;

   public ArrayList entries;

   final BaseStorageBrowserView owner;

   BrowserState(BaseStorageBrowserView owner)
   {
      this.owner = owner;
      currentDir = null;
      rootDir = null;
      entries = null;
   }
}

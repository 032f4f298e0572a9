/*
 * Storage browser screen that lets the user pick a folder and hands its path back to the calling
 * activity. It gives BaseStorageBrowserView its layout, help page and state file name. It turns
 * off the context and options menus and treats the back key as a cancel.
 */
package com.mivivia.view.storage;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.mivivia.filebrowser.BrowseOptions;
import com.mivivia.mytunes.R;

public class SelectFolderView extends BaseStorageBrowserView
{  
   @Override
   protected final void initLayout() 
   {
      setContentView(R.layout.select_folder);
      getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
   }

   @Override
   protected final String getHomePage() 
   {
      return "NavigatingStorage.htm";
   }
   
   @Override
   protected final String getStateFileName() 
   {
      return "SelectFolderLocation.dat";
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) 
   {
      
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) 
   {
      return false;
   }

   @Override
   protected final void finishWithResult()
   {
      // A folder is returned only if it still exists on disk; otherwise the caller gets a cancel.
      if (currentDir != null && currentDir.exists()) {
         Intent resultIntent = new Intent();
         resultIntent.putExtra("selected_folder", currentDir.getPath());
         // Success is reported as RESULT_FIRST_USER, not RESULT_OK, so callers must check for that
         // code and then read the "selected_folder" extra.
         setResult(Activity.RESULT_FIRST_USER, resultIntent);
      }
      else {
         setResult(Activity.RESULT_CANCELED);
      }
      finish();
   }
   
   @Override
   protected final void cancelSelection()
   {
      setResult(Activity.RESULT_CANCELED);
      finish();
   }
   
   @Override
   public void onBackPressed() 
   {
      cancelSelection();
   }

   @Override
   protected final BrowseOptions createOptions() 
   {
      return new BrowseOptions();
   }
}

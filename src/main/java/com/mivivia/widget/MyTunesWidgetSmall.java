/*
 * Smallest widget: square artwork scaled to 72 dp in portrait or 64 dp in landscape. Tapping the
 * artwork opens the player and tapping the info area opens the browser.
 */
package com.mivivia.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.mivivia.music.library.Song;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

public class MyTunesWidgetSmall extends MyTunesWidget
{
   private Bitmap artwork = null;

   @Override
   public final int getWidgetType()
   {
      return 1;
   }

   @Override
   public final int getLayoutId()
   {
      return R.layout.widget_small;
   }

   @Override
   public final void setArtwork(Bitmap bitmap)
   {
      if (bitmap == null) {
         artwork = null;
      }
      else {
         int orientation = MyTunesApp.getContext().getResources().getConfiguration().orientation;

         int size = orientation == Configuration.ORIENTATION_LANDSCAPE ? 64 : 72;
         artwork = scaleBitmap(bitmap, size);
      }
   }

   @Override
   protected final void updateState(Context context, RemoteViews views, WidgetState state)
   {
      // Unlike the medium widget, this one binds no repeat button, rating or extra shortcuts.
      setPlayerClick(context, views, R.id.ImageArtwork);
      setBrowserClick(context, views, R.id.LayoutInfo);
   }

   @Override
   protected final void updateArtwork(Context context, RemoteViews views, Song song)
   {
      // The stored thumbnail is shown only while a song is set; otherwise the default playing
      // drawable appears.
      if (song != null && artwork != null) {
         views.setImageViewBitmap(R.id.ImageArtwork, artwork);
      }
      else {
         views.setImageViewResource(R.id.ImageArtwork, R.drawable.playing);
      }
   }
}

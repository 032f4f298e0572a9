/*
 * Large widget variant: it reuses the medium widget's logic, adds the genre text and uses bigger
 * artwork sizes.
 */
package com.mivivia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.mivivia.mytunes.R;

public class MyTunesWidgetLarge extends MyTunesWidgetMedium
{
   @Override
   public final int getWidgetType()
   {
      return 4;
   }

   @Override
   public final int getLayoutId()
   {
      return R.layout.widget_large;
   }

   @Override
   protected final void updateState(Context context, RemoteViews views, WidgetState state)
   {
      super.updateState(context, views, state);

      if (state.song != null) {
         views.setTextViewText(R.id.TextGenre, state.song.getGenre());
      }
   }

   @Override
   public final void setArtwork(Bitmap bitmap)
   {
      // The sizes are set before delegating, so the medium scaling uses 250 dp in portrait and 160
      // dp in landscape.
      portraitSize = 250;
      landscapeSize = 160;
      super.setArtwork(bitmap);
   }
}

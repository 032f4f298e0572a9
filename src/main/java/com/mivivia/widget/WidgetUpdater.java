/*
 * Pushes the shared WidgetState to every registered widget. Each non-null slot gets fresh
 * RemoteViews built from its layout, filled by updateViews and applied to all instances of that
 * provider class. It also acts as an error callback that redraws the widgets when an artwork load
 * reports an error.
 */
package com.mivivia.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.mivivia.android.util.ErrorCallback;

public final class WidgetUpdater implements ErrorCallback
{
   private Context context = null;

   public WidgetState state = null;

   /**
    * Five slots; null entries are skipped here and in ArtworkLoader.
    */
   public MyTunesWidget[] widgets = new MyTunesWidget[5];

   public WidgetUpdater(Context context)
   {
      this.context = context;
   }

   public final synchronized void updateWidgets()
   {
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
      for (MyTunesWidget widget : widgets) {
         if (widget != null) {
            RemoteViews views = new RemoteViews(context.getPackageName(), widget.getLayoutId());
            widget.updateViews(context, views, state);
            appWidgetManager.updateAppWidget(new ComponentName(context, widget.getClass()), views);
         }
      }
   }

   @Override
   public final void onError(String action, Object object, Exception e)
   {
      if (action.equals("load_artwork")) {
         updateWidgets();
      }
   }
}

/*
 * Medium widget variant that also shows the artwork as a background image. setArtwork keeps the
 * medium square thumbnail. It also crops the bitmap to a banner whose size depends on orientation,
 * rounds the banner's corners and stores it in an AtomicReference. updateArtwork shows that
 * background only while a song is set.
 */
package com.mivivia.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.RemoteViews;

import com.mivivia.android.util.BitmapUtils;
import com.mivivia.music.library.Song;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

import java.util.concurrent.atomic.AtomicReference;

public class MyTunesWidgetMediumArtwork extends MyTunesWidgetMedium
{
   /**
    * Latest rounded background bitmap, or null once the artwork has been cleared.
    */
   private AtomicReference backgroundRef = new AtomicReference();

   @Override
   public final int getWidgetType()
   {
      return 3;
   }

   @Override
   public final int getLayoutId()
   {
      return R.layout.widget_medium_artwork;
   }

   @Override
   public final void setArtwork(Bitmap bitmap)
   {
      super.setArtwork(bitmap);
      if (bitmap == null) {
         backgroundRef.set(null);
      }
      else {
         int orientation = MyTunesApp.getContext().getResources().getConfiguration().orientation;
         int width, height;
         // Banner size in dp: 344 by 140 in landscape and 304 by 168 in portrait, converted to
         // pixels before cropping.
         if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = 344;
            height = 140;
         }
         else {
            width = 304;
            height = 168;
         }
         Bitmap cropped = BitmapUtils.cropBitmap(bitmap, MyTunesApp.dpToPx(width), MyTunesApp.dpToPx(height));
         int radius = MyTunesApp.dpToPx(4);

         // draw the cropped artwork through a rounded rectangle mask
         Bitmap rounded = Bitmap.createBitmap(cropped.getWidth(), cropped.getHeight(), Bitmap.Config.ARGB_8888);
         Canvas canvas = new Canvas(rounded);
         Paint paint = new Paint();
         Rect rect = new Rect(0, 0, cropped.getWidth(), cropped.getHeight());
         RectF rectF = new RectF(rect);
         float roundPx = radius;
         paint.setAntiAlias(true);
         // The canvas starts fully transparent and the rounded rectangle is painted opaque. SRC_IN
         // then keeps artwork pixels only where that shape was drawn, so the corners stay
         // transparent.
         canvas.drawARGB(0, 0, 0, 0);
         paint.setColor(0xff424242);
         canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
         paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
         canvas.drawBitmap(cropped, rect, rect, paint);
         backgroundRef.set(rounded);
      }
   }

   @Override
   protected final void updateArtwork(Context context, RemoteViews views, Song song)
   {
      super.updateArtwork(context, views, song);
      Bitmap bitmap = (Bitmap) backgroundRef.get();
      if (song != null && bitmap != null) {
         views.setImageViewBitmap(R.id.ImageBackground, bitmap);
         views.setViewVisibility(R.id.ImageBackground, View.VISIBLE);
      }
      else {
         // INVISIBLE hides the background but keeps its space in the layout.
         views.setViewVisibility(R.id.ImageBackground, View.INVISIBLE);
      }
   }
}

/*
 * Medium widget: it scales incoming artwork to a square whose side depends on orientation. It
 * binds the repeat button, shortcuts to the browser, player, playlist and settings, and shows the
 * year and star rating. setArtwork only stores the scaled bitmap; it appears on the next
 * updateArtwork call.
 */
package com.mivivia.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.mivivia.music.library.Song;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
import com.mivivia.view.player.PlaylistView;
import com.mivivia.view.preferences.PlayerPreferenceView;

public class MyTunesWidgetMedium extends MyTunesWidget
{   
   private static final int starIds[] = { R.id.ImageStar1, R.id.ImageStar2, R.id.ImageStar3, R.id.ImageStar4,
         R.id.ImageStar5 };

   private static final int repeatIcons[] = { R.drawable.repeat_none, R.drawable.repeat_one, R.drawable.repeat_all };

   /**
    * Side of the artwork square in dp for each orientation; subclasses change these before calling
    * setArtwork here.
    */
   protected int portraitSize = 96;

   protected int landscapeSize = 88;

   protected Bitmap artwork = null;

   @Override
   public int getWidgetType()
   {
      return 2;
   }

   @Override
   public int getLayoutId()
   {
      return R.layout.widget_medium;
   }

   @Override
   public void setArtwork(Bitmap bitmap)
   {
      if (bitmap == null) {
         artwork = null;
      }
      else {
         int orientation = MyTunesApp.getContext().getResources().getConfiguration().orientation;

         // Orientation is read when the artwork arrives, so after a rotation the old size stays
         // until new artwork is set.
         int size = orientation == Configuration.ORIENTATION_LANDSCAPE ? landscapeSize : portraitSize;
         artwork = scaleBitmap(bitmap, size);
      }
   }

   @Override
   protected void updateState(Context context, RemoteViews views, WidgetState state)
   {
      // Command 5 is bound to the repeat button through the same service intent scheme as the
      // transport buttons.
      setCommandClick(context, views, R.id.ButtonRepeat, 5);

      setBrowserClick(context, views, R.id.LayoutInfo);
      setPlayerClick(context, views, R.id.ImageArtwork);
      setBrowserClick(context, views, R.id.ButtonLibrary);
      setPlayerClick(context, views, R.id.ButtonPlayer);
      views.setOnClickPendingIntent(
         R.id.ButtonPlaylist,
         PendingIntent.getActivity(context, 0, new Intent(context, PlaylistView.class),
            PendingIntent.FLAG_UPDATE_CURRENT));
      views.setOnClickPendingIntent(
         R.id.ButtonSettings,
         PendingIntent.getActivity(context, 0, new Intent(context, PlayerPreferenceView.class),
            PendingIntent.FLAG_UPDATE_CURRENT));

      if (state.song != null) {
         views.setViewVisibility(R.id.LayoutExtraInfo, View.VISIBLE);
         views.setTextViewText(R.id.TextYear, Integer.toString(state.song.getYear()));
         for (int i = 0; i < 5; i++) {
            // Star i, counting from 0, is shown when rating minus 1 is at least i. For example,
            // rating 3 shows stars 0 to 2 and hides 3 and 4, and rating 0 hides all five.
            views.setViewVisibility(starIds[i], state.song.getRating() - 1 >= i ? View.VISIBLE : View.GONE);
         }
      }
      else {
         views.setViewVisibility(R.id.LayoutExtraInfo, View.INVISIBLE);
      }

      // repeatMode indexes repeatIcons directly, so it must be 0, 1 or 2.
      views.setImageViewResource(R.id.ButtonRepeat, repeatIcons[state.repeatMode]);
   }

   @Override
   protected void updateArtwork(Context context, RemoteViews views, Song song)
   {
      // Artwork appears only while a song is set; otherwise the default playing drawable is shown.
      if (song != null && artwork != null) {
         views.setImageViewBitmap(R.id.ImageArtwork, artwork);
      }
      else {
         views.setImageViewResource(R.id.ImageArtwork, R.drawable.playing);
      }
   }
}

/*
 * Base home-screen widget provider for the small, medium and large layouts. Update callbacks
 * register the instance with MyTunesApp and send MyTunesPlayerService command 6. WidgetUpdater
 * later calls updateViews. That method binds the transport buttons, the play or pause icon, the
 * title, artist and album, and the track counter, then calls the subclass hooks updateState and
 * updateArtwork in that order. Static helpers build the PendingIntents for service commands and
 * for opening the player or browser, and scale artwork to a square dp size.
 */
package com.mivivia.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.RemoteViews;

import com.mivivia.music.library.Song;
import com.mivivia.mytunes.BrowserView;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
import com.mivivia.view.player.MyTunesPlayerService;
import com.mivivia.view.player.MyTunesPlayerView;

public abstract class MyTunesWidget extends AppWidgetProvider
{
   public abstract int getWidgetType();

   public abstract int getLayoutId();

   public abstract void setArtwork(Bitmap bitmap);

   protected abstract void updateState(Context context, RemoteViews views, WidgetState state);

   protected abstract void updateArtwork(Context context, RemoteViews views, Song song);

   @Override
   public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
   {
      super.onUpdate(context, appWidgetManager, appWidgetIds);
      MyTunesApp.registerWidget(this);
      // The request carries the affected widget ids and this subclass's getWidgetType() value
      // along with command 6.
      context.startService(new Intent(context.getApplicationContext(), MyTunesPlayerService.class)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
            .putExtra("remote_command", 6)
            .putExtra("widget_id", getWidgetType()));
   }

   @Override
   public void onDisabled(Context context)
   {
      MyTunesApp.unregisterWidget(this);
      super.onDisabled(context);
   }

   @Override
   public void onEnabled(Context context)
   {
      MyTunesApp.registerWidget(this);
      super.onEnabled(context);
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      // The custom UPDATE_WIDGET broadcast becomes a normal onUpdate for every instance of this
      // concrete provider class; any other action goes to the standard AppWidgetProvider handling.
      if (intent.getAction().equals("com.mivivia.mytunes.UPDATE_WIDGET")) {
         AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
         this.onUpdate(context,
            appWidgetManager,
            appWidgetManager.getAppWidgetIds(new ComponentName(context, this.getClass())));
      }
      else {
         super.onReceive(context, intent);
      }
   }

   public final void updateViews(Context context, RemoteViews views, WidgetState state)
   {
      // media control buttons
      setCommandClick(context, views, R.id.ButtonPlay, 1);
      setCommandClick(context, views, R.id.ButtonPrev, 2);
      setCommandClick(context, views, R.id.ButtonNext, 3);
      setCommandClick(context, views, R.id.ButtonStop, 4);
      // A playState of 2 puts the pause icon on the play button; any other value shows the play
      // icon.
      if (state.playState == 2) {
         views.setImageViewResource(R.id.ButtonPlay, R.drawable.widget_pause_selector);
      }
      else {
         views.setImageViewResource(R.id.ButtonPlay, R.drawable.widget_play_selector);
      }

      // track-specific updates
      if (state.song != null) {
         views.setTextViewText(R.id.TextTitle, state.song.getTitle());
         views.setTextViewText(R.id.TextArtistAlbum, state.song.getArtist() + " / "
               + state.song.getAlbum());
         // The track_number string holds {current} and {total} placeholders; for example,
         // trackIndex 3 and trackCount 12 fill them with 3 and 12.
         views.setTextViewText(R.id.TextCurrentTrack, context.getString(R.string.track_number)
               .replace("{current}", Integer.toString(state.trackIndex))
               .replace("{total}", Integer.toString(state.trackCount)));
      }
      else {
         // With no song, placeholder texts are shown and the counter reads 0 of 0.
         views.setTextViewText(R.id.TextTitle, context.getText(R.string.no_songs));
         views.setTextViewText(R.id.TextArtistAlbum, context.getText(R.string.select_music));
         views.setTextViewText(R.id.TextCurrentTrack, context.getString(R.string.track_number)
               .replace("{current}", "0")
               .replace("{total}", "0"));
      }

      // The subclass hooks run after the common fields, so they can override anything set above.
      updateState(context, views, state);
      updateArtwork(context, views, state.song);
   }

   protected static void setCommandClick(Context context, RemoteViews views, int id, int command)
   {
      Intent intent = new Intent(context.getApplicationContext(), MyTunesPlayerService.class)
            .putExtra("remote_command", command);
      // Each button gets its own data Uri ending in its view id. Intent equality ignores extras,
      // so without this Uri every button would share one PendingIntent with request code 0, and
      // FLAG_UPDATE_CURRENT would overwrite the other buttons' commands.
      intent.setData(Uri.withAppendedPath(Uri.parse("mytunes://widget/id/"), String.valueOf(id)));
      views.setOnClickPendingIntent(id, PendingIntent.getService(context.getApplicationContext(), 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT));
   }

   protected static void setPlayerClick(Context context, RemoteViews views, int id)
   {
      // The player and browser helpers use request code 0 and plain intents, so all views bound to
      // the same target activity share one PendingIntent.
      views.setOnClickPendingIntent(
         id,
         PendingIntent.getActivity(context, 0, new Intent(context, MyTunesPlayerView.class),
            PendingIntent.FLAG_UPDATE_CURRENT));
   }

   protected static void setBrowserClick(Context context, RemoteViews views, int id)
   {
      views.setOnClickPendingIntent(
         id,
         PendingIntent.getActivity(context, 0, new Intent(context, BrowserView.class),
            PendingIntent.FLAG_UPDATE_CURRENT));
   }

   protected static Bitmap scaleBitmap(Bitmap bitmap, int dimension)
   {
      // The dimension is given in dp and converted to pixels first; the result is a square, for
      // example 96 dp per side for a medium widget in portrait.
      int pixels = MyTunesApp.dpToPx(dimension);
      return Bitmap.createScaledBitmap(bitmap, pixels, pixels, true);
   }
}

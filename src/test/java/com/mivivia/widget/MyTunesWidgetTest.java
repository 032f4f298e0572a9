/*
 * Robolectric tests of the home screen widgets against the player service. Each widget is placed
 * through the shadow AppWidgetManager; its provider starts the player service with a refresh
 * command, which place hands to one shared ServiceController so that the widget's views are
 * filled. Playing and button presses also reach the service through that controller's
 * startCommand. settle sleeps and advances the main looper until a condition holds, because
 * updates come from ticks and background tasks. Widget state is read from the placed views: text
 * from TextViews, and image resources from the ImageView's mResource field.
 */
package com.mivivia.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivivia.mytunes.BrowserView;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
import com.mivivia.mytunes.host.HostApp;
import com.mivivia.mytunes.host.MainWindow;
import com.mivivia.view.player.MyTunesPlayerService;
import com.mivivia.view.player.MyTunesPlayerView;
import com.mivivia.view.player.PlaylistView;
import com.mivivia.view.preferences.PlayerPreferenceView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The home screen (Robolectric's AppWidgetManager) with the app's widgets and its player service. */
@RunWith(RobolectricTestRunner.class)
public class MyTunesWidgetTest {
	/**
	 * service is created by the first place call and reused, so all widgets and plays share one
	 * player.
	 */
	private Application app;
	private ShadowAppWidgetManager home;
	private ServiceController<MyTunesPlayerService> service;
	private File one, two;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		home = shadowOf(AppWidgetManager.getInstance(app));
		// Two songs in folder A with tracks 1 and 2.
		one = MainWindow.song("A", "one.mp3", "Art", "Alb", "Song One", 2001, 1);
		two = MainWindow.song("A", "two.mp3", "Art", "Alb", "Song Two", 2001, 2);
		// long enough that no song ends while the test lets time pass
		for (File f : new File[] { one, two })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(600000, 0));
	}

	/** Places a widget: its provider asks the player service to refresh, which the service does. */
	private View place(Class<? extends MyTunesWidget> type, int layout) {
		// createWidget returns the widget id, and getViewFor(id) gives the views the provider's
		// updates are applied to.
		int id = home.createWidget(type, layout);
		Intent refresh = MainWindow.startedService(MyTunesPlayerService.class);
		// The provider's intent must carry remote_command 6, the value
		// updateActionMakesEveryProviderAskForARefresh also filters on.
		assertEquals(6, refresh.getIntExtra("remote_command", 0));
		if (service == null)
			service = Robolectric.buildService(MyTunesPlayerService.class, refresh).create();
		service.withIntent(refresh).startCommand(0, 1);
		MainWindow.idle();
		return home.getViewFor(id);
	}

	private void play(File f, int insert) {
		// With insert_songs 0 the list holds only the played song ("1 of 1"); with 2 the second
		// song joins while the first keeps playing ("1 of 2").
		service.withIntent(new Intent(app, MyTunesPlayerService.class).setData(Uri.fromFile(f))
				.putExtra("insert_songs", insert)).startCommand(0, 2);
	}

	/** Lets the player's ticks and background tasks run until the condition holds. */
	private static void settle(BooleanSupplier condition) throws Exception {
		// At most 200 rounds, each sleeping 20 ms of real time for background threads and
		// advancing the looper by 450 ms, which makes about 4 s real and 90 s of looper time
		// before "timed out".
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	private static int image(View widget, int id) {
		// ImageView's private mResource holds the id from setImageResource and is 0 after a bitmap
		// or drawable is set; the artwork test relies on that 0.
		return ReflectionHelpers.getField(widget.findViewById(id), "mResource");
	}

	/** Clicks a widget button and hands the service the intent its pending intent sent. */
	private void press(View widget, int id) {
		// Clearing first makes startedService return the intent this click sent rather than an
		// earlier one.
		shadowOf(app).clearStartedServices();
		widget.findViewById(id).performClick();
		service.withIntent(MainWindow.startedService(MyTunesPlayerService.class)).startCommand(0, 3);
	}

	@Test
	public void updateShowsThePlayingSong() throws Exception {
		View widget = place(MyTunesWidgetMedium.class, R.layout.widget_medium);
		// With nothing played, the widget shows "No songs" and "0 of 0".
		assertEquals("No songs", text(widget, R.id.TextTitle));
		assertEquals("0 of 0", text(widget, R.id.TextCurrentTrack));

		play(one, 0);
		settle(() -> text(widget, R.id.TextTitle).equals("Song One"));
		assertEquals("Art / Alb", text(widget, R.id.TextArtistAlbum));
		assertEquals("1 of 1", text(widget, R.id.TextCurrentTrack));
		assertEquals("2001", text(widget, R.id.TextYear));
		// An unrated song hides the first star.
		assertEquals(View.GONE, widget.findViewById(R.id.ImageStar1).getVisibility()); // not rated
		assertEquals(R.drawable.widget_pause_selector, image(widget, R.id.ButtonPlay));
		assertEquals(R.drawable.repeat_none, image(widget, R.id.ButtonRepeat));
	}

	@Test
	public void updateActionMakesEveryProviderAskForARefresh() {
		int id = home.createWidget(MyTunesWidgetMedium.class, R.layout.widget_medium);
		shadowOf(app).clearStartedServices();
		// the player service announces itself with the update action when it starts
		Robolectric.buildService(MyTunesPlayerService.class).create();
		Map<Integer, int[]> asked = new HashMap<>();
		// Consumes every started service and keeps the refresh intents, keyed by their widget_id
		// extra.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			if (i.getIntExtra("remote_command", 0) == 6)
				asked.put(i.getIntExtra("widget_id", 0), i.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
		// Keys 1 to 4 must all ask; key 2 carries the placed medium widget's id, and key 4 carries
		// an empty id array.
		assertEquals(Set.of(1, 2, 3, 4), asked.keySet());
		assertArrayEquals(new int[] { id }, asked.get(2));
		assertEquals(0, asked.get(4).length);
	}

	@Test
	public void buttonsSendTheirCommandsToThePlayerService() throws Exception {
		View widget = place(MyTunesWidgetLarge.class, R.layout.widget_large);
		play(one, 0);
		settle(() -> MyTunesApp.isPlaying());
		play(two, 2);
		settle(() -> text(widget, R.id.TextCurrentTrack).equals("1 of 2"));

		press(widget, R.id.ButtonNext);
		settle(() -> text(widget, R.id.TextTitle).equals("Song Two"));
		assertEquals("2 of 2", text(widget, R.id.TextCurrentTrack));
		press(widget, R.id.ButtonPrev);
		settle(() -> text(widget, R.id.TextTitle).equals("Song One"));

		// Pressing play while playing pauses, and the button switches to the play selector.
		press(widget, R.id.ButtonPlay);
		settle(() -> image(widget, R.id.ButtonPlay) == R.drawable.widget_play_selector);
		assertTrue(!MyTunesApp.isPlaying());
		press(widget, R.id.ButtonRepeat);
		// One press of repeat moves it off repeat_none.
		settle(() -> image(widget, R.id.ButtonRepeat) != R.drawable.repeat_none);
		press(widget, R.id.ButtonStop);
		settle(() -> !MyTunesApp.isPlaying());
	}

	@Test
	public void clicksOpenThePlayerLibraryPlaylistAndSettings() throws Exception {
		View widget = place(MyTunesWidgetMedium.class, R.layout.widget_medium);
		// Parallel arrays: each clicked view in ids must start the activity at the same index in
		// screens.
		int[] ids = { R.id.ImageArtwork, R.id.ButtonPlayer, R.id.LayoutInfo, R.id.ButtonLibrary, R.id.ButtonPlaylist,
				R.id.ButtonSettings };
		Class<?>[] screens = { MyTunesPlayerView.class, MyTunesPlayerView.class, BrowserView.class, BrowserView.class,
				PlaylistView.class, PlayerPreferenceView.class };
		for (int i = 0; i < ids.length; i++) {
			widget.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
		View small = place(MyTunesWidgetSmall.class, R.layout.widget_small);
		small.findViewById(R.id.ImageArtwork).performClick();
		assertEquals(MyTunesPlayerView.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void showsTheSongsArtworkAndGenre() throws Exception {
		// A 40 by 40 red JPEG saved as folder.jpg beside the songs serves as their artwork.
		Bitmap art = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		art.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(new File(one.getParentFile(), "folder.jpg"))) {
			art.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		View large = place(MyTunesWidgetLarge.class, R.layout.widget_large);
		View artwork = place(MyTunesWidgetMediumArtwork.class, R.layout.widget_medium_artwork);
		// Before anything plays, the large widget shows the playing drawable resource.
		assertEquals(R.drawable.playing, image(large, R.id.ImageArtwork));
		play(one, 0);
		// mResource dropping to 0 in both widgets shows the artwork was set from an image rather
		// than a resource.
		settle(() -> image(large, R.id.ImageArtwork) == 0 && image(artwork, R.id.ImageArtwork) == 0);
		assertNotEquals(null, ((ImageView) large.findViewById(R.id.ImageArtwork)).getDrawable());
		// a file that the MediaStore has not scanned: its song is read from its tags
		File jazz = new File(HostApp.musicFolder(), "jazz.mp3");
		Files.copy(two.toPath(), jazz.toPath());
		// jaudiotagger rewrites the copy's genre, and commit writes it to the file.
		AudioFile audio = AudioFileIO.read(jazz);
		audio.getTag().setField(FieldKey.GENRE, "Jazz");
		audio.commit();
		// The copy needs its own media info, since the shadow media player keys it by path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(jazz.getPath()), new ShadowMediaPlayer.MediaInfo(600000, 0));
		play(jazz, 0);
		settle(() -> text(large, R.id.TextGenre).equals("Jazz"));
	}

	@Test
	public void disabledWidgetIsNoLongerUpdated() throws Exception {
		View widget = place(MyTunesWidgetSmall.class, R.layout.widget_small);
		assertEquals("No songs", text(widget, R.id.TextTitle));
		// the last one of its kind is removed from the home screen
		new MyTunesWidgetSmall().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		play(one, 0);
		settle(() -> MyTunesApp.isPlaying());
		// Two more seconds let any delayed update run before the text is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("No songs", text(widget, R.id.TextTitle));
	}
}

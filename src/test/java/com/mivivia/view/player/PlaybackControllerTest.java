/*
 * Drives the player service under Robolectric the way the app drives it, and checks the
 * controller's state after each step. Test songs are registered with the shadow MediaPlayer at a
 * fixed length. The service is built and started with a command intent, and later commands reach
 * it through startCommand or by draining the intents the app itself started. The virtual clock
 * then advances in 200 ms steps, so song ends, preloading of the next song, the sleep timer and
 * the delayed release of the players all happen in simulated time. Assertions read the
 * controller's fields directly, and one helper reaches an engine's private MediaPlayer by
 * reflection to read its volume.
 */
package com.mivivia.view.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;

import com.mivivia.music.library.Song;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.host.MainWindow;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The controller, its engine and the service, driven as the app drives them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackControllerTest {

	/** Songs in the music folder, each lasting the given seconds on the shadow MediaPlayer. */
	static ArrayList<Song> songs(int seconds, String... titles) throws Exception {
		ArrayList<File> files = new ArrayList<>();
		// Track numbers come from files.size() + 1 at the moment each file is added, so "One",
		// "Two", "Three" get 1, 2 and 3 in argument order.
		for (String t : titles)
			files.add(MainWindow.song("Player", t + ".mp3", "Artist", "Album", t, 2001, files.size() + 1));
		ArrayList<Song> list = new ArrayList<>();
		// The shadow MediaPlayer needs a MediaInfo registered for each data source before a player
		// uses it; 30 seconds becomes a 30000 ms duration with no preparation delay.
		for (File f : files) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()),
					new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
			list.add(MyTunesApp.getLibraryQuery().getSong(f));
		}
		return list;
	}

	/**
	 * An Integer value becomes an int extra and any other non-null value is cast to String, so
	 * another type throws ClassCastException; a null value, as in the file-opening test, leaves
	 * the intent without extras.
	 */
	static Intent command(String key, Object value) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MyTunesPlayerService.class);
		if (value instanceof Integer)
			i.putExtra(key, (Integer) value);
		else if (value != null)
			i.putExtra(key, (String) value);
		return i;
	}

	/** Starts the service with the intent, as startService does. */
	static ServiceController<MyTunesPlayerService> service(Intent intent) {
		// The service is created and then given its first command with start id 1; the tests pass
		// higher start ids (2, 3, 4, 9) for later commands to the same instance.
		ServiceController<MyTunesPlayerService> s = Robolectric.buildService(MyTunesPlayerService.class, intent).create();
		s.startCommand(0, 1);
		MainWindow.idle();
		return s;
	}

	/** Delivers the intents the app has started since the last call to the running service. */
	static void deliver(ServiceController<MyTunesPlayerService> s) {
		Application app = RuntimeEnvironment.getApplication();
		Intent i;
		// getNextStartedService removes each intent it returns, so an intent is delivered at most
		// once; intents for any other component are consumed and dropped.
		while ((i = shadowOf(app).getNextStartedService()) != null)
			if (i.getComponent().getClassName().equals(MyTunesPlayerService.class.getName()))
				s.withIntent(i).startCommand(0, 2);
		MainWindow.idle();
	}

	/**
	 * The field is looked up on PlayerEngine, so p must be a PlayerEngine or Field.get throws
	 * IllegalArgumentException.
	 */
	static MediaPlayer mp(Player p) throws Exception {
		Field f = PlayerEngine.class.getDeclaredField("mediaPlayer");
		f.setAccessible(true);
		return (MediaPlayer) f.get(p);
	}

	/** Lets the clock run, as playback does, with background loads finishing on the way. */
	static void play(long ms) throws Exception {
		// Time moves in whole 200 ms steps, so a length that is not a multiple of 200 is rounded
		// up: play(1000) runs five steps, play(1100) would run six.
		for (long t = 0; t < ms; t += 200) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			// idleFor runs only main-looper tasks, so the short real sleep gives other threads
			// time to post their results between steps.
			Thread.sleep(2);
		}
		MainWindow.idle();
	}

	/** A player preference as the preference screen saves it, which reloads the player settings. */
	static void pref(String key, Object value) {
		// The player is obtained before the preference is written, so it already exists when
		// refreshPlayer(false) runs.
		MyTunesApp.getPlayer();
		// Boolean and Integer values are stored as such and anything else is cast to String;
		// commit writes synchronously, before the reload.
		if (value instanceof Boolean)
			MyTunesApp.getPrefs().edit().putBoolean(key, (Boolean) value).commit();
		else if (value instanceof Integer)
			MyTunesApp.getPrefs().edit().putInt(key, (Integer) value).commit();
		else
			MyTunesApp.getPrefs().edit().putString(key, (String) value).commit();
		MyTunesApp.refreshPlayer(false);
	}

	/**
	 * Every test waits for play state 2 before asserting, since the service starts playback
	 * asynchronously.
	 */
	static PlaybackController playing() throws Exception {
		PlaybackController c = MyTunesApp.getPlayer();
		MainWindow.waitFor(() -> c.getPlayState() == 2);
		return c;
	}

	@Test
	public void playsTheListAdvancingToThePreloadedNextAndEndsTheQueue() throws Exception {
		MyTunesApp.setSongList(songs(30, "One", "Two", "Three"));
		ServiceController<MyTunesPlayerService> s = service(command("playlist", "-99"));
		PlaybackController c = playing();
		assertEquals("One", c.playlist.currentSong.getTitle());
		play(1000);
		assertEquals("One", shadowOf(s.get()).getLastForegroundNotification().extras.getString("android.title"));
		// 20 s to 5 s before the end the next song is prepared on the second player
		play(12000);
		// After 13 s of a 30 s song 17 s remain, inside the preparation window, so the next song's
		// state reaches 1.
		MainWindow.waitFor(() -> ((Integer) c.nextState.get()) == 1);
		// The preloaded engine is kept so it can be compared with the engine that plays the second
		// song.
		Player next = c.nextEngine;
		assertEquals("Two", c.nextSong.getTitle());
		// 18 more seconds brings the total to 31 s, past the first song's 30 s end.
		play(18000);
		MainWindow.waitFor(() -> c.playlist.position == 1 && c.getPlayState() == 2);
		// The same object must become the current engine, which shows the preloaded player is
		// promoted rather than a new one built.
		assertSame(next, c.engine);
		play(1000);
		android.app.Notification n = shadowOf(s.get()).getLastForegroundNotification();
		assertEquals("Two", n.extras.getString("android.title"));
		// The notification's tap intent opens the player view and says the player is already
		// loaded.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MyTunesPlayerView.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("player_loaded", false));
		// the widgets' previous and next
		s.withIntent(command("remote_command", 2)).startCommand(0, 2);
		MainWindow.waitFor(() -> c.playlist.position == 0 && c.getPlayState() == 2);
		s.withIntent(command("remote_command", 3)).startCommand(0, 3);
		MainWindow.waitFor(() -> c.playlist.position == 1 && c.getPlayState() == 2);
		// 60 s covers the rest of "Two" and all of "Three", so the queue ends; the position stays
		// on the last index, 2, and is not reset.
		play(60000);
		MainWindow.waitFor(() -> c.getPlayState() == 4);
		assertEquals(2, c.playlist.position);
		// ten seconds after the stop the players are released
		play(11000);
		assertNull(c.engine);
	}

	@Test
	public void repeatOneReplaysAndRepeatAllWraps() throws Exception {
		MyTunesApp.setSongList(songs(30, "A", "B"));
		ServiceController<MyTunesPlayerService> s = service(command("playlist", "-99"));
		PlaybackController c = playing();
		// The first remote command 5 sets repeat mode 1, and the second sets mode 2.
		s.withIntent(command("remote_command", 5)).startCommand(0, 2);
		assertEquals(1, c.repeatMode);
		// 32 s runs past the 30 s end of "A"; with mode 1 the position stays 0 and the same song
		// plays again.
		play(32000);
		MainWindow.waitFor(() -> c.getPlayState() == 2 && c.playlist.count > 0);
		assertEquals(0, c.playlist.position);
		assertFalse(c.isLastSong());
		s.withIntent(command("remote_command", 5)).startCommand(0, 3);
		assertEquals(2, c.repeatMode);
		// 60 s covers the rest of "A" and all of "B", and mode 2 wraps the position back to 0
		// instead of ending.
		play(60000);
		MainWindow.waitFor(() -> c.playlist.position == 0 && c.getPlayState() == 2);
		assertFalse(c.isLastSong());
	}

	@Test
	public void mediaButtonPausesAndResumesAtThePositionSeekAndStop() throws Exception {
		Song song = songs(100, "Long").get(0);
		// No extras, only a file Uri as data, so the service plays that single file rather than a
		// song list.
		ServiceController<MyTunesPlayerService> s = service(command(null, null).setData(
				android.net.Uri.fromFile(new File(song.getPath()))));
		PlaybackController c = playing();
		play(5000);
		// The same key intent is sent twice: the first press pauses and the second resumes.
		Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		new MediaControlEventReceiver().onReceive(RuntimeEnvironment.getApplication(), button);
		deliver(s);
		assertEquals(3, c.getPlayState());
		// While paused the position must not move, even across 5 s of clock.
		int at = c.engine.getPosition();
		play(5000);
		assertEquals(at, c.engine.getPosition());
		new MediaControlEventReceiver().onReceive(RuntimeEnvironment.getApplication(), button);
		deliver(s);
		assertEquals(2, c.getPlayState());
		play(1000);
		// Resuming continues from the paused position, so 1 s of play lands between at + 1000 and
		// at + 2000.
		assertTrue(c.engine.getPosition() >= at + 1000 && c.engine.getPosition() < at + 2000);
		// short step forward, then long step back (10 s and 60 s by default)
		c.seekForward(0);
		MainWindow.idle();
		assertTrue(c.engine.getPosition() >= at + 11000);
		// The position is about 17 s (roughly 5 s + 1 s + 10 s); a 60 s step back would go below
		// zero, so it is clamped to 0.
		c.seekBackward(1);
		MainWindow.idle();
		assertEquals(0, c.engine.getPosition());
		// The stop comes about 3000 ms into the song, which is the position the later restart must
		// keep.
		play(3000);
		new MediaControlEventReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP)));
		deliver(s);
		assertEquals(4, c.getPlayState());
		// After 11 s the engine has been released, yet the stop position has to survive the
		// release.
		play(11000);
		assertNull(c.engine);
		// play again starts where it stopped
		s.withIntent(command("remote_command", 1)).startCommand(0, 9);
		MainWindow.waitFor(() -> c.getPlayState() == 2);
		assertTrue(c.engine.getPosition() >= 3000);
	}

	@Test
	public void phoneCallPausesAndHeadsetUnplugStops() throws Exception {
		// The preference key is used as it stands; the test depends on the phone receiver being
		// active.
		pref("3fdq4evu0w", true);
		MyTunesApp.setSongList(songs(100, "Call"));
		ServiceController<MyTunesPlayerService> s = service(command("playlist", "-99"));
		PlaybackController c = playing();
		play(1000);
		// the notification asked for the audio focus and took the phone receiver along
		assertNotNull(shadowOf((android.media.AudioManager) s.get().getSystemService("audio")).getLastAudioFocusRequest());
		Application app = RuntimeEnvironment.getApplication();
		// A ringing call pauses, leaving state 3 as the pause key does.
		app.sendBroadcast(new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra("state", android.telephony.TelephonyManager.EXTRA_STATE_RINGING));
		play(1000);
		assertEquals(3, c.getPlayState());
		app.sendBroadcast(new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra("state", android.telephony.TelephonyManager.EXTRA_STATE_IDLE));
		// Playback is resumed by an explicit call, so the test does not depend on whether the end
		// of a call resumes on its own.
		c.play();
		play(1000);
		assertEquals(2, c.getPlayState());
		// A plug followed by an unplug with state 0 stops playback (state 4).
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		MainWindow.idle();
		assertEquals(4, c.getPlayState());
		// unlicensed, the charger does not start playback (the licence gate of canShowLyrics)
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 1));
		MainWindow.idle();
		assertEquals(4, c.getPlayState());
		// the notification goes with the playback
		play(1000);
		// One second after the stop the service has left the foreground.
		assertTrue(shadowOf(s.get()).isForegroundStopped());
	}

	@Test
	public void songsQueuedToPlayAfterTheCurrentOneOrAtTheEnd() throws Exception {
		ArrayList<Song> list = songs(30, "First", "Second", "Later", "Last");
		// The "song" command carries the song id as a String, the type command() puts for
		// non-Integer values.
		ServiceController<MyTunesPlayerService> s = service(command("song", Integer.toString(list.get(0).getId())));
		PlaybackController c = playing();
		// Insert mode 1 appends the song to the running queue, which then holds two items.
		s.withIntent(command("song", Integer.toString(list.get(1).getId())).putExtra("insert_songs", 1)).startCommand(0, 2);
		MainWindow.waitFor(() -> c.playlist.items.size() == 2);
		// mode 5: after the queue ends; mode 4: right after the current song, replacing the queue
		s.withIntent(command("song", Integer.toString(list.get(3).getId())).putExtra("insert_songs", 5)).startCommand(0, 3);
		// Mode 5 is only recorded as pending here; the wait also requires the background load to
		// have finished.
		MainWindow.waitFor(() -> c.pendingMode == 5 && !(Boolean) c.loading.get());
		// 32 s passes the 30 s end of "First", moving to position 1.
		play(32000);
		MainWindow.waitFor(() -> c.playlist.position == 1 && c.getPlayState() == 2);
		assertEquals("Second", c.playlist.currentSong.getTitle());
		play(31000);
		// When "Second" ends the pending song plays, and the queue then holds only that one item.
		MainWindow.waitFor(() -> c.getPlayState() == 2 && "Last".equals(c.playlist.currentSong.getTitle()));
		assertEquals(1, c.playlist.items.size());
		s.withIntent(command("song", Integer.toString(list.get(2).getId())).putExtra("insert_songs", 4)).startCommand(0, 4);
		MainWindow.waitFor(() -> c.pendingMode == 4 && !(Boolean) c.loading.get());
		// With mode 4 the pending song "Later" follows the current "Last".
		play(31000);
		MainWindow.waitFor(() -> c.getPlayState() == 2 && "Later".equals(c.playlist.currentSong.getTitle()));
	}

	@Test
	public void sleepTimerIdleDeadlineMovesOnAShake() throws Exception {
		// The accelerometer is added before playback and the timer start, so the shake readings
		// have a sensor to come from.
		android.hardware.SensorManager sensors = (android.hardware.SensorManager) RuntimeEnvironment.getApplication().getSystemService("sensor");
		shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
		MyTunesApp.setSongList(songs(100, "Sleepy"));
		service(command("playlist", "-99"));
		PlaybackController c = playing();
		c.startSleepTimer(0, 5, 0);
		// The first deadline is kept to show the shake later moves it forward.
		long first = c.getSleepDeadline();
		play(60000);
		// Two readings with different x values, 9.8 then 12.0, are sent one after the other.
		shake(sensors, 9.8f);
		shake(sensors, 12.0f);
		// About 60 s of clock passed before the shake, so a deadline pushed from that moment lies
		// at least 59000 ms beyond the first one.
		assertTrue(c.getSleepDeadline() >= first + 59000);
		// The clock advances in 2 s chunks until it passes the deadline, since its exact value
		// depends on when the shake landed.
		while (android.os.SystemClock.uptimeMillis() < c.getSleepDeadline())
			play(2000);
		play(1000);
		assertEquals(4, c.getPlayState());
		// Reaching the deadline stops playback and clears the deadline to 0.
		assertEquals(0, c.getSleepDeadline());
	}

	static void shake(android.hardware.SensorManager sensors, float g) {
		// The event carries the given value on the x axis and 0 on y and z.
		shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { g, 0, 0 }).build());
	}

	@Test
	public void unlicensedNoOverlapNoReplayGainNoEffects() throws Exception {
		// These preferences are stored as they stand; the assertions below show which of them take
		// effect without a licence.
		pref("fhmsu4ayo6", true);
		pref("mrp7s2ktsb", true);
		pref("jxzqe3t893", "track");
		pref("m3jp3qyva8", 50);
		MyTunesApp.setSongList(songs(30, "G1", "G2"));
		service(command("playlist", "-99"));
		PlaybackController c = playing();
		// The overlap setting is still read as on, even though the prepared next song does not
		// start early.
		assertTrue(c.overlapEnabled);
		assertFalse(c.areEffectsEnabled());
		assertFalse(AudioEffectManager.isEffectAvailable());
		assertEquals(-1, AudioEffectManager.setEqualizerEnabled(true));
		// no replay gain: the 50 % volume would make it 0.5
		assertEquals(1.0f, shadowOf(mp(c.engine)).getLeftVolume(), 0.001f);
		// no overlap: the prepared next song waits for the end
		play(28000);
		// At 28 s into a 30 s song the next song is prepared.
		MainWindow.waitFor(() -> ((Integer) c.nextState.get()) == 1);
		play(1000);
		// One second later, still before the end, the next song's state is unchanged and its
		// engine is idle.
		assertEquals(1, ((Integer) c.nextState.get()).intValue());
		assertFalse(c.nextEngine.isPlaying());
	}
}

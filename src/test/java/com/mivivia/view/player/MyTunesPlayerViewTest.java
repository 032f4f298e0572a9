/*
 * Tests the player screen, the now-playing list and the service the screen starts, under
 * Robolectric. Each test opens the screen with an intent through open(). That method builds the
 * activity, finds the player service start among the started services, runs it with
 * PlaybackControllerTest's helper, and then reads the shared controller from MyTunesApp. Tests
 * then click views, drive dialogs through MainWindow's helpers and advance playback with play().
 * They assert on the controller's play state, queue position and engine, on shown texts, and on
 * preferences, files and the music index. setUp accepts the EULA and the startup message so no
 * first-run dialog gets in the way.
 */
package com.mivivia.view.player;

import static com.mivivia.view.player.PlaybackControllerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.mivivia.music.index.MusicIndexService;
import com.mivivia.music.library.Song;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
import com.mivivia.mytunes.host.MainWindow;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The player screen and the now-playing list, with the service the screen starts. */
@RunWith(RobolectricTestRunner.class)
public class MyTunesPlayerViewTest {
	/**
	 * Three songs from PlaybackControllerTest, titled V1 to V3; openPlaying hands them over as the
	 * list to play.
	 */
	ArrayList<Song> songs;
	MyTunesPlayerView view;
	/**
	 * The service run for the screen's start command, kept for deliver() and for destroying it.
	 */
	ServiceController<MyTunesPlayerService> service;
	PlaybackController c;

	@Before
	public void setUp() throws Exception {
		MyTunesApp.setEulaAccepted(true);
		MyTunesApp.setStartupMessageShown(true);
		songs = songs(60, "V1", "V2", "V3");
	}

	/** Opens the player screen with the intent and runs the service command it sends. */
	void open(Intent intent) {
		// setup() takes the activity through create, start and resume, so its service start is
		// queued before idling.
		view = Robolectric.buildActivity(MyTunesPlayerView.class, intent).setup().get();
		MainWindow.idle();
		Application app = RuntimeEnvironment.getApplication();
		Intent sent = shadowOf(app).getNextStartedService();
		// Other services may have been started too; they are skipped until the player service's
		// intent turns up. If none is found, sent ends as null.
		while (sent != null && !sent.getComponent().getClassName().equals(MyTunesPlayerService.class.getName()))
			sent = shadowOf(app).getNextStartedService();
		service = PlaybackControllerTest.service(sent);
		c = MyTunesApp.getPlayer();
	}

	/** Opens the player screen on the three songs, handed over as the list to play, and waits for the first to play. */
	void openPlaying() {
		MyTunesApp.setSongList(songs);
		// -99 makes the screen play the list set just above rather than a saved playlist.
		open(player().putExtra("playlist", "-99"));
		MainWindow.waitFor(() -> c.getPlayState() == 2);
	}

	static Intent player() {
		return new Intent(RuntimeEnvironment.getApplication(), MyTunesPlayerView.class);
	}

	String text(int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static int plays(Song song) {
		// Reads the play count straight from the index's song table. It returns -1 when the song
		// has no row, so a wait for 1 cannot pass on a missing song.
		try (android.database.Cursor row = MyTunesApp.getIndexStore().getDatabase().rawQuery(
				"SELECT local_play_count FROM song WHERE song_id = ?", new String[] { Integer.toString(song.getId()) })) {
			return row.moveToFirst() ? row.getInt(0) : -1;
		}
	}

	android.view.Menu menu() {
		// A fresh RoboMenu filled by onCreateOptionsMenu lets tests check whether items are
		// enabled without opening the menu.
		android.view.Menu m = new org.robolectric.fakes.RoboMenu(view);
		view.onCreateOptionsMenu(m);
		return m;
	}

	void click(int id) {
		view.findViewById(id).performClick();
		MainWindow.idle();
	}

	@Test
	public void showsTheSongAndDrivesItWithTheButtons() throws Exception {
		openPlaying();
		play(1000);
		assertEquals("V1", text(R.id.TextTitle));
		assertEquals("1 of 3", text(R.id.TextCurrentTrack));
		// with the screen shown, it is kept bright near a track change only
		android.os.PowerManager.WakeLock bright = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();
		assertTrue(bright.isHeld());
		// At 15 s into the song, well away from a track change, the lock is let go.
		play(15000);
		assertFalse(bright.isHeld());
		// no artwork in the file: the default image
		MainWindow.waitFor(() -> ((android.widget.ImageView) view.findViewById(R.id.ImageArtwork)).getDrawable() != null);
		android.widget.ImageView playButton = view.findViewById(R.id.ButtonPlay);
		android.graphics.drawable.Drawable playing = playButton.getDrawable().getCurrent();
		click(R.id.ButtonPlay);
		// Play toggles: one state after the first click, back to state 2 after the second, and the
		// button's drawable changes in between.
		assertEquals(3, c.getPlayState());
		play(500);
		assertNotSame(playing, playButton.getDrawable().getCurrent());
		click(R.id.ButtonPlay);
		assertEquals(2, c.getPlayState());
		click(R.id.ButtonNext);
		MainWindow.waitFor(() -> c.playlist.position == 1 && c.getPlayState() == 2);
		play(1000);
		assertEquals("V2", text(R.id.TextTitle));
		// within the first 20 s previous goes back a song, later it restarts the song
		click(R.id.ButtonPrev);
		MainWindow.waitFor(() -> c.playlist.position == 0 && c.getPlayState() == 2);
		play(25000);
		click(R.id.ButtonPrev);
		MainWindow.idle();
		assertEquals(0, c.playlist.position);
		// Past 20 s, previous keeps position 0 and seeks back to under 1 s.
		assertTrue(c.engine.getPosition() < 1000);
		// remaining time, or a tap on it for the song's length
		assertEquals(com.mivivia.android.util.Utils.formatDuration(60000 - c.playlist.count), text(R.id.TextTotalTime));
		// The tap switches the text to the song's length, which then reads 1:00.
		click(R.id.TextTotalTime);
		play(400);
		assertEquals("1:00", text(R.id.TextTotalTime));
		// dragging the progress bar seeks
		android.widget.SeekBar bar = (android.widget.SeekBar) view.findViewById(R.id.ProgressBar);
		// The listener is called as a user drag would call it: start, a change with fromUser true,
		// then stop. The seek lands at or beyond 40 s.
		android.widget.SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		drag.onProgressChanged(bar, 40000, true);
		drag.onStopTrackingTouch(bar);
		MainWindow.idle();
		assertTrue(c.engine.getPosition() >= 40000);
		// One repeat click gives mode 1 and the b_repeat_1 icon.
		click(R.id.ButtonRepeat);
		play(500);
		assertEquals(1, c.repeatMode);
		assertEquals(R.drawable.b_repeat_1, shadowOf(((android.widget.ImageView) view.findViewById(R.id.ButtonRepeat)).getDrawable()).getCreatedFromResId());
		// A long click on play leaves play state 4.
		view.findViewById(R.id.ButtonPlay).performLongClick();
		assertEquals(4, c.getPlayState());
	}

	@Test
	public void asksBeforeReplacingThePlayingQueueAndAddsAsChosen() throws Exception {
		open(player().putExtra("song", Integer.toString(songs.get(0).getId())));
		MainWindow.waitFor(() -> c.getPlayState() == 2);
		// Opened on one song id, the queue holds just that song.
		assertEquals(1, c.playlist.items.size());
		MyTunesPlayerView second = Robolectric.buildActivity(MyTunesPlayerView.class,
				player().putExtra("song", Integer.toString(songs.get(2).getId()))).setup().get();
		MainWindow.idle();
		AlertDialog ask = MainWindow.dialog();
		// A second screen opened with another song while the first plays asks with a six-item
		// list. Item 2 keeps V1 playing and appends V3 after it.
		assertEquals(6, ask.getListView().getCount());
		shadowOf(ask).clickOnItem(2);
		deliver(service);
		MainWindow.waitFor(() -> c.playlist.items.size() == 2);
		assertEquals("V1", c.playlist.currentSong.getTitle());
		assertEquals("V3", ((Song) c.playlist.items.get(1)).getTitle());
	}

	@Test
	public void bookmarkKeepsTheTrackAndPositionAndTheLastSessionResumes() throws Exception {
		// bookmarks keep songs of the music index
		Intent index = new Intent(RuntimeEnvironment.getApplication(), MusicIndexService.class)
				.putExtra("MusicIndexService_IndexingOperation", 1);
		// Builds the index first through the service with operation 1, and waits until it is no
		// longer marked as never rebuilt.
		Robolectric.buildService(MusicIndexService.class, index).create().startCommand(0, 1);
		MainWindow.waitFor(() -> !MyTunesApp.isNeverRebuilt());
		openPlaying();
		// unlicensed: the bookmark button and menu item stay off
		assertEquals(View.GONE, view.findViewById(R.id.ButtonBookmarks).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.ButtonEQ).getVisibility());
		assertFalse(menu().findItem(13).isEnabled());
		play(500);
		click(R.id.ButtonNext);
		MainWindow.waitFor(() -> c.playlist.position == 1 && c.getPlayState() == 2);
		play(7000);
		// behind the gate: the bookmarks menu, "save as a new bookmark"
		view.showDialog(4);
		MainWindow.pick(1);
		AlertDialog save = MainWindow.dialog();
		((TextView) save.findViewById(R.id.EditText)).setText("Evening");
		MainWindow.press(DialogInterface.BUTTON_POSITIVE);
		// The bookmark is taken on V2, about 7 s in.
		MainWindow.waitFor(() -> "Evening".equals(c.playlist.label));
		click(R.id.ButtonNext);
		MainWindow.waitFor(() -> c.playlist.position == 2 && c.getPlayState() == 2);
		view.showDialog(6);
		MainWindow.pick(0);
		deliver(service);
		MainWindow.waitFor(() -> c.playlist.position == 1 && c.getPlayState() == 2);
		// Back on V2 at 6 s or more of the roughly 7 s saved.
		assertTrue(c.engine.getPosition() >= 6000);
		play(3000);
		click(R.id.ButtonPlay);
		// Played 3 s more and then paused, so V2 stands at 9 s or more, the place checked after
		// the restart.
		play(5000);
		// in a new process the play button of the headset resumes the last session: same song, same place
		java.lang.reflect.Field singleton = MyTunesApp.class.getDeclaredField("player");
		singleton.setAccessible(true);
		singleton.set(null, null);
		PlaybackControllerTest.service(command("remote_command", 1));
		PlaybackController fresh = MyTunesApp.getPlayer();
		MainWindow.waitFor(() -> fresh.getPlayState() == 2);
		assertEquals(1, fresh.playlist.position);
		assertEquals(3, fresh.playlist.items.size());
		// Position 1 of the three songs, at 9 s or more: the place reached before the restart.
		assertTrue(fresh.engine.getPosition() >= 9000);
		// once the next song is being prepared, the play is counted in the index
		play(32000);
		MainWindow.waitFor(() -> plays(fresh.playlist.currentSong) == 1);
		// Stopped before item 0 of dialog 7, after which the index lists no saved song lists.
		fresh.stop();
		view.showDialog(7);
		MainWindow.pick(0);
		MainWindow.waitFor(() -> MyTunesApp.getIndexStore().getSongListNames().length == 0);
	}

	@Test
	public void profilesSaveLoadAndDelete() throws Exception {
		open(player());
		// Before any profile exists, the profile menu lists one item, and picking it asks for a
		// name.
		shadowOf(view).clickMenuItem(16);
		assertEquals(1, MainWindow.dialog().getListView().getCount());
		MainWindow.pick(0);
		((TextView) MainWindow.dialog().findViewById(R.id.EditText)).setText("Night ");
		// The name "Night " is stored trimmed: the list later shows "Night" and the file is
		// profile_Night.dat.
		MainWindow.press(DialogInterface.BUTTON_POSITIVE);
		// other settings: repeat all from the repeat dialog, a longer seek step in the preferences
		shadowOf(view).clickMenuItem(4);
		MainWindow.pick(2);
		assertEquals(2, c.repeatMode);
		MyTunesApp.getPrefs().edit().putString("axcbg3o3f9", "30").commit();
		MyTunesApp.refreshPlayer(false);
		shadowOf(view).clickMenuItem(16);
		// With a saved profile the menu grows to three items: row 1 lists the profiles and row 2
		// deletes.
		assertEquals(3, MainWindow.dialog().getListView().getCount());
		MainWindow.pick(1);
		assertEquals("Night", MainWindow.dialog().getListView().getItemAtPosition(0));
		MainWindow.pick(0);
		// Loading the profile puts back what was in effect when it was saved: repeat mode 0, and
		// "10" under the preference that was set to "30" above.
		assertEquals(0, c.repeatMode);
		assertEquals("10", MyTunesApp.getPrefs().getString("axcbg3o3f9", null));
		shadowOf(view).clickMenuItem(16);
		MainWindow.pick(2);
		MainWindow.pick(0);
		assertFalse(new java.io.File(view.getFilesDir(), "profile_Night.dat").exists());
	}

	@Test
	public void sleepTimerFadesOutAndStops() throws Exception {
		openPlaying();
		// unlicensed: no timer button, the menu item is off; the dialog itself lies behind that gate
		assertEquals(View.GONE, view.findViewById(R.id.ButtonTimer).getVisibility());
		assertFalse(menu().findItem(18).isEnabled());
		view.showDialog(16);
		AlertDialog timer = MainWindow.dialog();
		((android.widget.Spinner) timer.findViewById(R.id.SpinnerSleepTime)).setSelection(1);
		((android.widget.Spinner) timer.findViewById(R.id.SpinnerFadeTime)).setSelection(1);
		MainWindow.press(DialogInterface.BUTTON_POSITIVE);
		// Setting the timer also sets repeat mode 2.
		assertEquals(2, c.repeatMode);
		play(1000);
		assertEquals(View.VISIBLE, view.findViewById(R.id.LayoutSleepTimer).getVisibility());
		// half way through the last minute the volume is half
		long end = c.getSleepDeadline();
		// The deadline is in uptime, so 1 s play steps run until 30 s remain.
		while (android.os.SystemClock.uptimeMillis() < end - 30000)
			play(1000);
		MainWindow.waitFor(() -> c.getPlayState() == 2 && c.engine.isPlaying());
		float half = shadowOf(mp(c.engine)).getLeftVolume();
		// The window of 0.45 to 0.55 around half volume allows for the size of the last 1 s step.
		assertTrue(half > 0.45f && half < 0.55f);
		assertTrue(text(R.id.TextSleepMax).startsWith("0:"));
		play(31000);
		// 31 s later the deadline has passed: play state 4, the deadline cleared to 0, and the
		// volume back to full.
		assertEquals(4, c.getPlayState());
		assertEquals(0, c.getSleepDeadline());
		assertEquals(1.0f, shadowOf(mp(c.engine)).getLeftVolume(), 0.001f);
		assertEquals(1, MyTunesApp.getPrefs().getInt("bdqas462f3", 0));
	}

	@Test
	public void volumeDialogMovesTheBalance() throws Exception {
		open(player().putExtra("song", Integer.toString(songs.get(0).getId())));
		MainWindow.waitFor(() -> c.getPlayState() == 2);
		click(R.id.ButtonVolume);
		AlertDialog volume = MainWindow.dialog();
		// opening keeps the centre
		assertTrue(((TextView) volume.findViewById(R.id.TextBalance)).getText().toString().endsWith("(Center)"));
		assertEquals(1.0f, shadowOf(mp(c.engine)).getRightVolume(), 0.001f);
		for (int i = 0; i < 4; i++)
			volume.findViewById(R.id.BalanceLeft).performClick();
		assertTrue(((TextView) volume.findViewById(R.id.TextBalance)).getText().toString().endsWith("(Left +4)"));
		assertEquals(1.0f, shadowOf(mp(c.engine)).getLeftVolume(), 0.001f);
		// Four left steps keep the left channel at full and lower the right by 0.2 in all, to 0.8.
		assertEquals(0.8f, shadowOf(mp(c.engine)).getRightVolume(), 0.001f);
	}

	@Test
	public void artworkTapsAndFlingsDriveThePlayer() throws Exception {
		openPlaying();
		play(500);
		View art = view.findViewById(R.id.ImageArtwork);
		// a tap in the middle pauses, a swipe to the left plays the next song
		gesture(art, 0.5f, 0.5f);
		play(500);
		assertEquals(3, c.getPlayState());
		gesture(art, 0.9f, 0.1f);
		MainWindow.waitFor(() -> c.playlist.position == 1 && c.getPlayState() == 2);
	}

	/** A finger on the view at height 1/2, from x1 to x2 (fractions of its width), through the window as the screen sends it. */
	static void gesture(View v, float x1, float x2) {
		MainWindow.layout(v);
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Width and the vertical middle come from the laid-out view; x positions add the view's
		// left edge in the window.
		int w = v.getWidth(), y = at[1] + v.getHeight() / 2;
		View root = v.getRootView();
		long t = android.os.SystemClock.uptimeMillis();
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, at[0] + x1 * w, y, 0));
		// Four moves at quarter steps, 10 ms apart. From 0.9 to 0.1 they fall at 0.7, 0.5, 0.3 and
		// 0.1 of the width. There are no moves when x1 equals x2, which makes a tap.
		for (int i = 1; i <= 4 && x1 != x2; i++)
			root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10 * i, android.view.MotionEvent.ACTION_MOVE, at[0] + (x1 + (x2 - x1) * i / 4) * w, y, 0));
		// The up event comes 50 ms after down, at the end x.
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, at[0] + x2 * w, y, 0));
		MainWindow.idle();
	}
	@Test
	public void whileChargingTheChargingDimModeHoldsTheScreen() throws Exception {
		// The sticky battery broadcast with plugged set to 1 is sent before the screen opens, so
		// it is already there to be read.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 1));
		pref("euzk0grgsh", "dim");
		openPlaying();
		play(15000);
		android.os.PowerManager.WakeLock lock = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// Unlike the bright lock in the first test, a lock is still held 15 s in, tagged
		// MyTunesDim.
		assertEquals("MyTunesDim", shadowOf(lock).getTag());
	}

	@Test
	public void serviceDestroyPutsBackTheScreenTimeoutAndDropsTheRemoteClient() throws Exception {
		android.content.ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
		// The system timeout starts at 60 s; with the preference "30", the playing screen sets 30
		// s, and destroying the service puts back 60 s.
		android.provider.Settings.System.putInt(settings, android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 60000);
		pref("3ual5a9vvy", "30");
		openPlaying();
		play(1000);
		assertEquals(30000, android.provider.Settings.System.getInt(settings, android.provider.Settings.System.SCREEN_OFF_TIMEOUT));
		// The private remoteClient field is read by reflection: it is set while playing and null
		// after destroy.
		java.lang.reflect.Field client = MyTunesPlayerService.class.getDeclaredField("remoteClient");
		client.setAccessible(true);
		assertNotNull(client.get(service.get()));
		service.destroy();
		assertEquals(60000, android.provider.Settings.System.getInt(settings, android.provider.Settings.System.SCREEN_OFF_TIMEOUT));
		assertNull(client.get(service.get()));
	}

	@Test
	public void aFileThatCannotPlayShowsTheError() throws Exception {
		java.io.File bad = new java.io.File(MainWindow.song("Player", "V1.mp3", "Artist", "Album", "V1", 2001, 1).getParent(), "bad.mp3");
		// Three bytes in a file named .mp3 beside a real song file, opened by its file URI.
		java.nio.file.Files.write(bad.toPath(), new byte[] { 1, 2, 3 });
		open(player().setData(android.net.Uri.fromFile(bad)));
		// The file that cannot play ends in play state 5 and a dialog titled with playback_error.
		MainWindow.waitFor(() -> c.getPlayState() == 5);
		AlertDialog error = MainWindow.dialog();
		assertEquals(view.getString(R.string.playback_error), shadowOf(error).getTitle());
	}

	@Test
	public void nowPlayingListPlaysTheTappedSongAndShuffles() throws Exception {
		openPlaying();
		play(500);
		click(R.id.ButtonPlaylist);
		// The playlist button starts the list for a result, and the same intent builds the
		// PlaylistView.
		Intent list = shadowOf(view).getNextStartedActivityForResult().intent;
		PlaylistView now = Robolectric.buildActivity(PlaylistView.class, list).setup().get();
		play(500);
		android.widget.ListView rows = (android.widget.ListView) now.findViewById(R.id.SongList);
		MainWindow.layout(rows);
		assertEquals(3, rows.getCount());
		shadowOf(rows).performItemClick(2);
		// Tapping row 2 closes the list and plays that song.
		assertTrue(now.isFinishing());
		MainWindow.waitFor(() -> c.playlist.position == 2 && c.getPlayState() == 2);
		now = Robolectric.buildActivity(PlaylistView.class, list).setup().get();
		shadowOf(now).clickMenuItem(7);
		// Menu item 7 answers with result code 12 and puts the playing song, V3, first at position
		// 0.
		assertEquals(12, shadowOf(now).getResultCode());
		assertSame(songs.get(2), c.playlist.items.get(0));
		assertEquals(0, c.playlist.position);
		// Clear, while the first song of the queue plays, keeps just that song
		MainWindow.waitFor(() -> c.getPlayState() == 2);
		play(500);
		Object playing = c.playlist.items.get(0);
		now.findViewById(R.id.ButtonClear).performClick();
		assertEquals(java.util.Arrays.asList(playing), c.playlist.items);
	}

	@Test
	public void menusAndTheSongInfoOpenTheirScreens() throws Exception {
		openPlaying();
		play(500);
		shadowOf(view).clickMenuItem(2);
		Intent browser = shadowOf(view).getNextStartedActivity();
		assertEquals(com.mivivia.mytunes.BrowserView.class.getName(), browser.getComponent().getClassName());
		// Item 2 opens the browser with clear_history set.
		assertTrue(browser.getBooleanExtra("clear_history", false));
		shadowOf(view).clickMenuItem(15);
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
		shadowOf(view).clickMenuItem(7);
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
		shadowOf(view).clickMenuItem(6);
		assertEquals(com.mivivia.view.preferences.PlayerPreferenceView.class.getName(),
				shadowOf(view).getNextStartedActivity().getComponent().getClassName());
		// the song info area opens the tag editor; its "changed" result refreshes the song
		click(R.id.SongInfoArea);
		org.robolectric.shadows.ShadowActivity.IntentForResult editor = shadowOf(view).getNextStartedActivityForResult();
		// Request code 4; after result 101 the shown title is still V1.
		assertEquals(4, editor.requestCode);
		assertEquals(com.mivivia.view.songinfo.TagEditorView.class.getName(), editor.intent.getComponent().getClassName());
		shadowOf(view).receiveResult(editor.intent, 101, null);
		assertEquals("V1", text(R.id.TextTitle));
		assertTrue(view.findViewById(R.id.SongInfoArea).performLongClick());
		// Context item 11 opens the browser on songs_by_artist.
		view.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(11));
		Intent artist = shadowOf(view).getNextStartedActivity();
		assertEquals("songs_by_artist", artist.getStringExtra("initial_display"));
		// shuffle keeps the playing song first
		click(R.id.ButtonNext);
		MainWindow.waitFor(() -> c.playlist.position == 1 && c.getPlayState() == 2);
		shadowOf(view).clickMenuItem(14);
		// After moving to V2, item 14 puts V2 first at position 0.
		assertSame(songs.get(1), c.playlist.items.get(0));
		assertEquals(0, c.playlist.position);
		shadowOf(view).clickMenuItem(8);
		// Item 8 leaves play state 4 and finishes the screen.
		assertEquals(4, c.getPlayState());
		assertTrue(view.isFinishing());
	}

	@Test
	public void opensAPlaylistAtItsStartSong() throws Exception {
		ArrayList<com.mivivia.music.library.MediaItem> items = new ArrayList<>(songs);
		// createPlaylist saves the three songs as a playlist. Its id is passed as a string, and
		// start_song 1 starts on the second song, V2.
		int id = com.mivivia.music.library.PlaylistLoader.createPlaylist("Mix", items, MyTunesApp.getLibraryQuery()).getId();
		open(player().putExtra("playlist", Integer.toString(id)).putExtra("start_song", 1));
		MainWindow.waitFor(() -> c.getPlayState() == 2);
		assertEquals(3, c.playlist.items.size());
		assertEquals("V2", c.playlist.currentSong.getTitle());
	}
}

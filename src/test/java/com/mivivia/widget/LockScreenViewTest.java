/*
 * Robolectric test of when the player service starts the lock screen. It starts the service on one
 * song that the shadow media player treats as ten minutes long, waits until it plays and advances
 * the main looper so the service's timed work runs. While the player view is in front and the
 * keyguard is not in restricted input mode, no lock screen starts. Once the keyguard reports
 * restricted input mode and the player resumes, LockScreenView starts. The test builds it from
 * that intent, checks that it asks to show when locked, and checks that ACTION_USER_PRESENT
 * finishes it.
 */
package com.mivivia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.host.MainWindow;
import com.mivivia.view.player.MyTunesPlayerService;
import com.mivivia.view.player.MyTunesPlayerView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LockScreenViewTest {
	@Test
	public void playerServiceShowsItAboveTheKeyguardAndUnlockClosesIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File song = MainWindow.song("A", "one.mp3", "Art", "Alb", "Song One", 2001, 1);
		// MediaInfo takes a duration of 600000 ms, which is ten minutes, and a preparation delay
		// of 0, so the song neither ends nor waits to prepare during the test.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(600000, 0));
		Robolectric.buildService(MyTunesPlayerService.class,
				new Intent(app, MyTunesPlayerService.class).setData(Uri.fromFile(song))).create().startCommand(0, 1);
		MainWindow.waitFor(() -> MyTunesApp.isPlaying());
		// idleFor advances the main looper's clock by a second and runs the delayed tasks that
		// fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// started consumes the started activities, so each later check sees only those started
		// since.
		assertEquals(null, started(app, LockScreenView.class));

		// the player screen in front while a song plays, with the screen unlocked: no lock screen
		ActivityController<MyTunesPlayerView> player =
				Robolectric.buildActivity(MyTunesPlayerView.class, new Intent(app, MyTunesPlayerView.class)).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(null, started(app, LockScreenView.class));
		player.pause();
		// The player view is paused and three seconds pass before the keyguard state changes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		// with the keyguard showing, the service lets the lock screen stand above it
		shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
		player.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent lock = started(app, LockScreenView.class);
		assertNotEquals(null, lock);

		ActivityController<LockScreenView> screen = Robolectric.buildActivity(LockScreenView.class, lock).setup();
		// Tests the bit, since the window's flags hold other bits as well.
		assertTrue((screen.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
		assertFalse(screen.get().isFinishing());
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		MainWindow.idle();
		assertTrue(screen.get().isFinishing());
	}

	/**
	 * Takes started-activity intents in order, discarding those for other classes, until one names
	 * the given class; returns null once none are left.
	 */
	private static Intent started(Application app, Class<?> screen) {
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null)
			if (i.getComponent().getClassName().equals(screen.getName()))
				return i;
		return null;
	}
}

/*
 * Drives the main window, BrowserView started through the MainWindow helpers, under Robolectric:
 * its four tabs and their activities, the tab history walked by goBack, intents that open a file,
 * reach the player, switch to the library or rerun the licence check, the options menu, and the
 * library tab's long-click list. MainWindow.start builds the window; other helpers idle the main
 * looper, return started activities and dialogs, pick list items and wait for conditions. texts
 * flattens the visible text of a view tree, so a screen can be checked with contains or
 * startsWith.
 */
package com.mivivia.mytunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TabWidget;
import android.widget.TextView;

import com.mivivia.mytunes.host.HostApp;
import com.mivivia.mytunes.host.MainWindow;
import com.mivivia.view.launcher.LauncherView;
import com.mivivia.view.library.BrowseLibraryView;
import com.mivivia.view.player.MyTunesPlayerService;
import com.mivivia.view.player.MyTunesPlayerView;
import com.mivivia.view.preferences.AppPreferenceView;
import com.mivivia.view.storage.BrowseStorageView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserViewTest {
	/**
	 * Depth first, in child order: each visible TextView (which includes buttons) adds its text
	 * and a '|'. Only the TextView itself is checked for visibility, so views inside a hidden
	 * group are still read. A layout with the texts "A" and "B" gives "A|B|".
	 */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			sb.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	private static void clickTab(MainWindow w, int index) {
		// Idling after the click lets the tab change, and any activity it starts, finish before
		// the caller asserts.
		w.browser.getTabHost().getTabWidget().getChildTabViewAt(index).performClick();
		MainWindow.idle();
	}

	private static String tab(MainWindow w) {
		return w.browser.getTabHost().getCurrentTabTag();
	}

	@Test
	public void startShowsTheFourTabsWithTheirActivities() {
		MainWindow w = MainWindow.start();
		TabWidget tabs = w.browser.getTabHost().getTabWidget();
		assertEquals(4, tabs.getTabCount());
		assertEquals("library", tab(w));
		assertTrue(w.browser.getLocalActivityManager().getActivity("library") instanceof BrowseLibraryView);
		clickTab(w, 1);
		assertTrue(w.browser.getLocalActivityManager().getActivity("explorer") instanceof BrowseStorageView);
		clickTab(w, 2);
		assertTrue(w.browser.getLocalActivityManager().getActivity("launcher") instanceof LauncherView);
		assertEquals("All", MyTunesApp.allLabel);
	}

	@Test
	public void playerTabStartsThePlayerAndBackWalksTheTabHistory() {
		MainWindow w = MainWindow.start();
		clickTab(w, 1);
		clickTab(w, 2);
		MainWindow.startedActivity(MyTunesPlayerView.class);
		clickTab(w, 3);
		// Clicking the fourth tab starts the player activity while the current tab stays on
		// launcher.
		assertNotNull(MainWindow.startedActivity(MyTunesPlayerView.class));
		assertEquals("launcher", tab(w));
		clickTab(w, 0);
		clickTab(w, 1);
		// library, explorer, launcher, library: the history keeps the three latest
		assertTrue(w.browser.goBack());
		assertEquals("library", tab(w));
		assertTrue(w.browser.goBack());
		assertEquals("launcher", tab(w));
		assertTrue(w.browser.goBack());
		assertEquals("explorer", tab(w));
		assertFalse(w.browser.goBack());
		assertEquals("explorer", tab(w));
	}

	@Test
	public void fileUriIsQueuedOnTheLauncherTab() throws Exception {
		File song = MainWindow.song("A", "one.mp3", "Art", "Alb", "Song One", 2001, 1);
		// another app opens the file: the main window is the one that takes it
		Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(song), "audio/mpeg");
		// The manifest must route ACTION_VIEW for audio/mpeg to BrowserView for the intent below
		// to reach the main window.
		assertEquals(BrowserView.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(open, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
		MainWindow w = MainWindow.start(open);
		assertEquals("launcher", tab(w));
		LauncherView launcher = (LauncherView) w.browser.getLocalActivityManager().getActivity("launcher");
		// The song is added to the launcher list asynchronously, hence waitFor rather than an
		// immediate check.
		MainWindow.waitFor(() -> texts(launcher.getWindow().getDecorView()).contains("Song One"));
	}

	@Test
	public void mainIntentOpensThePlayerOnlyWhilePlaying() throws Exception {
		MainWindow.start();
		// Before playback starts, a plain start opens no player.
		assertNull(MainWindow.startedActivity(MyTunesPlayerView.class));
		File song = MainWindow.song("A", "one.mp3", "Art", "Alb", "Song One", 2001, 1);
		Robolectric.buildService(MyTunesPlayerService.class,
				new Intent(RuntimeEnvironment.getApplication(), MyTunesPlayerService.class).setData(Uri.fromFile(song)))
				.create().startCommand(0, 1);
		MainWindow.waitFor(() -> MyTunesApp.isPlaying());
		MainWindow.start(new Intent(Intent.ACTION_MAIN));
		// With playback on, an ACTION_MAIN intent also starts the player activity.
		assertNotNull(MainWindow.startedActivity(MyTunesPlayerView.class));
	}

	@Test
	public void songsByArtistFromThePlayerOpensTheLibraryTab() throws Exception {
		File song = MainWindow.song("A", "one.mp3", "Art", "Alb", "Song One", 2001, 1);
		MainWindow.song("B", "two.mp3", "Other", "Alb2", "Song Two", 2002, 1);
		MainWindow w = MainWindow.start();
		clickTab(w, 1);
		Robolectric.buildService(MyTunesPlayerService.class,
				new Intent(RuntimeEnvironment.getApplication(), MyTunesPlayerService.class).setData(Uri.fromFile(song)))
				.create().startCommand(0, 1);
		MainWindow.waitFor(() -> MyTunesApp.isPlaying());
		MyTunesPlayerView player = Robolectric.buildActivity(MyTunesPlayerView.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		player.findViewById(R.id.SongInfoArea).showContextMenu();
		MainWindow.idle();
		// The context menu appears as a dialog list whose items are MenuItems; the one with id 11
		// is picked.
		ListAdapter items = MainWindow.dialog().getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItem(i)).getItemId() == 11)
				MainWindow.pick(i);

		// The BrowserView intent started from the player is handed to the existing window as a new
		// intent.
		w.controller.newIntent(MainWindow.startedActivity(BrowserView.class));
		MainWindow.idle();
		assertEquals("library", tab(w));
		BrowseLibraryView library = (BrowseLibraryView) w.browser.getLocalActivityManager().getActivity("library");
		MainWindow.waitFor(() -> texts(library.getWindow().getDecorView()).contains("Song One"));
		// The library opens filtered to the artist "Art", so the other artist's song is absent.
		assertTrue(texts(library.getWindow().getDecorView()).startsWith("Songs > Art"));
		assertFalse(texts(library.getWindow().getDecorView()).contains("Song Two"));
		// the history was cleared before the switch, which it then records
		assertTrue(w.browser.goBack());
		assertEquals("explorer", tab(w));
		assertFalse(w.browser.goBack());
	}

	@Test
	public void checkAccessRerunsTheLicenceCheck() {
		MainWindow w = MainWindow.start();
		// Earlier service starts are cleared so that the next started service is the one caused by
		// the intent below.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		w.controller.newIntent(new Intent().putExtra("check_access", true));
		Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(HostApp.LICENCE_SERVICE, asked.getComponent());
		// the key app is absent: the licence stays off
		assertFalse(MyTunesApp.fullVersion);
	}

	@Test
	public void optionsMenuOpensSettingsHelpAboutAndExits() {
		MainWindow w = MainWindow.start();
		MainWindow.menuItem(w.browser, 54);
		assertNotNull(MainWindow.startedActivity(AppPreferenceView.class));

		MainWindow.menuItem(w.browser, 56);
		// The help text depends on the current tab; here the library tab is current.
		assertTrue(texts(MainWindow.dialog().getWindow().getDecorView()).contains("Tap an artist, album"));
		MainWindow.press(DialogInterface.BUTTON_POSITIVE);
		Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertTrue(help.getDataString().startsWith("http://www.mytunes-help.example/online/mytunes/topics/"));
		// the next help is built afresh for the tab then shown
		clickTab(w, 1);
		MainWindow.menuItem(w.browser, 56);
		assertTrue(texts(MainWindow.dialog().getWindow().getDecorView()).contains("Browse the folders"));
		MainWindow.press(DialogInterface.BUTTON_NEGATIVE);

		MainWindow.menuItem(w.browser, 53);
		String about = texts(MainWindow.dialog().getWindow().getDecorView());
		// The text is passed as the message so a failure shows what the dialog actually said.
		assertTrue(about, about.contains("Music index built: never|Lite version|Buy the full version"));

		MainWindow.menuItem(w.browser, 52);
		// This item finishes the main window.
		assertTrue(w.browser.isFinishing());
	}

	@Test
	public void libraryTabLongClickOffersTheLiteListWithoutALicence() {
		MainWindow w = MainWindow.start();
		assertTrue(w.browser.getTabHost().getTabWidget().getChildTabViewAt(0).performLongClick());
		MainWindow.idle();
		AlertDialog options = MainWindow.dialog();
		// Without a licence the list has five entries, the last being "Genres"; picking index 2
		// shows all songs.
		assertEquals(5, options.getListView().getAdapter().getCount());
		assertEquals("Genres", options.getListView().getAdapter().getItem(4));
		MainWindow.pick(2);
		BrowseLibraryView library = (BrowseLibraryView) w.browser.getLocalActivityManager().getActivity("library");
		assertTrue(texts(library.getWindow().getDecorView()).startsWith("Songs > All"));
	}
}

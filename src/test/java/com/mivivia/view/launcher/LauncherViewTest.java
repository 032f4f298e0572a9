/*
 * Tests the launcher tab's queue. open() writes three tagged MP3s in two subfolders of the music
 * folder, starts the main window, hands the folder to the launcher and waits for three rows.
 * list(), songs() and heading() read the launcher's views. played() reads the latest player start
 * and the app's song list. The tests cover playing from the queue and restoring it after a
 * restart, sort, shuffle, save as playlist and clear, drag reordering, fling and context-menu
 * actions, and handing the queue to an external player as a saved playlist.
 */
package com.mivivia.view.launcher;

import static com.mivivia.mytunes.host.MainWindow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivia.music.library.Playlist;
import com.mivivia.music.library.Song;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
import com.mivivia.mytunes.host.HostApp;
import com.mivivia.mytunes.host.MainWindow;
import com.mivivia.view.library.BrowseLibraryView;
import com.mivivia.view.player.MyTunesPlayerView;
import com.mivivia.view.songinfo.SongInfoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher tab: the queue handed to a player. */
@RunWith(RobolectricTestRunner.class)
public class LauncherViewTest {
	/**
	 * Both are set by open(), and reassigned when a test builds a new main window.
	 */
	MainWindow w;
	LauncherView launcher;

	/** Three songs, handed to the launcher from the explorer tab (the Music folder with its subfolders). */
	void open() throws Exception {
		song("a", "1.mp3", "Abba", "Gold", "Waterloo", 1974, 2);
		song("a", "2.mp3", "Abba", "Gold", "Fernando", 1976, 1);
		song("b", "3.mp3", "Beatles", "Help", "Yesterday", 1965, 1);
		w = MainWindow.start();
		w.browser.launchPlayerWithFile(HostApp.musicFolder(), true, true);
		idle();
		launcher = (LauncherView) w.browser.getLocalActivityManager().getActivity("launcher");
		// The queue loads in the background, so the rows are polled rather than read at once.
		waitFor(() -> songs().size() == 3);
	}

	ListView list() {
		return (ListView) launcher.findViewById(R.id.SongList);
	}

	/**
	 * An empty list stands for no adapter yet, so this is safe to poll before the load finishes.
	 */
	List<String> songs() {
		ArrayList<String> out = new ArrayList<>();
		if (list().getAdapter() != null)
			for (int i = 0; i < list().getAdapter().getCount(); i++)
				out.add(((Song) list().getAdapter().getItem(i)).getTitle());
		return out;
	}

	String heading() {
		return ((TextView) launcher.findViewById(R.id.TextViewTitle)).getText().toString();
	}

	/**
	 * startedActivity drains every queued activity start, so each call sees only the starts made
	 * since the previous one.
	 */
	static List<String> played(int start) {
		Intent player = startedActivity(MyTunesPlayerView.class);
		assertNotNull(player);
		assertEquals("-99", player.getStringExtra("playlist"));
		assertEquals(start, player.getIntExtra("start_song", 0));
		ArrayList<String> out = new ArrayList<>();
		for (Object o : MyTunesApp.getSongList())
			out.add(((Song) o).getTitle());
		return out;
	}

	@Test
	public void theQueuePlaysAndSurvivesARestart() throws Exception {
		open();
		w.buildIndex(); // the saved queue names the songs of the index
		List<String> queue = songs();
		launcher.findViewById(R.id.ButtonPlay).performClick();
		// The Play button starts at row 0, a click on row 2 starts there, and menu item 6 starts
		// at row 0 again, all with the same queue.
		assertEquals(queue, played(0));
		shadowOf(list()).performItemClick(2);
		assertEquals(queue, played(2));
		menuItem(launcher, 6);
		assertEquals(queue, played(0));
		launcher.findViewById(R.id.ButtonPlayer).performClick();
		assertNotNull(startedActivity(MyTunesPlayerView.class));
		// leaving the tab saves the queue; a new main window shows it again
		w.tab("explorer");
		// The queue is saved when the tab is left. The test waits until the index store holds all
		// 3 songs before it destroys the window.
		waitFor(() -> MyTunesApp.getIndexStore().loadSongList(1, null) != null
				&& MyTunesApp.getIndexStore().loadSongList(1, null).items.size() == 3);
		w.controller.pause().stop().destroy();
		w = MainWindow.start();
		launcher = w.tab("launcher");
		assertEquals(queue, songs());
		// Back from the launcher switches to the library tab rather than leaving.
		launcher.onBackPressed();
		idle();
		assertEquals("library", w.browser.getTabHost().getCurrentTabTag());
	}

	@Test
	public void sortShuffleSaveAsPlaylistAndClear() throws Exception {
		open();
		launcher.findViewById(R.id.ButtonSort).performClick();
		pick(5); // by title
		assertEquals(Arrays.asList("Fernando", "Waterloo", "Yesterday"), songs());
		// After a change the heading ends with "*"; once the queue is saved under a name, the mark
		// is gone.
		assertTrue(heading().endsWith("*"));
		launcher.findViewById(R.id.ButtonShuffle).performClick();
		// Shuffle order is random, so only the set of titles is compared, by sorting.
		assertEquals(Arrays.asList("Fernando", "Waterloo", "Yesterday"), sorted(songs()));
		launcher.findViewById(R.id.ButtonSave).performClick();
		idle();
		AlertDialog save = dialog(launcher.getString(R.string.save_as_dialog));
		((EditText) save.findViewById(R.id.EditText)).setText("Road trip");
		press(DialogInterface.BUTTON_POSITIVE);
		// The save completes in the background, so the test waits both for the playlist and for
		// the heading to lose its mark.
		waitFor(() -> !MyTunesApp.getLibraryQuery().getPlaylists(null).isEmpty() && !heading().endsWith("*"));
		Playlist saved = (Playlist) MyTunesApp.getLibraryQuery().getPlaylists(null).get(0);
		assertEquals("Road trip", saved.getTitle());
		assertEquals("Road trip", heading());
		assertEquals(3, MyTunesApp.getLibraryQuery().getPlaylistSongs(saved.getId()).size());
		launcher.findViewById(R.id.ButtonClear).performClick();
		assertEquals(Arrays.asList(), songs());
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.TextEmptyMessage).getVisibility());
	}

	@Test
	public void reorderByDragRemoveByFlingAndContextMenu() throws Exception {
		open();
		List<String> before = songs();
		// Rows have positions only after a layout pass, and the drag target is computed from them.
		layout(list());
		// a row let go unmoved stays; a row dragged onto another lands where the finger is
		View second = list().getChildAt(1);
		int[] at = new int[2];
		list().getLocationInWindow(at);
		// Window y of the middle of row 1: the list's top in the window plus the row's top plus
		// half its height. For example, 100 + 60 + 30 = 190.
		int y = at[1] + second.getTop() + second.getHeight() / 2;
		// Row 1 dropped on its own middle stays put.
		drag(list(), 1, 10, at[0] + 10, y);
		assertEquals(before, songs());
		// Row 2 dropped on row 1's middle takes index 1: [0, 2, 1].
		drag(list(), 2, 10, at[0] + 10, y);
		assertEquals(Arrays.asList(before.get(0), before.get(2), before.get(1)), songs());
		// a quick fling to the right, let go in the right third, removes the row
		drag(list(), 0, 10, at[0] + list().getWidth() - 10, y - second.getHeight());
		assertEquals(Arrays.asList(before.get(2), before.get(1)), songs());
		contextItem(list(), 0, 5); // remove
		assertEquals(Arrays.asList(before.get(1)), songs());
		contextItem(list(), 0, 4); // details
		assertNotNull(startedActivity(SongInfoView.class));
		// The artist is read before the context action, because the library heading checked below
		// contains it.
		String artist = ((Song) list().getAdapter().getItem(0)).getArtist();
		contextItem(list(), 0, 11); // albums by artist, in the library tab
		assertEquals("library", w.browser.getTabHost().getCurrentTabTag());
		BrowseLibraryView lib = (BrowseLibraryView) w.browser.getLocalActivityManager().getActivity("library");
		TextView title = lib.findViewById(R.id.TextViewTitle);
		// The library tab fills its title in the background.
		waitFor(() -> title.getText().toString().equals("Albums > " + artist + " (1)"));
	}

	@Test
	public void anotherPlayerGetsTheQueueAsASavedPlaylist() throws Exception {
		open();
		List<String> queue = songs();
		choosePlayer("org.example.player/org.example.player.Playlists/org.example.player.Main");
		launcher.findViewById(R.id.ButtonPlay).performClick();
		// The start goes through the queue being saved first, so the test polls until some
		// activity has been started.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("vnd.android.cursor.dir/playlist", view.getType());
		// The component comes from the first two slash-separated parts of the player setting.
		assertEquals(new ComponentName("org.example.player", "org.example.player.Playlists"), view.getComponent());
		// The intent carries the id of a saved playlist whose songs are the queue, in the same
		// order.
		assertEquals(queue, playlist(Integer.parseInt(view.getStringExtra("playlist"))));
	}

	/** The player setting of the preference screen. */
	void choosePlayer(String player) {
		PreferenceManager.getDefaultSharedPreferences(launcher).edit().putString("gjyix5bnsy", player).commit();
		// Writing the preference alone is not enough: loadPreferences makes the app read the new
		// value.
		MyTunesApp.loadPreferences();
	}

	static List<String> playlist(int id) {
		ArrayList<String> out = new ArrayList<>();
		for (Object o : MyTunesApp.getLibraryQuery().getPlaylistSongs(id))
			out.add(((Song) o).getTitle());
		return out;
	}

	static List<String> sorted(List<String> l) {
		ArrayList<String> out = new ArrayList<>(l);
		java.util.Collections.sort(out);
		return out;
	}
}

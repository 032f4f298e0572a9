/*
 * Robolectric tests of the explorer tab in the main window, over a small music folder: two songs
 * in a, one in b, an m3u playlist and a text file. open builds that folder, starts the window,
 * switches to the explorer tab and waits until the listing exists; every test calls it first. Rows
 * are read from the explorer's entries, and taps go through the list's shadow followed by idle.
 * Results are checked through started intents, with the player's playlist extra resolved back to
 * song titles, and through the launcher songs read from the window. The tests cover browsing,
 * remembered positions, playing, adding to the launcher, menus, scanning and dragging rows onto
 * tabs.
 */
package com.mivivia.view.storage;

import static com.mivivia.mytunes.host.MainWindow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivia.filebrowser.FileItem;
import com.mivivia.music.index.MusicIndexService;
import com.mivivia.music.library.Song;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
import com.mivivia.mytunes.host.HostApp;
import com.mivivia.mytunes.host.MainWindow;
import com.mivivia.view.player.MyTunesPlayerView;
import com.mivivia.view.songinfo.SongInfoView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The explorer tab inside the main window, on a music folder of small files. */
@RunWith(RobolectricTestRunner.class)
public class BrowseStorageViewTest {
	/**
	 * w and explorer are set by open; music is the host's music folder, the explorer's starting
	 * heading.
	 */
	MainWindow w;
	BrowseStorageView explorer;
	File music = HostApp.musicFolder();

	/** Music/a with two songs, Music/b with one, a playlist of both folders' songs and a text file. */
	void open() throws Exception {
		// 1.mp3 has track 2 and 2.mp3 has track 1, yet folder a plays 1.mp3 first, so playing a
		// folder follows file order rather than track numbers.
		song("a", "1.mp3", "Abba", "Gold", "Waterloo", 1974, 2);
		song("a", "2.mp3", "Abba", "Gold", "Fernando", 1976, 1);
		song("b", "3.mp3", "Beatles", "Help", "Yesterday", 1965, 1);
		try (FileWriter out = new FileWriter(new File(music, "mix.m3u"))) {
			// Entries are relative to the music folder and list b's song before a's, so the
			// playlist's rows come out as 3.mp3, then 1.mp3.
			out.write("b/3.mp3\na/1.mp3\n");
		}
		try (FileWriter out = new FileWriter(new File(music, "notes.txt"))) {
			out.write("notes\n");
		}
		w = MainWindow.start();
		explorer = w.tab("explorer");
		// The listing is built in the background, and entries stays null until it is done.
		waitFor(() -> explorer.entries != null);
	}

	ListView list() {
		return (ListView) explorer.findViewById(R.id.FileList);
	}

	List<String> rows() {
		ArrayList<String> out = new ArrayList<>();
		for (Object o : explorer.entries)
			out.add(((FileItem) o).getTitle());
		return out;
	}

	String heading() {
		return ((TextView) explorer.findViewById(R.id.TextViewTitle)).getText().toString();
	}

	void tap(int row) {
		// Clicks by list position; idle then lets the work posted by the click run.
		shadowOf(list()).performItemClick(row);
		idle();
	}

	/** The songs the player was started on, from the given song on. */
	static List<String> played(int start) {
		// start_song is the position to start from; playlist is a numeric string, where -99
		// selects the app's current song list and any other id is looked up as a playlist.
		Intent player = startedActivity(MyTunesPlayerView.class);
		assertNotNull(player);
		assertEquals(start, player.getIntExtra("start_song", 0));
		int id = Integer.parseInt(player.getStringExtra("playlist"));
		ArrayList<String> out = new ArrayList<>();
		for (Object o : id == -99 ? MyTunesApp.getSongList() : MyTunesApp.getLibraryQuery().getPlaylistSongs(id))
			out.add(((Song) o).getTitle());
		return out;
	}

	void playerStarted() {
		// Peeking leaves the intent in place for played to read.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
	}

	/** The songs the launcher tab shows. */
	List<String> launcher() {
		// Fails unless the launcher is the current tab, which the add actions switch to.
		assertEquals("launcher", w.browser.getTabHost().getCurrentTabTag());
		return w.launcherSongs();
	}

	@Test
	public void browseIntoFoldersAndPlaylistsAndBackUp() throws Exception {
		open();
		assertEquals(music.getPath(), heading());
		// Row 0 is "[..]", so tap(1) opens a, tap(3) the playlist and tap(4) the text file.
		assertEquals(Arrays.asList("[..]", "a", "b", "mix.m3u", "notes.txt"), rows());
		tap(1);
		waitFor(() -> heading().equals(new File(music, "a").getPath()) && rows().size() == 3);
		assertEquals(Arrays.asList("[..]", "1.mp3", "2.mp3"), rows());
		explorer.onBackPressed();
		waitFor(() -> heading().equals(music.getPath()));
		explorer.onBackPressed(); // at the top folder, back goes to the tab shown before
		// The library tab was the one shown before the explorer.
		assertEquals("library", w.browser.getTabHost().getCurrentTabTag());
		w.tab("explorer");
		tap(3); // the playlist opens like a folder
		waitFor(() -> rows().size() == 3);
		// The playlist's own order is kept, not sorted.
		assertEquals(Arrays.asList("[..]", "3.mp3", "1.mp3"), rows());
		// "[..]" from inside the playlist goes back to the music folder that holds it.
		tap(0);
		waitFor(() -> heading().equals(music.getPath()));
		// a folder remembers the row last opened in it
		File many = new File(MyTunesApp.getExternalStorage(), "many");
		// Thirty folders f00 to f29 make the list longer than the screen; with "[..]" first, row
		// 25 is f24.
		for (int i = 0; i < 30; i++)
			new File(many, String.format("f%02d", i)).mkdirs();
		explorer.findViewById(R.id.ButtonSdcard).performClick();
		waitFor(() -> heading().equals(MyTunesApp.getExternalStorage().getPath()) && rows().contains("many"));
		tap(rows().indexOf("many"));
		waitFor(() -> heading().equals(many.getPath()) && rows().size() == 31);
		tap(25);
		waitFor(() -> heading().endsWith("f24"));
		explorer.onBackPressed();
		waitFor(() -> heading().equals(many.getPath()));
		// The list is laid out before reading its first visible position; a value above 10 shows
		// it scrolled back towards row 25.
		layout(list());
		assertTrue(list().getFirstVisiblePosition() > 10);
		// the root button goes to the top of the file system
		explorer.findViewById(R.id.ButtonRoot).performClick();
		waitFor(() -> heading().equals("/"));
		explorer.findViewById(R.id.ButtonMusic).performClick();
		waitFor(() -> heading().equals(music.getPath()));
		// another file goes to the app that views its type
		tap(4);
		// notes.txt is opened with ACTION_VIEW and type text/plain.
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		// the tab opens again in the folder it was left in
		tap(1);
		waitFor(() -> heading().equals(new File(music, "a").getPath()));
		// The window is destroyed and a new one started; the explorer reopens in folder a, so the
		// last folder outlives the activity.
		w.controller.pause().stop().destroy();
		w = MainWindow.start();
		explorer = w.tab("explorer");
		waitFor(() -> heading().equals(new File(music, "a").getPath()) && rows().size() == 3);
	}

	@Test
	public void playAFolderFileOrPlaylist() throws Exception {
		open();
		// contextItem takes the row and a menu item number; item 3 on folder a plays it.
		contextItem(list(), 1, 3); // play folder a
		playerStarted();
		assertEquals(Arrays.asList("Waterloo", "Fernando"), played(0));
		contextItem(list(), 3, 14); // play the playlist
		playerStarted();
		assertEquals(Arrays.asList("Yesterday", "Waterloo"), played(0));
		tap(1);
		waitFor(() -> rows().size() == 3);
		// Row 2 of folder a is 2.mp3, so the player starts at position 1 of the folder's list.
		tap(2); // a song plays its folder from that song on
		playerStarted();
		assertEquals(Arrays.asList("Waterloo", "Fernando"), played(1));
		// Item 13 opens SongInfoView with the song's file URI, as SongInfoViewTest.open does.
		contextItem(list(), 1, 13); // details
		assertEquals(Uri.fromFile(new File(music, "a/1.mp3")), startedActivity(SongInfoView.class).getData());
	}

	@Test
	public void insertFolderSongAndPlaylistIntoTheLauncher() throws Exception {
		open();
		// Item 5 on folder a adds its songs without a prompt and shows the launcher tab.
		contextItem(list(), 1, 5); // add folder a
		assertEquals(Arrays.asList("Waterloo", "Fernando"), launcher());
		w.tab("explorer");
		contextItem(list(), 3, 16); // add the playlist: the launcher asks where
		// Picking position 2 appends the playlist after the two songs already there, and a song
		// already present is added again.
		pick(2);
		waitFor(() -> launcher().size() == 4);
		assertEquals(Arrays.asList("Waterloo", "Fernando", "Yesterday", "Waterloo"), launcher());
		w.tab("explorer");
		// Row 2 is b, whose rows are "[..]" and 3.mp3.
		tap(2);
		waitFor(() -> rows().size() == 2);
		contextItem(list(), 1, 11); // add a song, replacing the list
		pick(0);
		waitFor(() -> launcher().size() == 1);
		assertEquals(Arrays.asList("Yesterday"), launcher());
	}

	@Test
	public void optionsMenuButtonsAndScanFolder() throws Exception {
		open();
		tap(1);
		waitFor(() -> rows().size() == 3);
		// The menu item, the play button and a long press on the add button all start the player
		// on the current folder a.
		menuItem(explorer, 8); // play this folder
		playerStarted();
		assertEquals(Arrays.asList("Waterloo", "Fernando"), played(0));
		explorer.findViewById(R.id.ButtonPlay).performClick();
		playerStarted();
		assertEquals(Arrays.asList("Waterloo", "Fernando"), played(0));
		explorer.findViewById(R.id.ButtonAddLauncher).performLongClick(); // a long press plays too
		playerStarted();
		assertEquals(Arrays.asList("Waterloo", "Fernando"), played(0));
		// The player button opens the player screen.
		explorer.findViewById(R.id.ButtonPlayer).performClick();
		assertNotNull(startedActivity(MyTunesPlayerView.class));
		menuItem(explorer, 12); // add this folder
		assertEquals(Arrays.asList("Waterloo", "Fernando"), launcher());
		w.tab("explorer");
		explorer.onBackPressed();
		waitFor(() -> heading().equals(music.getPath()));
		// Item 6 on b starts MusicIndexService with operation 9 and sets the selected paths to b
		// alone.
		contextItem(list(), 2, 6); // scan folder b into the index
		Intent scan = startedService(MusicIndexService.class);
		assertEquals(9, scan.getIntExtra("MusicIndexService_IndexingOperation", 0));
		assertEquals(Arrays.asList(new File(music, "b").getPath()), Arrays.asList(MyTunesApp.getSelectedPaths()));
	}

	@Test
	public void dragRowsToTheLauncherAndPlayerTabs() throws Exception {
		open();
		// Holds the window x and y of a tab; tab 2 is the launcher and tab 3 the player.
		int[] tab = new int[2];
		View launcherTab = w.browser.getTabHost().getTabWidget().getChildTabViewAt(2);
		layout(list());
		launcherTab.getLocationInWindow(tab);
		// Dropping folder b near the top of the launcher tab's middle adds its song; dropping
		// folder a on the player tab plays it.
		drag(list(), 2, 10, tab[0] + launcherTab.getWidth() / 2, tab[1] + 5);
		assertEquals(Arrays.asList("Yesterday"), launcher());
		w.tab("explorer");
		View playerTab = w.browser.getTabHost().getTabWidget().getChildTabViewAt(3);
		layout(list());
		playerTab.getLocationInWindow(tab);
		drag(list(), 1, 10, tab[0] + playerTab.getWidth() / 2, tab[1] + 5);
		playerStarted();
		assertEquals(Arrays.asList("Waterloo", "Fernando"), played(0));
	}
}

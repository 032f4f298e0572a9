/*
 * Drives the library tab of the main window under Robolectric against three small tagged song
 * files, two by one artist and one by another. Each test first calls open(), which writes the
 * files and shows the tab. The helpers tap, context, back and show each end by waiting until the
 * current list has its items, so assertions do not read a list that is still being filled. Checks
 * cover headings of the form "Display > Name (count)", the listed titles, and the activities,
 * services, dialogs and launcher contents each action produces; played() reads back the songs that
 * a started player intent refers to.
 */
package com.mivivia.view.library;

import static com.mivivia.mytunes.host.MainWindow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivivia.music.index.MusicIndexService;
import com.mivivia.music.library.MediaItem;
import com.mivivia.music.library.Song;
import com.mivivia.mytunes.BrowserView;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The library tab inside the main window, on a few small tagged files. */
@RunWith(RobolectricTestRunner.class)
public class BrowseLibraryViewTest {
	MainWindow w;
	/**
	 * The library tab as returned for the "library" tag; every helper reads its list, heading and
	 * content resolver.
	 */
	BrowseLibraryView lib;
	/**
	 * Kept so the delete test can check that this very file is gone from disk, and so the playlist
	 * test can find the folder that holds the song folders.
	 */
	File waterloo;

	/** Three songs by two artists, then the main window on the library tab. */
	void open() throws Exception {
		// The folders "a" and "b" share one parent, which the playlist test uses to resolve the
		// relative paths it writes into its m3u file.
		waterloo = song("a", "1.mp3", "Abba", "Gold", "Waterloo", 1974, 2);
		song("a", "2.mp3", "Abba", "Gold", "Fernando", 1976, 1);
		song("b", "3.mp3", "Beatles", "Help", "Yesterday", 1965, 1, "Rock");
		w = MainWindow.start();
		lib = w.tab("library");
		loaded();
	}

	/** The songs the MediaStore holds for a playlist. */
	int members(int playlist) {
		// Counts member rows through the external volume's members URI for that playlist id;
		// try-with-resources closes the cursor when the count has been read.
		try (android.database.Cursor c = lib.getContentResolver().query(
				MediaStore.Audio.Playlists.Members.getContentUri("external", playlist), null, null, null, null)) {
			return c.getCount();
		}
	}

	void loaded() {
		// Checking getItems as well covers a list object that exists while its items are not yet
		// set.
		waitFor(() -> lib.currentList != null && lib.currentList.getItems() != null);
	}

	void show(int display) {
		// This also brings the library tab to the front when another tab is showing, as the
		// options test checks.
		w.browser.selectLibraryDisplay(display);
		loaded();
	}

	static List<String> sorted(List<String> l) {
		// Sorts a copy, so the caller's list, such as the launcher's, keeps its own order.
		ArrayList<String> out = new ArrayList<>(l);
		java.util.Collections.sort(out);
		return out;
	}

	List<String> titles() {
		ArrayList<String> out = new ArrayList<>();
		// Every item is cast to MediaItem, so artist, album, genre and playlist rows all give
		// their shown title here.
		for (Object o : lib.currentList.getItems())
			out.add(((MediaItem) o).getTitle());
		return out;
	}

	String heading() {
		return ((TextView) lib.findViewById(R.id.TextViewTitle)).getText().toString();
	}

	ListView list() {
		return (ListView) lib.findViewById(R.id.SongList);
	}

	void tap(int row) {
		// Idling runs the work the click posted before the wait for the new list.
		shadowOf(list()).performItemClick(row);
		idle();
		loaded();
	}

	void context(int row, int id) {
		contextItem(list(), row, id);
		loaded();
	}

	void back() {
		// Goes back one level of the drill-down, for example from "Songs > Gold" to Abba's albums,
		// then waits for the restored list.
		lib.onBackPressed();
		idle();
		loaded();
	}

	/** The songs the launcher tab shows. */
	List<String> launcher() {
		return w.launcherSongs();
	}

	/** The songs the player was started on: the list handed over, or a saved playlist. */
	List<String> played() {
		return played(startedActivity(MyTunesPlayerView.class));
	}

	static List<String> played(Intent player) {
		assertNotNull(player);
		// The extra is a string: -99 marks the list handed over through MyTunesApp.setSongList,
		// and any other value is a playlist id looked up in the library.
		int id = Integer.parseInt(player.getStringExtra("playlist"));
		ArrayList<String> out = new ArrayList<>();
		for (Object o : id == -99 ? MyTunesApp.getSongList() : MyTunesApp.getLibraryQuery().getPlaylistSongs(id))
			out.add(((Song) o).getTitle());
		return out;
	}

	@Test
	public void artistsDrillDownToSongsAndBack() throws Exception {
		open();
		// Two artists give the count of 2; drilling into Abba shows its one album, then that
		// album's two songs with Fernando before Waterloo.
		assertEquals("Artists > All (2)", heading());
		assertEquals(Arrays.asList("Abba", "Beatles"), titles());
		tap(0);
		assertEquals("Albums > Abba (1)", heading());
		assertEquals(Arrays.asList("Gold"), titles());
		tap(0);
		assertEquals("Songs > Gold (2)", heading());
		assertEquals(Arrays.asList("Fernando", "Waterloo"), titles());
		back();
		assertEquals(Arrays.asList("Gold"), titles());
		back();
		assertEquals(Arrays.asList("Abba", "Beatles"), titles());
	}

	@Test
	public void libraryOptionsOpenEachDisplay() throws Exception {
		open();
		String[] expected = { "Artists > All", "Albums > All", "Songs > All", "Playlists > All", "Genres > All",
				"Playlists > Audio streams", "Artists > All" };
		// Rows are chosen out of order, and each waits on expected[row], the heading for that row;
		// ending on row 0 leaves the tab on artists. startsWith is used because the heading ends
		// with a count, as in "Artists > All (2)".
		for (int row : new int[] { 1, 2, 4, 5, 6, 3, 0 }) {
			// A long click on the first tab opens the list of displays, and pick(row) chooses from
			// it.
			w.browser.getTabHost().getTabWidget().getChildTabViewAt(0).performLongClick();
			idle();
			pick(row);
			waitFor(() -> heading().startsWith(expected[row]) && lib.currentList.getItems() != null);
			// Row 6 also heads "Artists > All", but it lists "A" and "B" instead of the artist
			// names.
			if (row == 6)
				assertEquals(Arrays.asList("A", "B"), titles());
		}
		// from another tab, the library tab opens on the chosen display
		w.tab("explorer");
		w.browser.selectLibraryDisplay(BrowseLibraryView.DISP_ALBUMS);
		idle();
		assertEquals("library", w.browser.getTabHost().getCurrentTabTag());
		loaded();
		// Gold (Abba) and Help (Beatles) are the two albums the files carry.
		assertEquals(Arrays.asList("Gold", "Help"), titles());
	}

	@Test
	public void deepLinksOpenAlbumsAndSongs() throws Exception {
		open();
		// Queries take a "field|value" string; Yesterday is the only match.
		Song yesterday = (Song) MyTunesApp.getLibraryQuery().getSongs("title|Yesterday").get(0);
		String[][] links = { { "albums_by_artist", "Albums > Beatles (1)" }, { "songs_by_album", "Songs > Help (1)" },
				{ "songs_by_artist", "Songs > Beatles (1)" } };
		for (String[] link : links) {
			// The expected headings, Beatles and Help, come from this song, so it is set again
			// before each link.
			MyTunesApp.setContextItem(yesterday);
			// the player, in front, sends the main window its intent
			w.controller.pause().stop();
			w.controller.newIntent(new Intent().putExtra("initial_display", link[0]).putExtra("clear_history", true));
			w.controller.restart().resume();
			idle();
			waitFor(() -> heading().equals(link[1]));
		}
	}

	@Test
	public void songTapPlaysTheListFromThatSong() throws Exception {
		open();
		show(BrowseLibraryView.DISP_TRACKS);
		tap(1);
		Intent player = startedActivity(MyTunesPlayerView.class);
		// The tapped row's index goes to the player as start_song, and the player gets the whole
		// shown list, not just that song.
		assertEquals(1, player.getIntExtra("start_song", 0));
		assertEquals(titles(), played(player));
	}

	@Test
	public void contextMenusPlayAddAndOpenLists() throws Exception {
		open();
		context(0, 6); // artist: play
		// Waits for any started activity before played() reads the player intent.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(Arrays.asList("Fernando", "Waterloo"), played());
		// the shown list keeps its heading and its artists after a reload
		Object shown = lib.currentList.getItems();
		lib.refreshList(true);
		waitFor(() -> lib.currentList.getItems() != shown);
		assertEquals("Artists > All (2)", heading());
		assertEquals(Arrays.asList("Abba", "Beatles"), titles());
		context(1, 2); // artist: list songs
		assertEquals("Songs > Beatles (1)", heading());
		back();
		context(1, 9); // artist: list albums
		assertEquals(Arrays.asList("Help"), titles());
		context(0, 10); // album: play
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(Arrays.asList("Yesterday"), played());
		// the album list keeps its heading after a reload
		Object albums = lib.currentList.getItems();
		lib.refreshList(true);
		waitFor(() -> lib.currentList.getItems() != albums);
		assertEquals("Albums > Beatles (1)", heading());
		context(0, 3); // album: list songs
		assertEquals(Arrays.asList("Yesterday"), titles());
		context(0, 34); // song: albums by artist
		assertEquals("Albums > Beatles (1)", heading());
		context(0, 12); // album: add to the launcher
		// Adding to the launcher also brings the launcher tab to the front.
		assertEquals("launcher", w.browser.getTabHost().getCurrentTabTag());
		assertEquals(Arrays.asList("Yesterday"), launcher());
	}

	@Test
	public void songContextMenu() throws Exception {
		open();
		show(BrowseLibraryView.DISP_TRACKS);
		context(2, 36); // show album
		assertEquals("Songs > Help (1)", heading());
		back();
		context(1, 35); // songs by artist
		assertEquals("Songs > Abba (2)", heading());
		context(1, 5); // details
		Intent info = startedActivity(SongInfoView.class);
		assertEquals("Waterloo", ((Song) MyTunesApp.getExtra(info.getStringExtra("context_item"))).getTitle());
		context(1, 13); // play the selected song
		assertEquals(((Song) lib.currentList.getItems().get(1)).getUri(), startedActivity(MyTunesPlayerView.class).getData());
		context(0, 17); // add the selected song
		assertEquals(Arrays.asList("Fernando"), launcher());
	}

	@Test
	public void optionsMenuPlaysAddsAndSorts() throws Exception {
		open();
		// Items 14 and 33 are absent on the artist display and are added once the song display is
		// shown.
		assertFalse(hasMenuItem(lib, 14));
		assertFalse(hasMenuItem(lib, 33));
		show(BrowseLibraryView.DISP_TRACKS);
		menuItem(lib, 33);
		// By year the order is Yesterday 1965, Waterloo 1974, Fernando 1976; item 14 then plays
		// that same sorted order.
		pick(6); // by year
		assertEquals(Arrays.asList("Yesterday", "Waterloo", "Fernando"), titles());
		menuItem(lib, 14);
		assertEquals(Arrays.asList("Yesterday", "Waterloo", "Fernando"), played());
		menuItem(lib, 18); // all songs, as the library holds them
		// Sorting takes the launcher's order out of the check, leaving only which songs were
		// added.
		assertEquals(Arrays.asList("Fernando", "Waterloo", "Yesterday"), sorted(launcher()));
		// albums by artist, though their years run the other way
		show(BrowseLibraryView.DISP_ALBUMS);
		menuItem(lib, 33);
		pick(2);
		assertEquals(Arrays.asList("Gold", "Help"), titles());
	}

	@Test
	public void searchFindsByTitleArtistAndAlbum() throws Exception {
		open();
		// Each row holds the search text, the search-type and condition spinner positions, and the
		// one title expected, or null for none. "Gol" uses the same positions as "Help" yet finds
		// nothing, so that condition does not accept a partial album name.
		Object[][] searches = { { "ester", 2, 0, "Yesterday" }, { "Ab", 0, 1, "Abba" }, { "Help", 1, 2, "Help" },
				{ "Gol", 1, 2, null } };
		for (Object[] s : searches) {
			// Item 46 opens a list whose row 2 is the search dialog, which is then found by its
			// title.
			menuItem(lib, 46);
			pick(2);
			AlertDialog search = dialog(lib.getString(R.string.search));
			((EditText) search.findViewById(R.id.EditText)).setText((String) s[0]);
			((Spinner) search.findViewById(R.id.SpinnerSearchType)).setSelection((Integer) s[1]);
			((Spinner) search.findViewById(R.id.SpinnerSearchCondition)).setSelection((Integer) s[2]);
			press(DialogInterface.BUTTON_POSITIVE);
			loaded();
			assertEquals(s[3] == null ? Arrays.asList() : Arrays.asList(s[3]), titles());
		}
	}

	@Test
	public void ratingSuggestionsAndDeleteSong() throws Exception {
		open();
		// Ratings and the suggestion lists below are read from the music index, so the index is
		// built first.
		w.buildIndex();
		show(BrowseLibraryView.DISP_TRACKS);
		context(1, 45);
		// Row 4 of the rating picker gives a rating of 4. It is checked once on the item in memory
		// and once after the list has been read anew.
		pick(4);
		assertEquals(4, ((Song) lib.currentList.getItems().get(1)).getRating());
		show(BrowseLibraryView.DISP_TRACKS); // read again from the index
		assertEquals(4, ((Song) lib.currentList.getItems().get(1)).getRating());
		// suggestions come from the index: recently added songs are the well rated ones
		menuItem(lib, 47);
		pick(0);
		loaded();
		// One song: Waterloo, the only song rated above.
		assertEquals("Songs > Recently added (1)", heading());
		menuItem(lib, 48);
		pick(2);
		loaded();
		assertEquals("Albums > Random", heading());
		show(BrowseLibraryView.DISP_TRACKS);
		context(1, 40);
		AlertDialog confirm = dialog(lib.getString(R.string.delete_song));
		// The confirmation's message is the title of the song on row 1, Waterloo.
		assertEquals("Waterloo", shadowOf(confirm).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		// The list reloads without the deleted song, and both the file and its library entry are
		// gone.
		waitFor(() -> titles().equals(Arrays.asList("Fernando", "Yesterday")));
		assertFalse(waterloo.exists());
		assertEquals(0, MyTunesApp.getLibraryQuery().getSongs("title|Waterloo", true).size());
	}

	@Test
	public void quickSmartlistGenresAndArtistIndexFromTheIndex() throws Exception {
		open();
		w.buildIndex();
		menuItem(lib, 49);
		AlertDialog quick = dialog(lib.getString(R.string.smartlist));
		((Spinner) quick.findViewById(R.id.SpinnerYear)).setSelection(5); // the 1970s
		press(DialogInterface.BUTTON_POSITIVE);
		loaded();
		// Waterloo (1974) and Fernando (1976) fall in that decade and Yesterday (1965) does not;
		// the result is sorted because its order is not checked.
		assertEquals(Arrays.asList("Fernando", "Waterloo"), sorted(titles()));
		show(BrowseLibraryView.DISP_ARTIST_INDEX);
		// Row 1 of the index leads to Beatles alone.
		tap(1);
		assertEquals(Arrays.asList("Beatles"), titles());
		show(BrowseLibraryView.DISP_GENRES);
		// Only Yesterday was written with a genre, Rock; the Pop row on row 0 holds the Abba
		// songs, as context item 28 shows below.
		assertEquals(Arrays.asList("Pop", "Rock"), titles());
		tap(1);
		assertEquals(Arrays.asList("Beatles"), titles());
		back();
		context(0, 28);
		assertEquals(Arrays.asList("Fernando", "Waterloo"), sorted(titles()));
	}

	@Test
	public void playlistsRenameRebuildPlayAndDelete() throws Exception {
		open();
		// Saves a playlist of the two Abba songs straight through the library query, not through
		// the screen.
		MyTunesApp.getLibraryQuery().savePlaylist("Mix", MyTunesApp.getLibraryQuery().getSongs("artist|Abba"));
		show(BrowseLibraryView.DISP_PLAYLISTS);
		assertEquals(Arrays.asList("Mix"), titles());
		context(0, 21);
		// The rename dialog is found by its title and starts filled with the current name.
		AlertDialog rename = dialog(lib.getString(R.string.rename));
		EditText name = rename.findViewById(R.id.EditText);
		assertEquals("Mix", name.getText().toString());
		name.setText("Best of");
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> titles().equals(Arrays.asList("Best of")));
		context(0, 19);
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		// Item 19 plays the playlist's two songs, which are read back through its id.
		assertEquals(2, played().size());
		tap(0);
		assertEquals("Songs > Best of (2)", heading());
		back();
		context(0, 41); // edit: the launcher takes the playlist's songs under its name
		assertEquals(Arrays.asList("Fernando", "Waterloo"), sorted(launcher()));
		// The launcher also takes the playlist's name as its heading.
		TextView launcherTitle = w.browser.getLocalActivityManager().getActivity("launcher").findViewById(R.id.TextViewTitle);
		assertEquals("Best of", launcherTitle.getText().toString());
		// The library tab is selected again before the next context action on its list.
		w.tab("library");
		context(0, 22);
		// The list empties, so item 22 removed the only playlist.
		waitFor(() -> titles().isEmpty());
		// a playlist the media scanner found in a file is rebuilt from that file
		File m3u = new File(waterloo.getParentFile().getParentFile(), "mix.m3u");
		try (FileWriter out = new FileWriter(m3u)) {
			out.write("b/3.mp3\na/1.mp3\n");
		}
		ContentValues row = new ContentValues();
		row.put("name", "mix");
		row.put("_data", m3u.getPath());
		// Inserts a playlist row with only a name and a file path, so it starts with no members.
		lib.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, row);
		show(BrowseLibraryView.DISP_PLAYLISTS);
		int id = ((MediaItem) lib.currentList.getItems().get(0)).getId();
		assertEquals(0, members(id));
		context(0, 20);
		// Item 20 fills the playlist from the file's two lines.
		waitFor(() -> members(id) == 2);
	}

	@Test
	public void voiceSearchIsRefusedUnlicensedAndItsResultsWorkBehindTheGate() throws Exception {
		open();
		menuItem(lib, 50);
		assertNotNull(dialog(lib.getString(R.string.feature_not_available)));
		// Calling the controller directly runs voice search past the not-available dialog; "album
		// gold" gives one album result.
		lib.getController().voiceSearch(new ArrayList(Arrays.asList("album gold")));
		waitFor(() -> heading().equals("Albums > " + lib.getString(R.string.search_results) + " (1)"));
		// "playlist" is a type word, not "play" and a name
		MyTunesApp.getLibraryQuery().savePlaylist("Mix", MyTunesApp.getLibraryQuery().getSongs("artist|Abba"));
		lib.getController().voiceSearch(new ArrayList(Arrays.asList("playlist mix")));
		waitFor(() -> heading().equals("Playlists > " + lib.getString(R.string.search_results) + " (1)"));
		// A leading "play" starts the player on the one match instead of listing it.
		lib.getController().voiceSearch(new ArrayList(Arrays.asList("play song yesterday")));
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(Arrays.asList("Yesterday"), played());
	}

	@Test
	public void firstRunPromptRebuildsTheIndexWithProgress() throws Exception {
		open();
		// The prompt shows on the first open because the index has never been built.
		AlertDialog prompt = dialog(lib.getString(R.string.rebuild));
		assertEquals(lib.getString(R.string.build_index_prompt), shadowOf(prompt).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		Intent start = startedService(MusicIndexService.class);
		// Operation 1 here; the update offered at the end of the test sends 2.
		assertEquals(1, start.getIntExtra("MusicIndexService_IndexingOperation", 0));
		// the progress goes on in the background
		dialog(lib.getString(R.string.rebuilding_index)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(lib.getString(R.string.background_indexing), ShadowToast.getTextOfLatestToast());
		// The negative button sends the work to the background, with a toast and no progress
		// dialog left.
		assertNull(dialog(lib.getString(R.string.rebuilding_index)));
		// while the index is held busy, the service's notification opens the progress again
		SQLiteDatabase index = MyTunesApp.getIndexStore().getDatabase();
		// A transaction opened on the test thread holds the index busy while the progress screen
		// is reopened. The finally block ends it even if an assertion fails, so the build can then
		// complete.
		index.beginTransaction();
		AlertDialog progress;
		try {
			// Runs the service command from the intent that the prompt started.
			Robolectric.buildService(MusicIndexService.class, start).create().startCommand(0, 1);
			// what the service's notification opens
			w.controller.pause().stop();
			w.controller.newIntent(new Intent(lib, BrowserView.class).putExtra("initial_display", "index_build"));
			w.controller.restart().resume();
			idle();
			progress = dialog(lib.getString(R.string.rebuilding_index));
			assertNotNull(progress);
		} finally {
			index.endTransaction();
		}
		// Once the transaction ends, the build completes and closes the dialog, whose last step
		// reads "Step 2 of 2".
		waitFor(() -> !progress.isShowing());
		assertEquals("Step 2 of 2", ((TextView) progress.findViewById(R.id.TextStep)).getText().toString());
		assertFalse(MyTunesApp.isNeverRebuilt());
		// the options dialog offers an update
		menuItem(lib, 46);
		// Row 0 of the options, then row 0 of the next list, starts operation 2 and shows the
		// updating dialog.
		pick(0);
		pick(0);
		assertEquals(2, startedService(MusicIndexService.class).getIntExtra("MusicIndexService_IndexingOperation", 0));
		assertNotNull(dialog(lib.getString(R.string.updating_index)));
	}

	@Test
	public void dragToTheLauncherAndPlayerTabs() throws Exception {
		open();
		show(BrowseLibraryView.DISP_ALBUMS);
		int[] tab = new int[2];
		// Tab 2 is the launcher and tab 3 the player, as the results below show.
		android.view.View launcherTab = w.browser.getTabHost().getTabWidget().getChildTabViewAt(2);
		// Laying out the list gives rows and tabs real positions and sizes to drag between.
		layout(list());
		launcherTab.getLocationInWindow(tab);
		// Drags album row 1, Help, to the middle of the launcher tab, 5 px below its top; the
		// launcher gets that album's song.
		drag(list(), 1, 10, tab[0] + launcherTab.getWidth() / 2, tab[1] + 5);
		assertEquals(Arrays.asList("Yesterday"), launcher());
		w.tab("library");
		android.view.View playerTab = w.browser.getTabHost().getTabWidget().getChildTabViewAt(3);
		layout(list());
		playerTab.getLocationInWindow(tab);
		// Dropping album row 0, Gold, on the player tab plays its two songs.
		drag(list(), 0, 10, tab[0] + playerTab.getWidth() / 2, tab[1] + 5);
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(Arrays.asList("Fernando", "Waterloo"), played());
	}
}

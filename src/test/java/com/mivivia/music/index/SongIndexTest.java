/*
 * Robolectric tests of the song index store: saved song lists, search modes and letter groups,
 * genres, ratings and suggestions, voice keyword clauses, play counting and the artwork memory
 * cache. Each library is built with TestLibrary, mixing files scanned into the MediaStore with
 * files on disk only, then indexed with type 1. Background tasks report through callback into
 * done, keyed by task name, and await polls the main window until that name shows up.
 */
package com.mivivia.music.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.mivivia.android.util.AsyncAction;
import com.mivivia.android.util.ErrorCallback;
import com.mivivia.android.util.SoftLruMap;
import com.mivivia.music.library.MediaStoreUtil;
import com.mivivia.music.library.Song;
import com.mivivia.mytunes.MyTunesActivity;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
import com.mivivia.mytunes.host.HostApp;
import com.mivivia.mytunes.host.MainWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SongIndexTest {
	final File music = HostApp.musicFolder();
	final Map<String, Object> done = new HashMap<>();
	/**
	 * It stores the exception when there is one and the data otherwise, so await returns whichever
	 * arrived.
	 */
	final ErrorCallback callback = (name, data, e) -> done.put(name, e != null ? e : data);

	Object await(String name) {
		MainWindow.waitFor(() -> done.containsKey(name));
		// Removing the entry lets the same task name be awaited again later in the test.
		return done.remove(name);
	}

	@Test
	public void songListsKeepTheirSongsTrackAndPosition() throws Exception {
		TestLibrary.mp3(music, "a1.mp3", "Ann", "A", "Alpha", "Rock", 1999, 1);
		TestLibrary.mp3(music, "a2.mp3", "Ann", "A", "Beta", "Rock", 1999, 2);
		HostApp.mediaStore.scanFolder(music);
		File c1 = TestLibrary.mp3(new File(music, "sub"), "c1.mp3", "Cid", "C", "Gamma", "Jazz", 2005, 1);
		new TestLibrary().index(1);
		MediaStoreUtil store = MyTunesApp.getLibraryQuery();
		ArrayList songs = new ArrayList();
		songs.add(store.getSongs("title|Gamma").get(0));
		songs.add(store.getSongs("title|Beta").get(0));
		songs.add(store.getSongs("title|Alpha").get(0));
		// songs with a MediaStore id are kept by id, songs found on disk only by their path
		assertEquals(c1.getPath() + "|2|1", SongIndex.joinSongIds(songs));

		// Type 3 with the name Mark is read back below through loadSongList(3, "Mark"), which must
		// also return position 1, count 5000 and the active flag.
		IndexRecord mark = new IndexRecord(3, "Mark", true, songs);
		mark.position = 1;
		mark.count = 5000;
		IndexActions index = MyTunesApp.getSearchIndex();
		index.runWithProgress(mark, null, callback, "save_song_list", R.string.saving_bookmark, 0);
		await("save_song_list");
		ArrayList queue = new ArrayList(songs.subList(2, 3));
		// A second, type 1 list holds Alpha alone. It is read back with a null name and does not
		// appear among the list names, which show only Mark.
		index.runWithProgress(new IndexRecord(1, "&Launcher", false, queue), null, callback, "save_song_list", R.string.building, 19);
		await("save_song_list");

		IndexRecord back = MyTunesApp.getIndexStore().loadSongList(3, "Mark");
		assertEquals("Gamma,Beta,Alpha", TestLibrary.titles(back.items));
		assertEquals(c1.getPath(), ((Song) back.items.get(0)).getPath());
		assertEquals(1, back.position);
		assertEquals(5000, back.count);
		assertEquals(true, back.active);
		assertEquals("Alpha", TestLibrary.titles(MyTunesApp.getIndexStore().loadSongList(1, null).items));
		assertEquals("[Mark]", Arrays.toString(MyTunesApp.getIndexStore().getSongListNames()));

		// The delete task runs on AsyncAction's queue and reports 1. Afterwards the names are
		// empty and loading Mark gives null.
		new AsyncAction(null, callback).executeQueued("delete_song_list", new DeleteSongListTask(index, "Mark"), null, null, 10);
		assertEquals(1, await("delete_song_list"));
		assertEquals("[]", Arrays.toString(MyTunesApp.getIndexStore().getSongListNames()));
		assertNull(MyTunesApp.getIndexStore().loadSongList(3, "Mark"));
	}

	@Test
	public void searchModesLetterGroupsGenresSuggestionsAndVoiceQueries() throws Exception {
		TestLibrary.mp3(music, "a1.mp3", "The Band", "First", "Alpha", "Rock", 1999, 1);
		TestLibrary.mp3(music, "a2.mp3", "The Band", "First", "Beta", "Rock", 1999, 2);
		TestLibrary.mp3(music, "b1.mp3", "Bandits", "Loot", "Gamma", "Jazz", 2001, 1).setLastModified(1000000000000L);
		TestLibrary.mp3(music, "h1.mp3", "A Ha", "Hunting", "Take", "Pop", 1985, 1);
		TestLibrary.mp3(music, "c1.mp3", "Cello", "Strings", "Delta", "Classical", 2005, 1);
		HostApp.mediaStore.scanFolder(music);
		MediaStoreUtil store = MyTunesApp.getLibraryQuery();
		// The index run at the end of the first pass means the second pass runs the same queries
		// against the index, so both sources must give the same answers.
		for (int source = 0; source < 2; source++) {
			// first from the MediaStore, then from the index: contains, starts with, exact
			assertEquals("[Band, The, Bandits]", store.getArtists("#artist|band").toString());
			assertEquals("[Bandits]", store.getArtists("@artist|band").toString());
			assertEquals("[Band, The]", store.getArtists("artist|The Band").toString());
			// letter groups leave a leading article out
			assertEquals("[B, C, H]", store.getArtistGroups(null).toString());
			assertEquals("[F, H, L, S]", store.getAlbumGroups(null).toString());
			new TestLibrary().index(1);
		}
		// group B as the library lists it, articles aside
		assertEquals("[Band, The, Bandits]", store.getArtists(
				"(artist LIKE 'B%' OR artist LIKE 'The B%' OR artist LIKE 'A B%' OR artist LIKE 'An B%')").toString());
		SongIndex index = MyTunesApp.getIndexStore();
		assertEquals("[Classical, Jazz, Pop, Rock]", index.getGenres().toString());
		assertEquals("Alpha,Beta", TestLibrary.titles(store.getSongs("genre|Rock")));
		// a smartlist whose file is gone runs to nothing
		index.getSmartlistNames().put(7, "gone");
		assertNull(index.runSmartlist(7, store));

		Song alpha = (Song) store.getSongs("title|Alpha").get(0), gamma = (Song) store.getSongs("title|Gamma").get(0);
		// Alpha is rated 4 and Gamma 3, and Gamma gets one play. The rating also shows on the song
		// the library query returns.
		index.setRating(alpha.getId(), 4);
		index.setRating(gamma.getId(), 3);
		index.recordPlay(gamma.getId());
		assertEquals(4, ((Song) store.getSongs("title|Alpha").get(0)).getRating());
		// suggestions come from rated songs: recent first, most played first, or at random
		assertEquals("Alpha,Gamma", TestLibrary.titles(store.getSongs("recent_songs")));
		assertEquals("Gamma,Alpha", TestLibrary.titles(store.getSongs("frequent_songs")));
		assertEquals(2, store.getSongs("random_songs").size());

		// what voice training stored widens a spoken search
		index.saveVoiceKeywords("Cello", new ArrayList(Arrays.asList("chello")));
		// The stored keyword maps back to Cello as an exact match, and the spoken word also
		// becomes a LIKE pattern. {name} is replaced with the column before the clause is used.
		String clause = index.buildVoiceSearchClause(new ArrayList(Arrays.asList("chello")));
		assertEquals("({name} = 'Cello') OR ({name} LIKE '%chello%')", clause);
		assertEquals("[Cello]", store.getArtists("(" + clause.replace("{name}", "artist") + ")").toString());
	}

	@Test
	public void playsAreCountedForSongsPlaylistsAndQueues() throws Exception {
		TestLibrary.mp3(music, "a1.mp3", "Ann", "A", "Alpha", "Rock", 1999, 1);
		TestLibrary.mp3(music, "a2.mp3", "Ann", "A", "Beta", "Rock", 1999, 2);
		HostApp.mediaStore.scanFolder(music);
		new TestLibrary().index(1);
		MediaStoreUtil store = MyTunesApp.getLibraryQuery();
		ArrayList songs = store.getSongs(null);
		// This starts the main window on the library tab; playing Alpha there counts one play.
		MyTunesActivity library = MainWindow.start().tab("library");

		library.playSong((Song) songs.get(0));
		MainWindow.waitFor(() -> plays("Alpha") == 1);
		// an outside player gets the playlist, and the plays are counted as it is handed over
		MyTunesApp.selectedPlayer = "com.example.player/com.example.player.PlaylistActivity";
		library.startPlaylist(store.savePlaylist("Both", songs).getId(), -1, 0);
		MainWindow.waitFor(() -> plays("Alpha") == 2 && plays("Beta") == 1);
		MyTunesApp.setSongList(new ArrayList(songs.subList(1, 2)));
		// Here -99 starts the list set through setSongList, which is Beta alone, so its count
		// rises to 2.
		library.startPlaylist(-99, -1, 0);
		MainWindow.waitFor(() -> plays("Beta") == 2);
	}

	@Test
	public void theArtworkMemoryCacheKeepsToItsSizeAndPutGivesBackTheOldPicture() {
		// Keys l0 through l500 make 501 entries, but only 500 remain, and the oldest, l0, is the
		// one dropped. Putting l500 again returns the picture it replaced.
		SoftLruMap cache = MyTunesApp.getImageDb().memoryCache;
		Bitmap art = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		for (int album = 0; album <= 500; album++)
			cache.put("l" + album, art);
		assertEquals(500, cache.size());
		assertNull(cache.get("l0"));
		assertSame(art, cache.put("l500", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
	}

	/**
	 * Reads the total plays of the first song with exactly this title, through the library query.
	 */
	static int plays(String title) {
		return ((Song) MyTunesApp.getLibraryQuery().getSongs("title|" + title).get(0)).getTotalPlays();
	}
}

/*
 * Robolectric tests of playlists: creating, saving again, renaming and deleting one, and reading
 * M3U and WPL files. Each test first calls library to build and index the songs. songs then looks
 * up songs by title in that store. Tasks report through callback into done, and await waits for
 * the entry under a name and removes it.
 */
package com.mivivia.music.library;

import static org.junit.Assert.assertEquals;

import com.mivivia.android.util.ErrorCallback;
import com.mivivia.music.index.TestLibrary;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
import com.mivivia.mytunes.host.HostApp;
import com.mivivia.mytunes.host.MainWindow;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	final File music = HostApp.musicFolder();
	final Map<String, Object> done = new HashMap<>();
	final ErrorCallback callback = (name, data, e) -> done.put(name, e != null ? e : data);
	MediaStoreUtil store;
	File c1;

	Object await(String name) {
		MainWindow.waitFor(() -> done.containsKey(name));
		return done.remove(name);
	}

	/** Alpha and Beta known to the MediaStore, Gamma on disk only, all indexed. */
	void library() throws Exception {
		TestLibrary.mp3(music, "a1.mp3", "Ann", "A", "Alpha", "Rock", 1999, 1);
		TestLibrary.mp3(music, "a2.mp3", "Ann", "A", "Beta", "Rock", 1999, 2);
		HostApp.mediaStore.scanFolder(music);
		c1 = TestLibrary.mp3(new File(music, "sub"), "c1.mp3", "Cid", "C", "Gamma", "Jazz", 2005, 1);
		new TestLibrary().index(1);
		store = MyTunesApp.getLibraryQuery();
	}

	/**
	 * Looks up each title in turn, so a repeated title adds the same song again.
	 */
	ArrayList songs(String... titles) {
		ArrayList songs = new ArrayList();
		for (String title : titles)
			songs.add(store.getSongs("title|" + title).get(0));
		return songs;
	}

	@Test
	public void playlistKeepsItsSongsInOrderThroughChangeRenameAndDelete() throws Exception {
		library();
		// createPlaylistAsync reports the new Playlist under create_only, and its id is used by
		// every step below.
		MyTunesApp.getPlaylists().createPlaylistAsync("Mix", songs("Gamma", "Beta", "Alpha"), null, callback, store, "create_only");
		int id = ((Playlist) await("create_only")).getId();
		// Gamma has no MediaStore id: the index keeps the list for it
		assertEquals("Gamma,Beta,Alpha", TestLibrary.titles(store.getPlaylistSongs(id)));
		// Loading playlist_songs for this id through the song library must give the same order as
		// the store does.
		MyTunesApp.getSongLibrary().loadSongs("playlist_songs|" + id, null, callback, "load_songs");
		assertEquals("Gamma,Beta,Alpha", TestLibrary.titles((ArrayList) await("load_songs")));

		// saved again under its name, with songs added and moved
		PlaylistLoader.createPlaylist("Mix", songs("Alpha", "Beta", "Alpha"), store);
		// Saving under the same name replaces the songs of the same id, duplicates included, and
		// the count becomes 3.
		assertEquals("Alpha,Beta,Alpha", TestLibrary.titles(store.getPlaylistSongs(id)));
		assertEquals(3, store.refreshPlaylistCount((Playlist) store.getPlaylists(null).get(0)));

		LibraryLoader library = MyTunesApp.getSongLibrary();
		// Rename and delete each report the refreshed playlist list under load_playlists.
		LibraryLoader.execute(null, callback, new RenamePlaylistTask(library, id, "Mix 2", null), "load_playlists", R.string.updating_playlist);
		assertEquals("[Mix 2]", await("load_playlists").toString());
		LibraryLoader.execute(null, callback, new DeletePlaylistTask(library, id, null), "load_playlists", R.string.deleting_playlist);
		assertEquals("[]", await("load_playlists").toString());
	}

	@Test
	public void playlistFilesAreReadAndRebuilt() throws Exception {
		library();
		File m3u = new File(music, "mix.m3u");
		try (FileWriter w = new FileWriter(m3u)) {
			// Beta comes from the relative a2.mp3 and Gamma from its absolute path. Alpha comes
			// from the Windows path, whose folder does not exist here. The comment lines and the
			// blank line add no songs.
			w.write("#EXTM3U\n#EXTINF:1,Beta\na2.mp3\n\n" + c1.getPath() + "\nC:\\Elsewhere\\a1.mp3\n");
		}
		File wpl = new File(music, "list.wpl");
		try (FileWriter w = new FileWriter(wpl)) {
			// The entries are backslash paths relative to the file: sub\c1.mp3 is Gamma and a1.mp3
			// is Alpha.
			w.write("<?wpl version=\"1.0\"?><smil><head><title>W</title></head><body><seq>"
					+ "<media src=\"sub\\c1.mp3\"/><media src=\"a1.mp3\"/></seq></body></smil>");
		}
		// relative, absolute, and a missing path found by its file name
		assertEquals("Beta,Gamma,Alpha", TestLibrary.titles(PlaylistLoader.loadPlaylist(m3u, store, true)));
		assertEquals("Gamma,Alpha", TestLibrary.titles(PlaylistLoader.loadPlaylist(wpl, store, true)));

		// the media scanner lists the file as a playlist; rebuild fills it from the file
		HostApp.mediaStore.scanFolder(music);
		Playlist mix = (Playlist) store.getPlaylists("name|mix").get(0);
		// Right after the scan, the playlist found for mix.m3u counts 0 songs.
		assertEquals(0, store.refreshPlaylistCount(mix));
		// The sort task with the play-order comparator reports under rebuild_playlist. Afterwards
		// the count and order match the file: Beta,Gamma,Alpha.
		LibraryLoader.execute(null, callback, new PlaylistSortTask(MyTunesApp.getSongLibrary(), mix, SongListSorter.playOrderComparator()),
				"rebuild_playlist", R.string.updating_playlist);
		await("rebuild_playlist");
		assertEquals(3, store.refreshPlaylistCount(mix));
		assertEquals("Beta,Gamma,Alpha", TestLibrary.titles(store.getPlaylistSongs(mix.getId())));
	}
}

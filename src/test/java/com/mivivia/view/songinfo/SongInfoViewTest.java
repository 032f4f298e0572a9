package com.mivivia.view.songinfo;

import static com.mivivia.mytunes.host.MainWindow.waitFor;
import static com.mivivia.music.util.TagFiles.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivivia.android.util.Utils;
import com.mivivia.music.library.Song;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
import com.mivivia.mytunes.host.HostApp;
import com.mivivia.mytunes.host.MainWindow;
import com.mivivia.stubs.WebStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Song info: details, rating, play count and artwork of one song. */
@RunWith(RobolectricTestRunner.class)
public class SongInfoViewTest {
	/**
	 * Every song lands in the same Testers folder below the host's music folder, so a folder.jpg
	 * written there sits next to it.
	 */
	private final File folder = new File(HostApp.musicFolder(), "Testers");

	/** A small PNG of one colour. */
	static byte[] png(int color) {
		// PNG is lossless, so the decoded pixel at (0, 0) equals the colour passed in, which lets
		// artworkPixel compare it with assertEquals.
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Writes an MP3 into the music folder, lets the MediaStore find it and imports it into the index. */
	static File song(File file, byte[]... frames) throws Exception {
		// Every song gets the same title, artist, album, year, track and genre, plus a
		// popularimeter frame; the first test's star and play counts come from that frame. Any
		// extra frames, such as an APIC picture, are appended last.
		mp3(file, "Night Drive", "The Testers", "Roads", cat(text(3, "TYER", "2001"), text(3, "TRCK", "3"),
				text(3, "TCON", "Rock"), frame(3, "POPM", "me@example", 0, 196, be(7, 4)), cat((Object[]) frames)));
		// The folder is scanned before the library query looks the file up, so the MediaStore
		// knows the file by then.
		HostApp.mediaStore.scanFolder(file.getParentFile());
		Song s = MyTunesApp.getLibraryQuery().getSong(file);
		// A failed import stops the test here instead of later, where the screen would only fail
		// to find the song.
		assertTrue(MyTunesApp.getIndexStore().importSong(s, null, null, Utils.currentTimeMillis(), true));
		return file;
	}

	/** Opens song info for a file, as the storage browser does, and waits for the song. */
	static SongInfoView open(File file) {
		// The file URI as intent data is how the storage browser opens details;
		// BrowseStorageViewTest checks that intent's data.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongInfoView.class).setData(Uri.fromFile(file));
		SongInfoView view = Robolectric.buildActivity(SongInfoView.class, intent).setup().get();
		// The song loads in the background and the song field stays null until it is ready, so
		// waitFor polls it with a limit of 10.
		waitFor(() -> view.song != null, 10);
		return view;
	}

	static String shown(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * A star counts as lit only if its image was created from R.drawable.star; any other drawable
	 * counts as unlit, so the result runs from 0 to 5.
	 */
	static int stars(Activity a) {
		int lit = 0;
		for (int id : new int[] { R.id.ImageStar1, R.id.ImageStar2, R.id.ImageStar3, R.id.ImageStar4, R.id.ImageStar5 })
			if (shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.star)
				lit++;
		return lit;
	}

	/**
	 * Assumes the artwork view holds a BitmapDrawable; for a one-colour image the top-left pixel
	 * is that colour.
	 */
	static int artworkPixel(Activity a) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.ImageArtwork)).getDrawable()).getBitmap().getPixel(0, 0);
	}

	static String indexed(Song song, String column) {
		// The column name goes into the SQL text and the song id is a bound parameter; reading the
		// index directly checks what was stored, not what the screen shows.
		try (Cursor c = MyTunesApp.getIndexStore().getDatabase().rawQuery("SELECT " + column + " FROM song WHERE song_id = ?",
				new String[] { Integer.toString(song.getId()) })) {
			// Fails if the song has no row; getString returns the value as text, which is why
			// rating and play count are compared as strings.
			assertTrue(c.moveToFirst());
			return c.getString(0);
		}
	}

	@Test
	public void showsTagsPlaysRatingAndArtwork() throws Exception {
		// The APIC frame embeds the red PNG as the song's own picture.
		SongInfoView view = open(song(new File(folder, "night.mp3"), frame(3, "APIC", 0, "image/png", 0, 3, 0, png(Color.RED))));
		// Joining the seven fields with "|" makes one assertion whose failure message shows all of
		// them at once.
		assertEquals("Night Drive|Roads|The Testers|2001|3|Rock|7", shown(view, R.id.TextTitle) + "|" + shown(view, R.id.TextAlbum)
				+ "|" + shown(view, R.id.TextArtist) + "|" + shown(view, R.id.TextYear) + "|" + shown(view, R.id.TextTrack)
				+ "|" + shown(view, R.id.TextGenre) + "|" + shown(view, R.id.TextPlayCount));
		assertEquals(new File(folder, "night.mp3").getPath(), shown(view, R.id.TextFilename));
		assertEquals(4, stars(view));
		// the embedded picture, without the buttons that accept a downloaded one
		assertEquals(View.VISIBLE, view.findViewById(R.id.ImageArtwork).getVisibility());
		assertEquals(Color.RED, artworkPixel(view));
		assertEquals(View.GONE, view.findViewById(R.id.LayoutArtworkButtons).getVisibility());
		// unlicensed: no download, no tag editor, no replay gain
		assertFalse(MainWindow.hasMenuItem(view, 9));
		assertFalse(MainWindow.hasMenuItem(view, 7));
		assertEquals(View.GONE, view.findViewById(R.id.LayoutReplayGain).getVisibility());

		// a folder image for a song without a picture
		Files.write(new File(folder, "folder.jpg").toPath(), png(Color.BLUE));
		// other.mp3 has no APIC frame, so the blue folder.jpg written beside it before the import
		// and open is what it shows.
		view = open(song(new File(folder, "other.mp3")));
		assertEquals(Color.BLUE, artworkPixel(view));
	}

	@Test
	public void setsTheRatingAndResetsThePlayCount() throws Exception {
		SongInfoView view = open(song(new File(folder, "night.mp3")));
		// The star click is followed by idle and a pick at position 2; together they give two lit
		// stars and rating 2 in the index.
		view.findViewById(R.id.ImageStar2).performClick();
		MainWindow.idle();
		MainWindow.pick(2);
		assertEquals(2, stars(view));
		assertEquals("2", indexed(view.song, "rating"));
		// A change is reported to the caller with result code 101, the same code the tag editor
		// sets after saving.
		assertEquals(101, shadowOf(view).getResultCode());

		// After menu item 6, both the screen and the index's play_count column read 0.
		MainWindow.menuItem(view, 6);
		assertEquals("0", shown(view, R.id.TextPlayCount));
		assertEquals("0", indexed(view.song, "play_count"));
	}

	@Test
	public void downloadsBrowsesAndSavesArtwork() throws Exception {
		WebStandIn.start();
		try {
			SongInfoView view = open(song(new File(folder, "night.mp3")));
			View buttons = view.findViewById(R.id.LayoutArtworkButtons);
			// behind the licence gate: what menu item 9 starts
			MyTunesApp.getSearchIndex().downloadArtwork(view.song, 0, 0, view, view);
			// The accept buttons appear once a downloaded image is offered, which can take up to
			// 30.
			waitFor(() -> buttons.getVisibility() == View.VISIBLE, 30);
			assertEquals("Roads", shown(view, R.id.TextAlbum));
			// The first candidate is cached in the art cache directory and is byte-for-byte
			// stubs/web/cover1.jpg.
			File cached = new File(view.song.getArtworkPath());
			assertEquals(MyTunesApp.getArtCacheDir(), cached.getParentFile());
			assertArrayEquals(Files.readAllBytes(new File("stubs/web/cover1.jpg").toPath()), Files.readAllBytes(cached.toPath()));

			// The album text follows the candidate shown: "Best of The Testers" for the next one,
			// then back to "Roads" after stepping back.
			view.findViewById(R.id.ButtonNextImage).performClick();
			waitFor(() -> shown(view, R.id.TextAlbum).equals("Best of The Testers"), 30);
			view.findViewById(R.id.ButtonPrevImage).performClick();
			waitFor(() -> shown(view, R.id.TextAlbum).equals("Roads"), 30);

			// Accepting hides the buttons, copies the cached image beside the song as Roads.jpg,
			// named after the album, and stores that path in the index's artwork column.
			view.findViewById(R.id.ButtonAccept).performClick();
			waitFor(() -> buttons.getVisibility() == View.GONE, 10);
			File saved = new File(folder, "Roads.jpg");
			assertArrayEquals(Files.readAllBytes(cached.toPath()), Files.readAllBytes(saved.toPath()));
			assertEquals(saved.getPath(), indexed(view.song, "artwork"));
			// and the album's thumbnail is made from it
			assertNotNull(MyTunesApp.getImage(view.song.getAlbumId()));
		} finally {
			WebStandIn.stop();
		}
	}
}

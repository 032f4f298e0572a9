/*
 * Robolectric test that the tag editor loads a song's tags into its fields and saves the edits to
 * the file, the MediaStore and the index. It builds the song with SongInfoViewTest's helpers,
 * opens the editor on the file's URI and waits until the title field is filled. It then chooses a
 * genre in the picker, edits the title and year, and saves. Afterwards it waits for the index,
 * reads the tag back with BaseMusicFile and queries the MediaStore's title through the content
 * resolver.
 */
package com.mivivia.view.songinfo;

import static com.mivivia.mytunes.host.MainWindow.waitFor;
import static com.mivivia.view.songinfo.SongInfoViewTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.mivivia.music.util.BaseMusicFile;
import com.mivivia.mytunes.R;
import com.mivivia.mytunes.host.HostApp;
import com.mivivia.mytunes.host.MainWindow;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tag editor: the edited tags go to the file, the MediaStore and the index. */
@RunWith(RobolectricTestRunner.class)
public class TagEditorViewTest {
	@Test
	public void savesTheEditedTags() throws Exception {
		File file = song(new File(new File(HostApp.musicFolder(), "Testers"), "night.mp3"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagEditorView.class).setData(Uri.fromFile(file));
		TagEditorView editor = Robolectric.buildActivity(TagEditorView.class, intent).setup().get();
		EditText title = editor.findViewById(R.id.EditTitle), year = editor.findViewById(R.id.EditYear);
		// The fields are filled in the background, so the title's arrival is the signal that
		// loading is done.
		waitFor(() -> title.getText().toString().equals("Night Drive"), 10);
		assertEquals("2001", year.getText().toString());
		assertEquals("3", ((EditText) editor.findViewById(R.id.EditTrackNo)).getText().toString());

		// the genre picker lists the genre names in order
		editor.findViewById(R.id.SearchGenre).performClick();
		MainWindow.idle();
		ListView genres = MainWindow.dialog().getListView();
		// Walks the list until it reaches "Jazz", asserting that each item sorts strictly before
		// the next, so the list is in ascending order with no duplicates up to that point.
		int jazz = 0;
		while (!genres.getAdapter().getItem(jazz).equals("Jazz"))
			assertTrue(genres.getAdapter().getItem(jazz).toString().compareTo(genres.getAdapter().getItem(++jazz).toString()) < 0);
		MainWindow.pick(jazz);
		assertEquals("Jazz", ((EditText) editor.findViewById(R.id.EditGenre)).getText().toString());

		// The padded title is expected back as "Day Drive", so saving trims it.
		title.setText(" Day Drive ");
		// an empty year is left out of the save
		year.setText("");
		editor.findViewById(R.id.ButtonSave).performClick();
		assertEquals(101, shadowOf(editor).getResultCode());
		// The index is updated in the background after the result code is set, hence the wait of
		// up to 20.
		waitFor(() -> "Day Drive".equals(indexed(editor.song, "title")), 20);
		// The genre picked in the dialog is saved, and the year keeps its stored value of 2001.
		assertEquals("Jazz|2001", indexed(editor.song, "genre") + "|" + indexed(editor.song, "year"));

		// Reading the tag straight from the file shows that the save reached the file, not only
		// the index.
		BaseMusicFile tag = new BaseMusicFile(file);
		assertEquals("Day Drive|Jazz|2001", tag.getTitle() + "|" + tag.getGenre() + "|" + tag.getYear());
		// The query goes through the song's MediaStore URI, so it checks the MediaStore's own copy
		// of the title.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(editor.song.getUri(),
				new String[] { MediaStore.Audio.Media.TITLE }, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Day Drive", c.getString(0));
		}
	}
}

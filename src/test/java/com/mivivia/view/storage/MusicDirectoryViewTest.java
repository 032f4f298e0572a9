/*
 * Robolectric test of choosing the music folders, from the preference screen through the folder
 * list to the folder picker. The preference row starts MusicDirectoryView, whose list shows the
 * current folders followed by an add row. The add row and a folder's change item start
 * SelectFolderView for a result; pick drives that picker to a folder below external storage and
 * returns its result intent. The test recreates the folder list while the picker is open and
 * delivers the answer before the recreated list resumes. OK then saves the folders to the app's
 * music paths and the shared preference.
 */
package com.mivivia.view.storage;

import static com.mivivia.mytunes.host.MainWindow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
import com.mivivia.mytunes.host.HostApp;
import com.mivivia.view.preferences.AppPreferenceView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Choosing the music folders: the preference screen, the folder list and the folder picker. */
@RunWith(RobolectricTestRunner.class)
public class MusicDirectoryViewTest {

	/**
	 * Folder rows are titled with their full path, and the last row carries the add row's label.
	 */
	static List<String> rows(ListView list) {
		ArrayList<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(((com.mivivia.music.library.MediaItem) list.getAdapter().getItem(i)).getTitle());
		return out;
	}

	/** Picks a folder below the external storage in the picker the intent starts, and returns its answer. */
	static Intent pick(Intent picker, String folder) {
		// The picker is built from the intent the folder list started, so it sees the same extras.
		ActivityController<SelectFolderView> c = Robolectric.buildActivity(SelectFolderView.class, picker).setup();
		SelectFolderView view = c.get();
		TextView title = view.findViewById(R.id.TextViewTitle);
		// The Sdcard button moves the picker to external storage; the heading and the entries must
		// both be ready before the row is looked up.
		view.findViewById(R.id.ButtonSdcard).performClick();
		File storage = MyTunesApp.getExternalStorage();
		waitFor(() -> title.getText().toString().equals(storage.getPath()) && view.entries != null);
		ListView list = view.findViewById(R.id.FileList);
		shadowOf(list).performItemClick(rows(list).indexOf(folder));
		waitFor(() -> title.getText().toString().equals(new File(storage, folder).getPath()));
		view.findViewById(R.id.ButtonOK).performClick();
		// OK finishes the picker with RESULT_FIRST_USER and the chosen folder in its result
		// intent.
		assertTrue(view.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(view).getResultCode());
		return shadowOf(view).getResultIntent();
	}

	@Test
	public void theMusicFoldersPreferenceAddsRemovesAndChangesFolders() throws Exception {
		// Created next to the music folder, while the expected paths are built from the external
		// storage, so those two must be the same directory.
		new File(HostApp.musicFolder().getParentFile(), "Podcasts").mkdirs();
		new File(HostApp.musicFolder().getParentFile(), "Books").mkdirs();
		HostApp.musicFolder().mkdirs();
		AppPreferenceView prefs = Robolectric.buildActivity(AppPreferenceView.class).setup().get();
		ListView prefList = prefs.getListView();
		ListAdapter entries = prefList.getAdapter();
		int row = 0;
		// Walks the adapter to the preference with the folders key, the same key read back from
		// shared preferences at the end.
		while (!"tgo00667b5".equals(((android.preference.Preference) entries.getItem(row)).getKey()))
			row++;
		shadowOf(prefList).performItemClick(row);
		// The click starts MusicDirectoryView; its intent is reused to build and later rebuild the
		// list.
		Intent start = startedActivity(MusicDirectoryView.class);
		assertNotNull(start);

		ActivityController<MusicDirectoryView> c = Robolectric.buildActivity(MusicDirectoryView.class, start).setup();
		MusicDirectoryView folders = c.get();
		ListView list = folders.findViewById(R.id.FileList);
		String music = HostApp.musicFolder().getPath();
		assertEquals(Arrays.asList(music, folders.getString(R.string.add_folder)), rows(list));
		// the add row asks the picker for a new folder; the list is turned (recreated) meanwhile,
		// so the answer comes before it resumes
		shadowOf(list).performItemClick(1);
		Intent picker = shadowOf(folders).getNextStartedActivityForResult().intent;
		// A new folder starts the picker without an initial_folder.
		assertNull(picker.getStringExtra("initial_folder"));
		Bundle saved = new Bundle();
		// The state is saved and the activity destroyed, then rebuilt from the bundle and started
		// but not resumed; the result with request code 1 arrives in that gap.
		c.pause().saveInstanceState(saved).stop().destroy();
		c = Robolectric.buildActivity(MusicDirectoryView.class, start).create(saved).start();
		folders = c.get();
		folders.onActivityResult(1, Activity.RESULT_FIRST_USER, pick(picker, "Podcasts"));
		c.resume().visible();
		list = folders.findViewById(R.id.FileList);
		String podcasts = new File(MyTunesApp.getExternalStorage(), "Podcasts").getPath();
		// The new folder is inserted before the add row.
		assertEquals(Arrays.asList(music, podcasts, folders.getString(R.string.add_folder)), rows(list));
		// a folder's context menu changes it, starting the picker there, or removes it
		contextItem(list, 0, 1);
		picker = shadowOf(folders).getNextStartedActivityForResult().intent;
		assertEquals(music, picker.getStringExtra("initial_folder"));
		shadowOf(folders).receiveResult(picker, Activity.RESULT_FIRST_USER, pick(picker, "Books"));
		String books = new File(MyTunesApp.getExternalStorage(), "Books").getPath();
		assertEquals(Arrays.asList(books, podcasts, folders.getString(R.string.add_folder)), rows(list));
		// Item 2 on row 1 removes Podcasts.
		contextItem(list, 1, 2);
		assertEquals(Arrays.asList(books, folders.getString(R.string.add_folder)), rows(list));
		folders.findViewById(R.id.ButtonOK).performClick();
		assertTrue(folders.isFinishing());
		// After OK only Books remains, both in the app's music paths and in the preference string.
		assertEquals(Arrays.asList(books), Arrays.asList(MyTunesApp.getMusicPaths()));
		assertEquals(books, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("tgo00667b5", null));
	}
}

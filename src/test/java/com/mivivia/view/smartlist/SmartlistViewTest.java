/*
 * Exercises the smartlist editor activity and the Smartlist model behind it. The UI tests open the
 * editor with an intent, tap rows of the condition list to get the rule dialog, set its spinners
 * and text fields, and press dialog buttons. The resulting SQL text, the options summary and the
 * saved playlist are then compared, including after reopening. The model tests build rules
 * directly, run them against an indexed test library through the song library's load, and collect
 * the titles through a shared callback map. The last test checks that editing is refused without
 * the full version.
 */
package com.mivivia.view.smartlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivivia.android.util.ErrorCallback;
import com.mivivia.music.index.IndexActions;
import com.mivivia.music.index.TestLibrary;
import com.mivivia.music.library.Playlist;
import com.mivivia.music.library.Song;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
import com.mivivia.mytunes.host.HostApp;
import com.mivivia.mytunes.host.MainWindow;
import com.mivivia.view.library.BrowseLibraryView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartlistViewTest {
	/**
	 * Results keyed by request name, holding the error when there is one and the data otherwise;
	 * run removes its entry so the same name can be awaited again.
	 */
	final Map<String, Object> done = new HashMap<>();
	final ErrorCallback callback = (name, data, e) -> done.put(name, e != null ? e : data);

	/** The editor as the smartlist entry starts it: request 1, with the playlist id of an existing one. */
	static SmartlistView open(int playlistId) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SmartlistView.class);
		// A negative id leaves the extra out, which opens the editor on a new smartlist.
		if (playlistId >= 0)
			i.putExtra("PlaylistId", playlistId);
		SmartlistView v = Robolectric.buildActivity(SmartlistView.class, i).setup().get();
		MainWindow.idle();
		return v;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static AlertDialog tap(SmartlistView v, int row) {
		ListView list = (ListView) v.findViewById(R.id.ConditionList);
		MainWindow.layout(list);
		// getChildAt needs the row to be laid out, which is why the list is laid out first; the
		// item id is passed as 0.
		list.performItemClick(list.getChildAt(row), row, 0);
		MainWindow.idle();
		return MainWindow.dialog();
	}

	/**
	 * field and operator are spinner positions; value and to fill the first and second value
	 * boxes.
	 */
	static void rule(SmartlistView v, int row, int field, int operator, String value, String to) {
		AlertDialog d = tap(v, row);
		((Spinner) d.findViewById(R.id.SpinnerField)).setSelection(field);
		((Spinner) d.findViewById(R.id.SpinnerCondition)).setSelection(operator);
		MainWindow.idle();
		((EditText) d.findViewById(R.id.EditValue)).setText(value);
		((EditText) d.findViewById(R.id.EditValue2)).setText(to);
		MainWindow.press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void editorBuildsRulesGroupsAndOptionsAndSavesThem() {
		SmartlistView v = open(-1);
		assertEquals(v.getString(R.string.smartlist), text(v, R.id.TextViewTitle));
		ListView list = (ListView) v.findViewById(R.id.ConditionList);
		// Row 0 is the top group; field 3 with operator 3 on "Rock" yields (genre = 'Rock').
		rule(v, 1, 3, 3, "Rock", "");
		// a rule on the date added, from a preset of the date dialog, inserted then deleted
		MainWindow.contextItem(list, 1, 4);
		AlertDialog d = tap(v, 2);
		((Spinner) d.findViewById(R.id.SpinnerField)).setSelection(10);
		((Spinner) d.findViewById(R.id.SpinnerCondition)).setSelection(5);
		MainWindow.idle();
		d.findViewById(R.id.ButtonCalendar).performClick();
		MainWindow.idle();
		ListView presets = (ListView) MainWindow.dialog().findViewById(R.id.DateCoices);
		MainWindow.layout(presets);
		// The second date preset, which the rule describes as "7 days", fills the value; the
		// dialog is then confirmed.
		presets.performItemClick(presets.getChildAt(1), 1, 0);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainWindow.idle();
		assertEquals("Date added is greater than \"7 days\"", v.smartlist.getItem(2).describe());
		// The relative date is turned into a number in the SQL, so only the part before the number
		// is compared.
		assertTrue(v.smartlist.buildString().startsWith("(genre = 'Rock') AND (date_added > 1"));
		// This context item on row 2 deletes the date rule, leaving the top group and the genre
		// rule.
		MainWindow.contextItem(list, 2, 6);
		assertEquals(2, list.getCount());
		MainWindow.contextItem(list, 0, 3); // add rule group: the group and its first rule
		MainWindow.contextItem(list, 2, 2); // add rule to the group
		// Five rows: top group, genre rule, the new group, its first rule and the added rule.
		assertEquals(5, list.getCount());
		// Operator 7 uses both value boxes and yields year BETWEEN 1990 AND 2000.
		rule(v, 3, 4, 7, "1990", "2000");
		rule(v, 4, 0, 3, "Bob", "");
		tap(v, 2);
		// Switching the group to "any" is what joins its two rules with OR.
		MainWindow.pick(1); // any
		v.findViewById(R.id.TextOptions).performClick();
		MainWindow.idle();
		d = MainWindow.dialog();
		((CheckBox) d.findViewById(R.id.CheckBoxLimit)).setChecked(true);
		((EditText) d.findViewById(R.id.EditLimit)).setText("2");
		((Spinner) d.findViewById(R.id.SpinnerSelectionCriteria)).setSelection(1);
		MainWindow.press(DialogInterface.BUTTON_POSITIVE);
		String sql = "(genre = 'Rock') AND ((year BETWEEN 1990 AND 2000) OR (artist = 'Bob'))";
		assertEquals(sql, v.smartlist.buildString());
		// The limit options do not appear in the SQL, so the options text is kept to compare after
		// reopening.
		String options = text(v, R.id.TextOptions);

		v.findViewById(R.id.ButtonSave).performClick(); // no name yet: asks for one
		MainWindow.idle();
		((EditText) MainWindow.dialog().findViewById(R.id.EditText)).setText(" Rocky ");
		MainWindow.press(DialogInterface.BUTTON_POSITIVE);
		MainWindow.waitFor(() -> "Rocky".equals(text(v, R.id.TextViewTitle)));
		int id = v.smartlist.getPlaylistId();
		assertEquals("[Rocky]", MyTunesApp.getLibraryQuery().getPlaylists().toString());

		// opened again from its file: the same rules and options
		SmartlistView again = open(id);
		assertEquals("Rocky", text(again, R.id.TextViewTitle));
		assertEquals(sql, again.smartlist.buildString());
		assertEquals(options, text(again, R.id.TextOptions));
	}

	@Test
	public void testHandsTheSmartlistOverAndCancelDropsIt() {
		SmartlistView v = open(-1);
		// The test button ends the editor with result code 2 and leaves the smartlist on the app.
		v.findViewById(R.id.ButtonTest).performClick();
		assertEquals(2, shadowOf(v).getResultCode());
		assertSame(v.smartlist, MyTunesApp.getSmartlist());
		SmartlistView other = open(-1);
		// A second editor opened while one is pending picks up the same smartlist object.
		assertSame(v.smartlist, other.smartlist);
		other.findViewById(R.id.ButtonCancel).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(other).getResultCode());
		assertNull(MyTunesApp.getSmartlist());
	}

	String run(Smartlist smartlist) {
		MyTunesApp.setSmartlist(smartlist);
		// The smartlist set on the app is what this load uses; the source string is passed as it
		// stands.
		MyTunesApp.getSongLibrary().loadSongs("playlist_songs|-99", null, callback, "load_songs");
		MainWindow.waitFor(() -> done.containsKey("load_songs"));
		return TestLibrary.titles((ArrayList) done.remove("load_songs"));
	}

	@Test
	public void smartlistSelectsItsSongsFromTheIndex() throws Exception {
		File music = HostApp.musicFolder();
		TestLibrary.mp3(music, "r1.mp3", "Ann", "A", "R1", "Rock", 1991, 1);
		TestLibrary.mp3(music, "r2.mp3", "Ann", "A", "R2", "Rock", 1995, 2);
		TestLibrary.mp3(music, "r3.mp3", "Bob", "B", "R3", "Rock", 1999, 1);
		TestLibrary.mp3(music, "r4.mp3", "Bob", "B", "R4", "Rock", 2005, 2);
		TestLibrary.mp3(music, "j1.mp3", "Cid", "C", "J1", "Jazz", 1995, 1);
		HostApp.mediaStore.scanFolder(music);
		new TestLibrary().index(1);
		// getSongs(null) lists the songs in this order, so ratings are assigned by position.
		int[] ratings = { 5, 5, 2, 4, 3 }; // J1, R1, R2, R3, R4
		ArrayList songs = MyTunesApp.getLibraryQuery().getSongs(null);
		for (int i = 0; i < ratings.length; i++)
			MyTunesApp.getIndexStore().setRating(((Song) songs.get(i)).getId(), ratings[i]);

		Smartlist sl = new Smartlist();
		sl.updateCondition(1, 3, 3, "Rock", null);
		sl.updateCondition(sl.addCondition(0), 4, 7, "1990", "2000");
		// Genre Rock with year 1990 to 2000 keeps R1 (1991), R2 (1995) and R3 (1999); R4 (2005)
		// and the jazz song are excluded.
		assertEquals("R1,R2,R3", run(sl));
		sl.setLimit(true, "2", 0, 1); // the two highest rated
		// Ratings R1 5, R2 2, R3 4: the two highest are R1 and R3.
		assertEquals("R1,R3", run(sl));

		// a group of "all" narrows, the same group of "any" widens
		sl = new Smartlist();
		sl.updateCondition(1, 3, 3, "Rock", null);
		// addGroup returns the group's row, and its first rule is the next row.
		int group = sl.addGroup(0);
		sl.updateCondition(group + 1, 4, 7, "1990", "2000");
		sl.updateCondition(sl.addCondition(group), 0, 3, "Bob", null);
		((SmartlistGroup) sl.getItem(group)).setOperatorIndex(0);
		// With "all", the year range and artist Bob must both hold: only R3 (Bob, 1999) remains.
		assertEquals("R3", run(sl));
		((SmartlistGroup) sl.getItem(group)).setOperatorIndex(1);
		// With "any", either one is enough: R1, R2, R3 by year and R4 by Bob; J1 is still excluded
		// by the genre rule.
		assertEquals("R1,R2,R3,R4", run(sl));
	}

	@Test
	public void rulesSkipAnEmptyValueAndKeepTheTimeOfADate() {
		Smartlist sl = new Smartlist();
		sl.updateCondition(1, 3, 3, "Rock", null);
		// A rule with an empty value is left out of the SQL entirely.
		sl.updateCondition(sl.addCondition(0), 0, 3, "", null);
		assertEquals("(genre = 'Rock')", sl.buildString());
		// Calendar months start at 0, so this is 2 January 2020, 13:45, in the default time zone,
		// converted to seconds.
		long at = new java.util.GregorianCalendar(2020, 0, 2, 13, 45).getTimeInMillis() / 1000;
		sl.updateCondition(2, 10, 5, "1/2/2020 13:45", null);
		assertEquals("(genre = 'Rock') AND (date_added > " + at + ")", sl.buildString());
		// The 12-hour form of the same time must give the same seconds value.
		sl.updateCondition(2, 10, 5, "1/2/2020 1:45 PM", null);
		assertEquals("(genre = 'Rock') AND (date_added > " + at + ")", sl.buildString());
	}

	@Test
	public void smartlistEditingIsRefusedWithoutTheFullVersion() throws Exception {
		MainWindow w = MainWindow.start();
		BrowseLibraryView library = w.tab("library");
		Smartlist sl = new Smartlist();
		sl.setTitle("Rocky");
		// The smartlist is created directly through the index, since the editor itself is refused.
		IndexActions.createSmartlist(sl, library, callback, MyTunesApp.getLibraryQuery());
		MainWindow.waitFor(() -> done.containsKey("create_smartlist"));
		w.browser.selectLibraryDisplay(BrowseLibraryView.DISP_PLAYLISTS);
		ListView list = (ListView) library.findViewById(R.id.SongList);
		MainWindow.waitFor(() -> list.getCount() == 1);
		// the playlist's menu offers no smartlist editor, and the editor's entry refuses
		MainWindow.layout(list);
		list.showContextMenuForChild(list.getChildAt(0));
		MainWindow.idle();
		ListAdapter items = MainWindow.dialog().getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			assertFalse(((MenuItem) items.getItem(i)).getItemId() == 31);
		MainWindow.dialog().dismiss();
		// Calling the editor entry directly shows the refusal message and starts no activity.
		library.editSmartlist((Playlist) list.getItemAtPosition(0));
		MainWindow.idle();
		assertEquals(library.getString(R.string.smartlists_not_enabled),
				shadowOf(MainWindow.dialog()).getMessage().toString());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}

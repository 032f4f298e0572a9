/*
 * Opens the two preference activities through Robolectric, with no licence, and checks which
 * entries they offer and when each change reaches the app. A check box takes effect as soon as it
 * is tapped, while list and text values take effect only once the activity is paused and stopped.
 * Rows are clicked through the list view itself, so each preference runs its usual click handling
 * and opens its own dialog.
 */
package com.mivivia.view.preferences;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.host.MainWindow;
import com.mivivia.view.player.MyTunesPlayerView;
import com.mivivia.view.storage.MusicDirectoryView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The two preference screens, as an unlicensed user has them. */
@RunWith(RobolectricTestRunner.class)
public class PlayerPreferenceViewTest {

	/** Taps the row of the preference with the key, as a finger does. */
	static void tap(PreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		// The list is laid out first so the adapter rows can be built and clicked.
		MainWindow.layout(list);
		// Adapter items include rows that are not preferences; only a Preference whose key matches
		// is clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// A freshly built row view is passed as the clicked view, with the position
				// doubling as the id.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				MainWindow.idle();
				return;
			}
		}
		// Reaching the end of the list without a match fails the test and names the key.
		fail("no row " + key);
	}

	@Test
	public void liteScreenWithoutEffectsAndItsChangesReachThePlayer() throws Exception {
		// The player exists before the screen opens, so the check box change can reach it.
		MyTunesApp.getPlayer();
		ActivityController<PlayerPreferenceView> ac = Robolectric.buildActivity(PlayerPreferenceView.class).setup();
		PlayerPreferenceView screen = ac.get();
		// unlicensed: the lite screen, without the equalizer and bass boost entries
		assertNull(screen.findPreference("eq_group"));
		assertNull(screen.findPreference("we8h18zijv"));
		assertNotNull(screen.findPreference("hdibchum2e"));
		// a check box applies at once: the notification sounds are muted while playing
		assertFalse(MyTunesApp.getPlayer().shouldMuteNotifications());
		tap(screen, "njlshqtx96");
		assertTrue(MyTunesApp.getPlayer().shouldMuteNotifications());
		// a list applies when the screen stops: the player turns to landscape
		tap(screen, "3fvnv5ia3h");
		// The third entry of the list dialog stores the value "landscape".
		shadowOf(MainWindow.dialog()).clickOnItem(2);
		MainWindow.idle();
		assertEquals("landscape", ((ListPreference) screen.findPreference("3fvnv5ia3h")).getValue());
		// Pausing and stopping the activity applies list values; before that the orientation
		// setting is unchanged.
		ac.pause().stop();
		assertEquals(2, MyTunesApp.orientationSetting);
		// The agreement and startup message are marked done before the player view is built.
		MyTunesApp.setEulaAccepted(true);
		MyTunesApp.setStartupMessageShown(true);
		MyTunesPlayerView player = Robolectric.buildActivity(MyTunesPlayerView.class).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
	}

	@Test
	public void appScreenOffersThePlayersAndOpensTheMusicFolders() throws Exception {
		ActivityController<AppPreferenceView> ac = Robolectric.buildActivity(AppPreferenceView.class).setup();
		AppPreferenceView screen = ac.get();
		ListPreference players = (ListPreference) screen.findPreference("gjyix5bnsy");
		// Only one player entry value is offered: "mytunes".
		assertEquals(Arrays.asList("mytunes"), Arrays.asList(players.getEntryValues()).stream().map(Object::toString).toList());
		tap(screen, "tgo00667b5");
		Intent folders = shadowOf(screen).getNextStartedActivity();
		assertEquals(MusicDirectoryView.class.getName(), folders.getComponent().getClassName());
		// audio file types apply when the screen stops
		tap(screen, "tm7pafo6be");
		((android.preference.EditTextPreference) screen.findPreference("tm7pafo6be")).getEditText().setText("mp3,flac");
		MainWindow.press(android.content.DialogInterface.BUTTON_POSITIVE);
		// Confirming only stores the text; the audio file types change when the screen stops.
		assertFalse(MyTunesApp.isAudioFile("x.flac"));
		ac.pause().stop();
		assertTrue(MyTunesApp.isAudioFile("x.flac"));
	}
}

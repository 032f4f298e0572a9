/*
 * Holds process-wide player and skin options as static fields that loadSettings fills from shared
 * preferences. On first run it writes defaults for three groups of keys, each group guarded by one
 * marker key, so later loads read stored values. Buffer size, byte count and sample rate are
 * chosen together from three parallel tables by one stored index.
 */
package com.mivivia.view.player;

import android.content.SharedPreferences;

import com.mivivia.android.util.Utils;
import com.mivivia.mytunes.MyTunesApp;

public final class PlayerSettings 
{
	/**
	 * The three tables are indexed together, and index 1 supplies the initial field values.
	 * Example: index 2 gives 50, 18432 and 176400.
	 */
	private static final int[] bufferSizeOptions = {20, 40, 50, 60};
	private static final int[] bufferByteOptions = {13824, 13824, 18432, 23040};
	private static final int[] sampleRateOptions = {88200, 88200, 176400, 176400};
	
	public static boolean isEnabled = true;
	public static int bufferSize = bufferSizeOptions[1];
	public static int bufferBytes = bufferByteOptions[1];
	public static int sampleRate = sampleRateOptions[1];
	public static int startMode = 0;
	public static int currentMode = 0;
	public static int fadeInMs = 300;
	public static int crossfadeMs = 4000;
	public static boolean gapless = true;
	public static int fadeOutMs = 200;
	public static int bufferWaitMs = 500;
	public static boolean loopPlaylist = false;
	public static boolean randomize = false;
	public static boolean resumeLast = false;
	
	public static String skinName = "small";
	public static boolean showLibraryButton = true;
	public static boolean showSongListButton = true;
	public static boolean showBookmarksButton = true;

	public static boolean showProfilesButton = false;
	public static boolean showArtworkButton = false;
	public static boolean showRepeatButton = true;
	public static boolean showShuffleButton = false;
	public static boolean showEqualizerButton = false;
	public static boolean showSettingsButton = true;
	public static boolean showSleepTimerButton = false;
	
	public static boolean useRemoteControl = true;
	
	
	public static void loadSettings(SharedPreferences prefs) 
	{
		// A null argument falls back to the app's preferences.
		if (prefs == null) {
			prefs = MyTunesApp.getPrefs();
		}
		// Each block checks one key and, when it is absent, commits that key with its group's
		// defaults, so each block writes only once per preference store.
		if (! prefs.contains("ywkqdmu1gy")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("ywkqdmu1gy", "1");
			editor.putString("6oq1h8mcp6", "0");
			editor.putBoolean("x9xq1o8f8c", true);
			editor.commit();
		}
		if (! prefs.contains("uq3726qaex")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("uq3726qaex", MyTunesApp.computeSizeClass());
			editor.putBoolean("39jjv1hjcc", true);
			editor.putBoolean("xcee8bdixv", true);
			editor.putBoolean("flostxolbw", true);
			editor.putBoolean("fdpavzbtlz", false);
			editor.putBoolean("fg5z2n8zwv", false);
			editor.putBoolean("rce2w6wskt", true);
			editor.putBoolean("qf5gtscud2", false);
			// The default for this button depends on whether AudioEffectManager returns settings.
			editor.putBoolean("uklgrtla78", AudioEffectManager.getSettings() != null);
			editor.putBoolean("fr3wv7hdtl", true);
			editor.commit();
		}
		if (! prefs.contains("hdibchum2e")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("hdibchum2e", true);
			editor.putBoolean("3ma6lim0f3", false);
			editor.commit();
		}
		// These two are stored as strings, so they are parsed here with the same defaults the
		// initial block writes.
		int expertMode = Utils.parseIntOrDefault(prefs.getString("6oq1h8mcp6", "0"), 0);
		int bufferIndex = Utils.parseIntOrDefault(prefs.getString("ywkqdmu1gy", "1"), 1);
		gapless = prefs.getBoolean("x9xq1o8f8c", true);
		loopPlaylist = prefs.getBoolean("oq9ka1qbkm", false);
		randomize = prefs.getBoolean("t9qhril22q", false);
		resumeLast = prefs.getBoolean("zxax827oav", false);
		useRemoteControl = prefs.getBoolean("hdibchum2e", true);
		skinName = prefs.getString("uq3726qaex", "small");
		showLibraryButton = prefs.getBoolean("39jjv1hjcc", true);
		showSongListButton = prefs.getBoolean("xcee8bdixv", true);
		showBookmarksButton = prefs.getBoolean("flostxolbw", true);
		showProfilesButton = prefs.getBoolean("fdpavzbtlz", false);
		showArtworkButton = prefs.getBoolean("fg5z2n8zwv", false);
		showRepeatButton = prefs.getBoolean("rce2w6wskt", true);
		showShuffleButton = prefs.getBoolean("qf5gtscud2", false);
		showEqualizerButton = prefs.getBoolean("uklgrtla78", false);
		showSettingsButton = prefs.getBoolean("fr3wv7hdtl", true);
		showSleepTimerButton = prefs.getBoolean("3ma6lim0f3", false);
		// A stored index of 0 to 3 selects the same row from each table.
		bufferSize = bufferSizeOptions[bufferIndex];
		bufferBytes = bufferByteOptions[bufferIndex];
		sampleRate = sampleRateOptions[bufferIndex];
		// Both modes start from the stored value.
		startMode = expertMode;
		currentMode = expertMode;
	}

}

package com.mivivia.mytunes.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mivivia.music.index.MusicIndexService;
import com.mivivia.mytunes.BrowserView;
import com.mivivia.mytunes.MyTunesApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test driver for the main window: small tagged MP3 files in the music folder, BrowserView
 * started past the licence agreement and startup message, its tabs' activities, dialogs, and
 * waiting for background work.
 */
public final class MainWindow {
	public final ActivityController<BrowserView> controller;
	public final BrowserView browser;

	private MainWindow(Intent intent) {
		controller = Robolectric.buildActivity(BrowserView.class, intent).setup();
		browser = controller.get();
		idle();
	}

	/** Starts the main window as a user who has accepted the agreement and seen the message. */
	public static MainWindow start() {
		return start(new Intent(Intent.ACTION_MAIN));
	}

	public static MainWindow start(Intent intent) {
		MyTunesApp.setEulaAccepted(true);
		MyTunesApp.setStartupMessageShown(true);
		return new MainWindow(intent);
	}

	/** Writes an MP3 of a few silent frames with an ID3 tag and lets the MediaStore find it. */
	public static File song(String dir, String file, String artist, String album, String title, int year, int track)
			throws Exception {
		return song(dir, file, artist, album, title, year, track, "Pop");
	}

	public static File song(String dir, String file, String artist, String album, String title, int year, int track,
			String genre) throws Exception {
		File folder = new File(HostApp.musicFolder(), dir);
		folder.mkdirs();
		File f = new File(folder, file);
		try (FileOutputStream out = new FileOutputStream(f)) {
			byte[] frame = new byte[417];
			frame[0] = (byte) 0xFF;
			frame[1] = (byte) 0xFB;
			frame[2] = (byte) 0x90;
			frame[3] = (byte) 0x64;
			for (int i = 0; i < 12; i++)
				out.write(frame);
		}
		AudioFile audio = AudioFileIO.read(f);
		Tag tag = new ID3v24Tag();
		tag.setField(FieldKey.ARTIST, artist);
		tag.setField(FieldKey.ALBUM, album);
		tag.setField(FieldKey.TITLE, title);
		tag.setField(FieldKey.YEAR, Integer.toString(year));
		tag.setField(FieldKey.TRACK, Integer.toString(track));
		tag.setField(FieldKey.GENRE, genre);
		audio.setTag(tag);
		audio.commit();
		HostApp.mediaStore.scanFolder(folder);
		HostApp.tellDurations(folder);
		return f;
	}

	/** Builds the music index through its service, as the first-run prompt does. */
	public void buildIndex() {
		Intent start = new Intent(browser, MusicIndexService.class).putExtra("MusicIndexService_IndexingOperation", 1);
		Robolectric.buildService(MusicIndexService.class, start).create().startCommand(0, 1);
		waitFor(() -> !MyTunesApp.isNeverRebuilt() && !MyTunesApp.getIndexer().rebuildRunning.get());
	}

	public <T extends Activity> T tab(String tag) {
		browser.getTabHost().setCurrentTabByTag(tag);
		idle();
		@SuppressWarnings("unchecked")
		T a = (T) browser.getLocalActivityManager().getActivity(tag);
		return a;
	}

	/** The latest start of the given service, or null. */
	public static Intent startedService(Class<?> service) {
		Intent found = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName()))
				found = i;
		return found;
	}

	/** The latest started activity of the given class, or null. */
	public static Intent startedActivity(Class<?> activity) {
		Intent found = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName()))
				found = i;
		return found;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for at most 10 seconds. */
	public static void waitFor(BooleanSupplier condition) {
		waitFor(condition, 10);
	}

	/** Idles the main looper until the condition holds, for at most the given seconds. */
	public static void waitFor(BooleanSupplier condition, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The latest dialog still showing, progress dialogs aside. */
	public static AlertDialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog))
				return (AlertDialog) d;
		}
		return null;
	}

	/** The latest dialog still showing with the given title. */
	public static AlertDialog dialog(CharSequence title) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d.isShowing() && d instanceof AlertDialog && title.toString().equals(String.valueOf(shadowOf(d).getTitle())))
				return (AlertDialog) d;
		}
		return null;
	}

	/** Picks a row of the latest list dialog. */
	public static void pick(int row) {
		shadowOf(dialog()).clickOnItem(row);
		idle();
	}

	/** Presses a button of the latest dialog. */
	public static void press(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	/** Long-presses a list row and picks the context menu item with the given id. */
	public static void contextItem(ListView list, int row, int id) {
		layout(list);
		list.setSelection(row);
		layout(list);
		list.showContextMenuForChild(list.getChildAt(row - list.getFirstVisiblePosition()));
		idle();
		ListAdapter items = dialog().getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getItemId() == id) {
				pick(i);
				return;
			}
		}
		throw new AssertionError("no context menu item " + id);
	}

	/** Whether the options menu of the activity shows the item. */
	public static boolean hasMenuItem(Activity a, int id) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu.findItem(id) != null && menu.findItem(id).isVisible();
	}

	/** Picks an item of the activity's options menu, which must show it. */
	public static void menuItem(Activity a, int id) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		if (menu.findItem(id) == null || !menu.findItem(id).isVisible())
			throw new AssertionError("no menu item " + id);
		a.onOptionsItemSelected(menu.findItem(id));
		idle();
	}

	public static void layout(View v) {
		v.getRootView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.getRootView().layout(0, 0, 480, 800);
	}

	/** Drags a list row by its handle to a point of the window, as a finger does, in 20 ms steps. */
	public static void drag(ListView list, int row, int handleX, int toX, int toY) {
		layout(list);
		View child = list.getChildAt(row - list.getFirstVisiblePosition());
		int y = child.getTop() + child.getHeight() / 2;
		int[] loc = new int[2];
		list.getLocationInWindow(loc);
		long t = android.os.SystemClock.uptimeMillis();
		touch(list, t, 0, MotionEvent.ACTION_DOWN, handleX, y);
		touch(list, t, 20, MotionEvent.ACTION_MOVE, toX - loc[0], toY - loc[1]);
		touch(list, t, 40, MotionEvent.ACTION_UP, toX - loc[0], toY - loc[1]);
		idle();
	}

	private static void touch(ListView list, long down, int after, int action, int x, int y) {
		MotionEvent e = MotionEvent.obtain(down, down + after, action, x, y, 0);
		list.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The titles of the songs the launcher tab shows. */
	public List<String> launcherSongs() {
		ListView songs = (ListView) browser.getLocalActivityManager().getActivity("launcher").findViewById(com.mivivia.mytunes.R.id.SongList);
		waitFor(() -> songs.getAdapter() != null && songs.getAdapter().getCount() > 0);
		java.util.ArrayList<String> out = new java.util.ArrayList<>();
		for (int i = 0; i < songs.getAdapter().getCount(); i++)
			out.add(((com.mivivia.music.library.Song) songs.getAdapter().getItem(i)).getTitle());
		return out;
	}
}

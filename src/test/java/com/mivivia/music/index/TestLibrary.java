/*
 * Test helper that writes tagged MP3 files and runs the index service the way the app starts it.
 * It serves as both the indexing callback and the error callback. index starts indexing with
 * itself in both roles and finds the MusicIndexService intent among the started services. It then
 * runs that service under Robolectric and waits for the IndexRebuildComplete data and for the
 * service to stop itself. During the scan, setTrackCount samples the notification and the wake
 * lock, and isFinished passes cancel on to the run.
 */
package com.mivivia.music.index;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.mivivia.android.util.ErrorCallback;
import com.mivivia.music.library.Song;
import com.mivivia.mytunes.IndexingCallback;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.host.MainWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** Test library: small tagged MP3 files, and the index service run as the app starts it. */
public final class TestLibrary implements IndexingCallback, ErrorCallback {
	/**
	 * A test sets this to end an index run early; the run reads it through isFinished.
	 */
	public volatile boolean cancel;
	/**
	 * Holds the data from IndexRebuildComplete and stays null until it arrives, which is what
	 * index waits on.
	 */
	public final AtomicReference<Object> result = new AtomicReference<>();
	public ServiceController<MusicIndexService> service;
	/** The index notification and whether a wake lock was held, as seen while the scan ran. */
	public volatile Notification notice;
	public volatile boolean lockHeld;

	/** Writes a second of silent MPEG-1 layer III frames (128 kbps, 44.1 kHz) with an ID3 tag. */
	public static File mp3(File dir, String name, String artist, String album, String title, String genre,
			int year, int track) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		// Each of the 39 frames is 417 bytes. Only the four header bytes below are set, and the
		// rest of each frame stays zero.
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0xC4;
		try (FileOutputStream out = new FileOutputStream(f)) {
			for (int i = 0; i < 39; i++)
				out.write(frame);
		}
		// The frames are written first, then the file is read back with jaudiotagger and the tag
		// is set and committed to it.
		AudioFile audio = AudioFileIO.read(f);
		Tag tag = audio.getTagOrCreateAndSetDefault();
		tag.setField(FieldKey.ARTIST, artist);
		tag.setField(FieldKey.ALBUM, album);
		tag.setField(FieldKey.TITLE, title);
		tag.setField(FieldKey.GENRE, genre);
		tag.setField(FieldKey.YEAR, Integer.toString(year));
		tag.setField(FieldKey.TRACK, Integer.toString(track));
		audio.commit();
		return f;
	}

	/** Starts indexing of the given type as the app does and runs the service until it stops. */
	public Object index(int type) {
		// Clearing these lets one instance run index again without reading a value left from an
		// earlier run.
		result.set(null);
		notice = null;
		MyTunesApp.getIndexer().startIndexing(type, this, this);
		Intent intent;
		// Intents for other services are skipped until the one for MusicIndexService comes up.
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!intent.getComponent().getClassName().equals(MusicIndexService.class.getName()));
		assertEquals(type, intent.getIntExtra("MusicIndexService_IndexingOperation", 0));
		// The service is created and then given one start command, with flags 0 and start id 1.
		service = Robolectric.buildService(MusicIndexService.class, intent).create().startCommand(0, 1);
		// The result arrives through onError, and the service must also have stopped itself before
		// the test moves on.
		MainWindow.waitFor(() -> result.get() != null && shadowOf(service.get()).isStoppedBySelf());
		return result.get();
	}

	/** The titles of the songs, joined by commas. */
	public static String titles(ArrayList songs) {
		StringBuilder sb = new StringBuilder();
		// A comma goes before every title but the first, and an empty list gives an empty string.
		for (Object song : songs)
			sb.append(sb.length() > 0 ? "," : "").append(((Song) song).getTitle());
		return sb.toString();
	}

	/**
	 * Only the IndexRebuildComplete data is kept; the exception and any other names are ignored.
	 */
	public void onError(String name, Object data, Exception e) {
		if (name.equals("IndexRebuildComplete"))
			result.set(data);
	}

	public boolean isActive() {
		return true;
	}

	public void setStage(int stage) {
	}

	public void setPercent(int percent) {
	}

	/**
	 * The service calls this during the scan, so it is where the state of the run is sampled.
	 * notice keeps the last non-null notification 1, and lockHeld stays true once any call saw the
	 * lock held.
	 */
	public void setTrackCount(int trackCount) {
		Context app = RuntimeEnvironment.getApplication();
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		if (n != null)
			notice = n;
		lockHeld |= ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld();
	}

	/**
	 * Returning true stops the run, and MusicIndexServiceTest expects FALSE as the result then.
	 */
	public boolean isFinished() {
		return cancel;
	}
}

package com.mivivia.mytunes.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Environment;

import com.mivivia.android.util.BackgroundProcessor;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.stubs.MediaStoreProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jaudiotagger.audio.AudioFileIO;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part, nothing more: before MyTunesApp sets itself up, gives it what a device without
 * the full-version key app would give it. The licence service cannot be bound; the MediaStore is
 * the stand-in from stubs/, filled from the emulated external storage, where the audio files of the
 * folder named by -Dmusic are copied first; MediaPlayer is told each audio file's duration.
 */
public class HostApp extends MyTunesApp {
	public static final ComponentName LICENCE_SERVICE =
			new ComponentName("com.mivivia.mytunes.full", "com.mivivia.mytunes.full.AuthService");
	public static MediaStoreProvider mediaStore;
	private static final List<HostApp> APPS = new ArrayList<>();
	private static final Map<Field, Object> SETTINGS = new HashMap<>();

	@Override
	public void onCreate() {
		shadowOf(this).declareComponentUnbindable(LICENCE_SERVICE);
		String music = System.getProperty("music");
		if (music != null && music.length() > 0)
			copyTree(new File(music), musicFolder());
		mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		tellDurations(Environment.getExternalStorageDirectory());
		// A test JVM makes a new Application per test but keeps the app's statics: release them
		// as the app's own finalize does, so that this one sets up afresh.
		try {
			finalize();
			// The singletons that the app built on the previous Application, and the smartlist in
			// hand, go too, as in a new process; each Application is kept, so the JVM never
			// finalizes one in a later test.
			for (String name : new String[] { "searchIndex", "songLibrary", "libraryQuery", "indexer", "widgetHost",
					"smartlist" }) {
				Field f = MyTunesApp.class.getDeclaredField(name);
				f.setAccessible(true);
				f.set(null, null);
			}
			// The artwork cache is static: its store and memory copies go as a new process drops them.
			resetImageDb();
			getImageDb().close();
			getImageDb().memoryCache.clear();
			// The player with its worker thread too: its handler, media players and preference
			// listener belong to the previous Application.
			Field p = MyTunesApp.class.getDeclaredField("player");
			p.setAccessible(true);
			Object player = p.get(null);
			if (player != null) {
				Field w = player.getClass().getDeclaredField("worker");
				w.setAccessible(true);
				((BackgroundProcessor) w.get(player)).stop();
				p.set(null, null);
			}
		} catch (Throwable ignored) {
		}
		// The objects the screens hand over through the app (saved tab states, song lists) are
		// gone in a new process too.
		try {
			Field extras = MyTunesApp.class.getDeclaredField("extras");
			extras.setAccessible(true);
			((java.util.Map) extras.get(null)).clear();
			// The plain settings (flags, numbers, texts) start from their declared values, as in a
			// new process: the first-run defaults that loadPreferences writes are taken from them.
			for (Field f : MyTunesApp.class.getDeclaredFields()) {
				int m = f.getModifiers();
				if (!Modifier.isStatic(m) || Modifier.isFinal(m) || !(f.getType().isPrimitive() || f.getType() == String.class))
					continue;
				f.setAccessible(true);
				if (APPS.isEmpty())
					SETTINGS.put(f, f.get(null));
				else if (SETTINGS.containsKey(f))
					f.set(null, SETTINGS.get(f));
			}
		} catch (Throwable ignored) {
		}
		APPS.add(this);
		super.onCreate();
	}

	/** The default music folder of the app: Music on the external storage. */
	public static File musicFolder() {
		return new File(Environment.getExternalStorageDirectory(), "Music");
	}

	/** Tells MediaPlayer the duration of every audio file below dir, as the device would find it. */
	public static void tellDurations(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory()) {
				tellDurations(f);
				continue;
			}
			try {
				int ms = AudioFileIO.read(f).getAudioHeader().getTrackLength() * 1000;
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()),
						new ShadowMediaPlayer.MediaInfo(Math.max(ms, 1000), 0));
			} catch (Exception notAudio) {
			}
		}
	}

	private static void copyTree(File from, File to) {
		File[] files = from.listFiles();
		if (files == null)
			throw new IllegalArgumentException("No folder " + from);
		to.mkdirs();
		for (File f : files) {
			try {
				if (f.isDirectory())
					copyTree(f, new File(to, f.getName()));
				else
					Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}

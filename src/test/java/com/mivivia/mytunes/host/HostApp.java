package com.mivivia.mytunes.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Environment;

import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.stubs.MediaStoreProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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

	@Override
	public void onCreate() {
		shadowOf(this).declareComponentUnbindable(LICENCE_SERVICE);
		String music = System.getProperty("music");
		if (music != null && music.length() > 0)
			copyTree(new File(music), musicFolder());
		mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		tellDurations(Environment.getExternalStorageDirectory());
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

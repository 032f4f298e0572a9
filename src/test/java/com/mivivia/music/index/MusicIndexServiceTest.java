/*
 * Robolectric tests of the music index service, each run through TestLibrary.index, which starts
 * indexing as the app does and drives the service until it stops itself. Each test writes tagged
 * MP3 files under the host music folder. It scans some into the MediaStore and leaves others on
 * disk only. It then checks the value the run reports, the notification and wake lock seen while
 * it ran, and what the app's library query returns afterwards.
 */
package com.mivivia.music.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.mivivia.music.library.MediaStoreUtil;
import com.mivivia.music.library.Song;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
import com.mivivia.mytunes.host.HostApp;
import com.mivivia.mytunes.host.MainWindow;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MusicIndexServiceTest {
	/**
	 * Every test writes its songs here; scanFolder and the folder scans during indexing read from
	 * the same place.
	 */
	final File music = HostApp.musicFolder();
	final TestLibrary library = new TestLibrary();

	@Test
	public void rebuildIndexesTheMediaStoreAndTheMusicFolders() throws Exception {
		TestLibrary.mp3(music, "a1.mp3", "The Band", "First", "Alpha", "Rock", 1999, 1);
		TestLibrary.mp3(music, "a2.mp3", "The Band", "First", "Beta", "Rock", 1999, 2);
		try (FileOutputStream out = new FileOutputStream(new File(music, "folder.jpg"))) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Only a1 and a2 exist when the MediaStore scan runs, so c1, written after it, can be
		// found only by the index's own folder scan.
		HostApp.mediaStore.scanFolder(music);
		// on disk only: the folder scan finds it
		TestLibrary.mp3(new File(music, "sub"), "c1.mp3", "Cello", "Strings", "Gamma", "Classical", 2005, 1);
		// Before any index run the app reports that it has never rebuilt.
		assertTrue(MyTunesApp.isNeverRebuilt());

		// index returns the data of the IndexRebuildComplete callback, and TRUE here means the
		// full run completed.
		assertEquals(Boolean.TRUE, library.index(1));
		Context app = RuntimeEnvironment.getApplication();
		// The notice field is the last notification with id 1 that TestLibrary saw during the
		// scan, and its text must have the {max} placeholder filled in.
		assertEquals(app.getString(R.string.rebuilding_index), shadowOf(library.notice).getContentTitle());
		assertFalse(shadowOf(library.notice).getContentText().toString().contains("{max}"));
		// The notice must carry both the ongoing and no-clear flags.
		assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR,
				library.notice.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR));
		// Once the run is over, notification 1 is gone and the wake lock is released, although it
		// was seen held during the scan.
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
		assertTrue(library.lockHeld);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// the app now reads its own index
		assertFalse(MyTunesApp.isNeverRebuilt());
		MediaStoreUtil store = MyTunesApp.getLibraryQuery();
		// The Band is listed as "Band, The", which sorts before Cello.
		assertEquals("[Band, The, Cello]", store.getArtists(null).toString());
		assertEquals("Alpha,Beta", TestLibrary.titles(store.getSongs("artist|The Band")));
		assertEquals("[Strings]", store.getAlbums("artist|Cello").toString());
		Song gamma = (Song) store.getSongs("album|Strings").get(0);
		assertEquals("Gamma", gamma.getTitle());
		// Gamma was found on disk only, and the test expects its id above 900000000.
		assertTrue(gamma.getId() > 900000000);
		int albumId = ((Song) store.getSongs("title|Alpha").get(0)).getAlbumId();
		// The image for Alpha's album loads in the background, so the test polls until it is
		// present.
		MainWindow.waitFor(() -> MyTunesApp.getImage(albumId) != null);
	}

	@Test
	public void updateAddsNewSongsAndCleanupDropsVanishedOnes() throws Exception {
		// After a full index run, a3 is scanned in and a2 is deleted from disk. Update type 2 must
		// then add Delta and drop Beta, leaving Alpha,Delta.
		TestLibrary.mp3(music, "a1.mp3", "The Band", "First", "Alpha", "Rock", 1999, 1);
		File a2 = TestLibrary.mp3(music, "a2.mp3", "The Band", "First", "Beta", "Rock", 1999, 2);
		HostApp.mediaStore.scanFolder(music);
		library.index(1);
		TestLibrary.mp3(music, "a3.mp3", "The Band", "Second", "Delta", "Rock", 2001, 1);
		HostApp.mediaStore.scanFolder(music);
		assertTrue(a2.delete());

		assertEquals(Boolean.TRUE, library.index(2));
		assertEquals("Alpha,Delta", TestLibrary.titles(MyTunesApp.getLibraryQuery().getSongs(null)));
	}

	@Test
	public void selectedFolderScanThenFullRebuild() throws Exception {
		TestLibrary.mp3(music, "a1.mp3", "The Band", "First", "Alpha", "Rock", 1999, 1);
		HostApp.mediaStore.scanFolder(music);
		File sub = new File(music, "sub");
		TestLibrary.mp3(sub, "c1.mp3", "Cello", "Strings", "Gamma", "Classical", 2005, 1);
		// a chosen folder that is gone is passed over, and the scan goes on to the next
		MyTunesApp.setSelectedPaths(new String[] { new File(music, "gone").getPath(), sub.getPath() });

		// Type 9 indexes only the selected paths, so the index store holds just Gamma from sub.
		assertEquals(Boolean.TRUE, library.index(9));
		assertEquals("Gamma", TestLibrary.titles(MyTunesApp.getIndexStore().querySongs(null, null, "title", 0, null)));
		// Type 3 then brings Alpha in as well and clears the never-rebuilt flag.
		assertEquals(Boolean.TRUE, library.index(3));
		assertFalse(MyTunesApp.isNeverRebuilt());
		assertEquals("Alpha,Gamma", TestLibrary.titles(MyTunesApp.getLibraryQuery().getSongs(null)));
	}

	@Test
	public void cancelEndsTheRebuildUnfinished() throws Exception {
		TestLibrary.mp3(music, "a1.mp3", "The Band", "First", "Alpha", "Rock", 1999, 1);
		TestLibrary.mp3(music, "a2.mp3", "The Band", "First", "Beta", "Rock", 1999, 2);
		HostApp.mediaStore.scanFolder(music);
		// With cancel set, TestLibrary.isFinished returns true, so the run stops early. It reports
		// FALSE and leaves the never-rebuilt flag set.
		library.cancel = true;
		assertEquals(Boolean.FALSE, library.index(1));
		assertTrue(MyTunesApp.isNeverRebuilt());
	}

	@Test
	public void mediaScannerBroadcastStartsAnUpdateWhenAutoUpdateIsOn() {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric keeps no <data> of a manifest receiver's filter, so the volume's file Uri stays off
		Intent scanned = new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// While auto update is off, the broadcast starts no index service.
		app.sendBroadcast(scanned);
		MainWindow.idle();
		assertNull(indexService());
		// The flag is static, so finally resets it and later tests start with it off.
		MyTunesApp.autoUpdateIndex = true;
		try {
			app.sendBroadcast(scanned);
			MainWindow.idle();
			// The service started by the broadcast must carry operation 2.
			assertEquals(2, indexService().getIntExtra("MusicIndexService_IndexingOperation", 0));
		} finally {
			MyTunesApp.autoUpdateIndex = false;
		}
	}

	/**
	 * Drains the queue of started services until it reaches a MusicIndexService intent. Intents
	 * for other services are used up on the way, and null means none was started.
	 */
	private static Intent indexService() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (intent.getComponent().getClassName().equals(MusicIndexService.class.getName()))
				return intent;
		return null;
	}
}

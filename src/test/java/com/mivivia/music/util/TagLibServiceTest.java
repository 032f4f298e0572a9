/*
 * Reads MP3 and FLAC files built by TagFiles through TagFile and BaseMusicFile while MyTunesApp
 * hands out TagLibService, which it does with no preference changed. The first test checks text
 * fields, the track total, the POPM rating and counter, the gain and delays taken from iTunNORM
 * and iTunSMPB, and the exact artwork bytes. The second test changes fields, saves them with
 * saveTags, and reads them back through a new BaseMusicFile, including one case where saving must
 * fail.
 */
package com.mivivia.music.util;

import static com.mivivia.music.util.TagFiles.*;
import static org.junit.Assert.*;

import com.mivivia.mytunes.MyTunesApp;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The default tag store: the native library tagreader over TagLib, and what the songs make of it. */
@RunWith(RobolectricTestRunner.class)
public class TagLibServiceTest {
	private final File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tags");

	@Test
	public void readsTagsRatingsGainAndArtwork() throws Exception {
		// No preference is set here, so this is the reader MyTunesApp gives by default.
		assertTrue(MyTunesApp.getTagReader() instanceof TagLibService);
		// TRCK "2/10" gives both the track and totalTracks; the POPM body is an identifier, a 0
		// terminator, the rating byte 196 and a 4-byte counter of 7.
		File mp3 = mp3(new File(dir, "a.mp3"), "Night Drive", "The Testers", "Roads", text(3, "TYER", "2004"),
				text(3, "TRCK", "2/10"), frame(3, "POPM", "me@example", 0, 196, be(7, 4)),
				frame(3, "COMM", 0, "eng", "iTunNORM", 0, " 000003E8 00002710 000003E8 000003E8"),
				frame(3, "COMM", 0, "eng", "iTunSMPB", 0, " 00000000 00000210 000003C0 0000000000000000"),
				frame(3, "APIC", 0, "image/png", 0, 3, 0, PICTURE));
		TagFile file = new TagFile(mp3.getPath());
		BaseMusicFile tag = file.tag;
		assertTrue(tag.isValid());
		// Joined into one string, so a failure shows all five values at once.
		assertEquals("Night Drive|The Testers|Roads|2004|2", tag.getTitle() + "|" + tag.getArtist() + "|"
				+ tag.getAlbum() + "|" + tag.getYear() + "|" + tag.getTrack());
		assertEquals(10, tag.totalTracks);
		// Both COMM frames carry a description (iTunNORM, iTunSMPB), so neither counts as the user
		// comment.
		assertEquals("", tag.getComment());
		assertEquals(128, tag.getBitrate());
		// POPM 196 of 255 is 4 stars; its counter is the play count
		assertEquals(4, tag.getRating());
		assertEquals(7, tag.getPlayCount());
		// iTunNORM: the larger of 1000 and 10000 gives -10 dB; iTunSMPB gives the padding in hex
		assertEquals(-10f, tag.getTrackGain(), 0.001);
		// 0x210 = 528 and 0x3C0 = 960 are the second and third hex fields of iTunSMPB.
		assertEquals(0x210, tag.startDelay);
		assertEquals(0x3c0, tag.endDelay);
		assertEquals("tag", file.getArtworkPath());
		try (InputStream in = tag.getArtworkStream()) {
			// Stricter than TagReaderTest.assertPicture: the bytes must equal PICTURE exactly.
			assertArrayEquals(PICTURE, in.readAllBytes());
		}

		File flac = write(new File(dir, "b.flac"), "fLaC", flacBlock(0, false, streamInfo(44100 * 3)),
				flacBlock(4, false, vorbisComments("TITLE=Noon", "ARTIST=The Testers", "RATING=2",
						"REPLAYGAIN_TRACK_GAIN=-2.5 dB", "REPLAYGAIN_ALBUM_GAIN=-1.5 dB")),
				flacBlock(6, true, pictureBlock(PICTURE)), new byte[100]);
		tag = new TagFile(flac.getPath()).tag;
		assertEquals("Noon", tag.getTitle());
		assertEquals(2, tag.getRating());
		// 44100 × 3 samples at 44.1 kHz give 3 seconds.
		assertEquals(3, tag.getDuration());
		assertEquals(-2.5f, tag.getTrackGain(), 0.001);
		assertEquals(-1.5f, tag.getAlbumGain(), 0.001);
		try (InputStream in = tag.getArtworkStream()) {
			assertArrayEquals(PICTURE, in.readAllBytes());
		}
	}

	@Test
	public void writtenTagsReadBack() throws Exception {
		File mp3 = mp3(new File(dir, "w.mp3"), "Night Drive", "The Testers", "Roads",
				frame(3, "POPM", "me@example", 0, 196, be(7, 4)), frame(3, "COMM", 0, "eng", "iTunNORM", 0, " 000003E8 00002710"));
		BaseMusicFile tag = new BaseMusicFile(mp3);
		tag.setTitle("Day Drive");
		tag.setYear(2012);
		tag.setComment("new comment");
		// The second save, with no change made in between, returns false.
		assertTrue(tag.saveTags());
		assertFalse(tag.saveTags());

		tag = new BaseMusicFile(mp3);
		assertEquals("Day Drive|The Testers|Roads|2012|new comment", tag.getTitle() + "|" + tag.getArtist() + "|"
				+ tag.getAlbum() + "|" + tag.getYear() + "|" + tag.getComment());
		// The POPM and iTunNORM frames survive the rewrite, so rating and gain read back
		// unchanged.
		assertEquals(4, tag.getRating());
		assertEquals(-10f, tag.getTrackGain(), 0.001);
		// a file TagLib can't open is not written
		tag = new BaseMusicFile(new File(dir, "missing.mp3"));
		tag.setTitle("x");
		// The file was never created.
		assertFalse(tag.saveTags());
	}
}

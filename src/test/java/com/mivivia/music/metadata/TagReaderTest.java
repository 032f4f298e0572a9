/*
 * Checks that, once the preference "ioghdvx2np" is on, MyTunesApp hands out the Java TagReader,
 * and that TagFile then reads title, artist, album, year, track, genre, rating, play count,
 * ReplayGain, bitrate, duration and artwork from MP3, Ogg Vorbis, MP4, ASF and FLAC files built
 * byte by byte with TagFiles. Each test writes its files under the app's cache directory, reads
 * them back through TagFile and compares the resulting BaseMusicFile. The @Before step must run
 * before any read so the Java reader is active, and @After switches the preference off again.
 * Further cases cover APE and ID3v1 fallback, long or split tags, and truncated files.
 */
package com.mivivia.music.metadata;

import static com.mivivia.music.util.TagFiles.*;
import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.util.Base64;

import com.mivivia.music.util.BaseMusicFile;
import com.mivivia.music.util.TagFile;
import com.mivivia.mytunes.MyTunesApp;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Java tag readers, chosen by the preference "ioghdvx2np", as the songs see them. */
@RunWith(RobolectricTestRunner.class)
public class TagReaderTest {
	/**
	 * All tests write here; TagFiles.write creates the directory on first use, and a file written
	 * again under the same name is overwritten.
	 */
	private final File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tags");

	@Before
	public void useJavaReaders() {
		setJavaReaders(true);
		// Confirms the reload took effect; without it the assertions below could be passing
		// against the native reader instead.
		assertTrue(MyTunesApp.getTagReader() instanceof TagReader);
	}

	@After
	public void useNativeReader() {
		// Turns the flag off so that readers chosen after this test are the native one again.
		setJavaReaders(false);
	}

	private static void setJavaReaders(boolean on) {
		// commit() writes synchronously, unlike apply(), so loadPreferences on the next line
		// already sees the new value.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("ioghdvx2np", on).commit();
		// Reloading is what makes getTagReader reflect the stored flag, as the @Before assertion
		// checks.
		MyTunesApp.loadPreferences();
	}

	private static BaseMusicFile read(File file) {
		// The tags are in place once the TagFile constructor returns; only its tag field is used.
		return new TagFile(file.getPath()).tag;
	}

	/**
	 * The artist is not a parameter because every file in this class is written with "The
	 * Testers".
	 */
	private static void assertTags(BaseMusicFile tag, String title, String album, int year, int track, String genre, int stars) {
		// Checked first, so a failed read shows up as an invalid tag rather than as a confusing
		// null mismatch on the title.
		assertTrue(tag.isValid());
		assertEquals(title, tag.getTitle());
		assertEquals("The Testers", tag.getArtist());
		assertEquals(album, tag.getAlbum());
		assertEquals(year, tag.getYear());
		assertEquals(track, tag.getTrack());
		assertEquals(genre, tag.getGenre());
		assertEquals(stars, tag.getRating());
	}

	/**
	 * Only the PNG signature and a minimum length are required, so a reader may return the picture
	 * with more bytes than PICTURE holds.
	 */
	private static void assertPicture(BaseMusicFile tag) throws Exception {
		try (InputStream in = tag.getArtworkStream()) {
			byte[] b = in.readAllBytes();
			assertEquals("\u0089PNG", new String(b, 0, 4, "ISO-8859-1"));
			assertTrue(b.length >= PICTURE.length);
		}
	}

	@Test
	public void readsEachFormat() throws Exception {
		// ID3v2.4: the long comment comes first, so its synchsafe frame size (and the tag's) must be
		// read right for the frames after it to be found
		String comment = "rating=4 playcount=12 " + "x".repeat(200);
		// Worked size: the COMM body is 1 + 3 + 1 + 222 = 227 bytes, which synchsafe writes as
		// 0,0,1,0x63; the same value read as plain big-endian would come out as 0x01E3 = 483,
		// skipping the frames that follow.
		File mp3 = write(new File(dir, "a.mp3"), id3v2(4, frame(4, "COMM", 0, "eng", 0, comment),
				text(4, "TIT2", "Night Drive"), text(4, "TPE1", "The Testers"), text(4, "TALB", "Roads"),
				text(4, "TDRC", "2010-05-01"), text(4, "TRCK", "3/12"), text(4, "TCON", "(17)"),
				frame(4, "TXXX", 0, "REPLAYGAIN_TRACK_GAIN", 0, "-6.50 dB"),
				frame(4, "APIC", 0, "image/png", 0, 3, 0, PICTURE)), mpegFrames(20));
		BaseMusicFile tag = read(mp3);
		// "(17)" in TCON comes back as "Rock", "3/12" gives track 3, and the year comes from the
		// leading digits of TDRC; rating 4 and the play count 12 are taken from the comment text.
		assertTags(tag, "Night Drive", "Roads", 2010, 3, "Rock", 4);
		assertEquals(12, tag.getPlayCount());
		assertEquals(-6.5f, tag.getTrackGain(), 0.001);
		// 128 is the rate that mpegFrames writes into every frame header.
		assertEquals(128, tag.getBitrate());
		// APIC body: text encoding 0, the MIME type, a 0 terminator, picture type 3, an empty
		// description, then the bytes.
		assertPicture(tag);

		// The first page carries the identification packet with a nominal bitrate of 128000 bit/s,
		// which getBitrate reports as 128.
		File ogg = write(new File(dir, "b.ogg"),
				oggPage(0, cat(1, "vorbis", le(0, 4), 2, le(44100, 4), le(0, 4), le(128000, 4), le(0, 4), 0xb8, 1)),
				oggPage(1, cat(3, "vorbis", vorbisComments("TITLE=Sunrise", "ARTIST=The Testers", "ALBUM=Morning",
						"GENRE=Jazz", "DATE=2011", "TRACKNUMBER=7", "IRATING=60", "REPLAYGAIN_TRACK_GAIN=-6.5 dB",
						"METADATA_BLOCK_PICTURE=" + Base64.encodeToString(pictureBlock(PICTURE), Base64.NO_WRAP)), 1)));
		tag = read(ogg);
		// IRATING=60 comes out as 3 stars.
		assertTags(tag, "Sunrise", "Morning", 2011, 7, "Jazz", 3);
		assertEquals(128, tag.getBitrate());
		assertEquals(-6.5f, tag.getTrackGain(), 0.001);
		assertPicture(tag);

		// MP4 genres count from 1: 18 is ID3 genre 17
		File m4a = write(new File(dir, "c.m4a"), mp4(item("\u00a9nam", 1, "Harbour"), item("\u00a9ART", 1, "The Testers"),
				item("\u00a9alb", 1, "Coast"), item("\u00a9day", 1, "2009"), item("trkn", 0, be(5, 4), be(12, 2), be(0, 2)),
				item("gnre", 0, be(18, 2)), item("\u00a9cmt", 1, "rating=3"),
				freeform("iTunSMPB", " 00000000 00000840 000001C0 0000000000000000"),
				freeform("replaygain_track_gain", "-7.0 dB"), item("covr", 14, PICTURE)));
		// Track 5 comes from the first 4 bytes of trkn (12 is the total), the rating 3 from the
		// ©cmt text, and the gain from the "----" item named replaygain_track_gain.
		tag = read(m4a);
		assertTags(tag, "Harbour", "Coast", 2009, 5, "Rock", 3);
		assertEquals(-7f, tag.getTrackGain(), 0.001);
		assertPicture(tag);

		// The five length fields are the byte sizes of the UTF-16 strings with their terminators:
		// "Evening" is 7×2+2 = 16, "The Testers" 11×2+2 = 24, and each empty string 2. The next
		// object's le(6, 2) counts its six fields.
		File wma = write(new File(dir, "d.wma"), asf(
				asfObject(guid("3326b2758e66cf11a6d900aa0062ce6c"), le(16, 2), le(24, 2), le(2, 2), le(2, 2), le(2, 2),
						utf16("Evening"), utf16("The Testers"), utf16(""), utf16(""), utf16("")),
				asfObject(guid("40a4d0d207e3d21197f000a0c95ea850"), le(6, 2), asfField("WM/AlbumTitle", 0, utf16("Dusk")),
						asfField("WM/TrackNumber", 3, le(9, 4)), asfField("WM/Genre", 0, utf16("Jazz")),
						asfField("WM/Year", 0, utf16("2005")), asfField("WM/SharedUserRating", 3, le(75, 4)),
						asfField("WM/Picture", 1, 3, le(PICTURE.length, 4), utf16("image/png"), utf16(""), PICTURE)),
				asfObject(guid("a1dcab8c47a9cf118ee400c00c205365"), new byte[16], le(0, 8), le(0, 8), le(0, 8),
						le(12340000000L, 8), le(0, 8), le(0, 8), le(0, 4), le(0, 4), le(0, 4), le(160000, 4))));
		tag = read(wma);
		// WM/SharedUserRating 75 comes out as 4 stars.
		assertTags(tag, "Evening", "Dusk", 2005, 9, "Jazz", 4);
		// 12340000000 divided by 10,000,000 gives the asserted 1234 seconds.
		assertEquals(1234, tag.getDuration());
		// The last field, 160000 bit/s, gives 160.
		assertEquals(160, tag.getBitrate());
		assertPicture(tag);

		// streamInfo gets 44100 × 3 = 132300 samples, so the duration at 44.1 kHz is 3 seconds;
		// the picture block has its last flag set, and the 100 zero bytes follow it.
		File flac = write(new File(dir, "e.flac"), "fLaC", flacBlock(0, false, streamInfo(44100 * 3)),
				flacBlock(4, false, vorbisComments("TITLE=Noon", "ARTIST=The Testers", "ALBUM=Day", "DATE=1999",
						"TRACKNUMBER=2/9", "GENRE=Pop", "RATING=5", "REPLAYGAIN_ALBUM_GAIN=-2.5 dB")),
				flacBlock(6, true, pictureBlock(PICTURE)), new byte[100]);
		tag = read(flac);
		assertTags(tag, "Noon", "Day", 1999, 2, "Pop", 5);
		assertEquals(3, tag.getDuration());
		assertEquals(-2.5f, tag.getAlbumGain(), 0.001);
		assertPicture(tag);
	}

	@Test
	public void apeAndId3v1FillOnlyWhatIsStillEmpty() throws Exception {
		// Each APE item is a 4-byte little-endian value length, 4 flag bytes, a NUL-terminated
		// key, then the value: "Ape Title" is 9 bytes and "-3.20 dB" is 8.
		byte[] items = cat(le(9, 4), le(0, 4), "Title", 0, "Ape Title", le(8, 4), le(0, 4), "REPLAYGAIN_TRACK_GAIN", 0, "-3.20 dB");
		// The size field counts the items plus the 32-byte footer, not the header; the item count
		// is 2.
		byte[] ape = cat("APETAGEX", le(2000, 4), le(items.length + 32, 4), le(2, 4), le(0xa0000000L, 4), new byte[8], items,
				"APETAGEX", le(2000, 4), le(items.length + 32, 4), le(2, 4), le(0x80000000L, 4), new byte[8]);
		// ID3v1.1: the byte before the last comment byte is 0, so the last one is the track; genre 17 is Rock
		File mp3 = write(new File(dir, "old.mp3"), id3v2(3, text(3, "TALB", "Evening")), mpegFrames(20), ape,
				id3v1("V1 Title", "The Testers", "V1 Album", "1998", "rating=2", 7, 17));
		BaseMusicFile tag = read(mp3);
		// Title comes from APE, since the ID3v2 tag has no TIT2, and album from ID3v2; year,
		// track, genre and rating come from ID3v1 only because no other tag has them, while
		// ID3v1's own title and album are ignored.
		assertTags(tag, "Ape Title", "Evening", 1998, 7, "Rock", 2);
		// The gain is present only in the APE tag.
		assertEquals(-3.2f, tag.getTrackGain(), 0.001);
	}

	@Test
	public void fullDatesTrackTotalsLongApeTagsAndPagesAcrossTheReadBuffer() throws Exception {
		// an APE tag longer than the last 1024 bytes searched for one: only its footer is there
		byte[] items = cat(le(1100, 4), le(0, 4), "Comment", 0, "x".repeat(1100));
		File m4a = write(new File(dir, "f.m4a"), mp4(item("\u00a9nam", 1, "Harbour"), item("\u00a9day", 1, "2009-04-01T07:00:00Z")),
				"APETAGEX", le(2000, 4), le(items.length + 32, 4), le(1, 4), le(0xa0000000L, 4), new byte[8], items,
				"APETAGEX", le(2000, 4), le(items.length + 32, 4), le(1, 4), le(0x80000000L, 4), new byte[8]);
		BaseMusicFile tag = read(m4a);
		// The trailing APE tag must not spoil the MP4 read, and the full timestamp in ©day must
		// still yield the year 2009.
		assertTrue(tag.isValid());
		assertEquals("Harbour", tag.getTitle());
		assertEquals(2009, tag.getYear());

		// the comments go on in a third page, whose header straddles byte 8192 of the file
		byte[] comments = cat(3, "vorbis", vorbisComments("COMMENT=" + "x".repeat(8100), "DATE=2011-06-01", "TRACKNUMBER=7/12"), 1);
		File ogg = write(new File(dir, "g.ogg"),
				oggPage(0, cat(1, "vorbis", le(0, 4), 2, le(44100, 4), le(0, 4), le(128000, 4), le(0, 4), 0xb8, 1)),
				oggPage(1, Arrays.copyOf(comments, 8063)), oggPage(2, Arrays.copyOfRange(comments, 8063, comments.length)));
		tag = read(ogg);
		assertEquals(2011, tag.getYear());
		// The year comes from the full date, and "7/12" gives track 7.
		assertEquals(7, tag.getTrack());
	}

	@Test
	public void aTruncatedFileHasNoTags() throws Exception {
		// the ID3v2 header claims more bytes than the file has
		File mp3 = write(new File(dir, "cut.mp3"), "ID3", 3, 0, 0, synchsafe(5000), text(3, "TIT2", "Lost"));
		// The reader itself returns null, and TagFile turns that into an invalid tag.
		assertNull(MyTunesApp.getTagReader().readTag(mp3.getPath()));
		assertFalse(read(mp3).isValid());
		// the ASF header object lists a second object that the file no longer has
		byte[] about = asfObject(guid("3326b2758e66cf11a6d900aa0062ce6c"), le(16, 2), le(24, 2), le(0, 2), le(0, 2), le(0, 2),
				utf16("Evening"), utf16("The Testers"));
		// The header says two objects follow, but copyOf keeps only its 30 bytes (16 GUID, 8 size,
		// 4 count, 2 reserved) plus the first object.
		File wma = write(new File(dir, "cut.wma"), Arrays.copyOf(asf(about, about), 30 + about.length));
		// The read runs on its own thread with a 30-second limit, so a read that never returns
		// fails the test instead of blocking the run.
		FutureTask<Boolean> valid = new FutureTask<>(() -> read(wma).isValid());
		new Thread(valid).start();
		assertFalse(valid.get(30, TimeUnit.SECONDS));
	}
}

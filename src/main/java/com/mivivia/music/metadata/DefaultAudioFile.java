package com.mivivia.music.metadata;

import com.mivivia.android.util.Utils;
import com.mivivia.music.util.FileTypes;
import com.mivivia.music.util.Genres;
import com.mivivia.music.util.PictureBlock;
import com.mivivia.music.util.TagInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

/**
 * Any file without a reader of its own: MP3 with ID3v2, ID3v1 and APE tags, FLAC with its
 * Vorbis comments and pictures, and the tags alone for the other types.
 * Tags read earlier win: ID3v2 or FLAC comments, then APE, then ID3v1.
 * @see AudioFile
 * @see AudioFileLoader
 */
public final class DefaultAudioFile extends AudioFile {
	/** ID3v1 genre names, indexed by genre number */
	public static final String[] GENRES = Genres.toArray();

	/** MPEG audio bitrates in kbit/s: [MPEG 1, MPEG 2/2.5][layer I, II, III][bitrate index] */
	private static final int[][][] BITRATES = {
		{
			{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
			{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
		},
		{
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}
		}
	};

	/** MPEG audio sample rates: [MPEG 1, MPEG 2, MPEG 2.5][rate index] */
	private static final int[][] SAMPLE_RATES = {
		{44100, 48000, 32000}, {22050, 24000, 16000}, {11025, 12000, 8000}
	};

	/** Bytes searched for the first MPEG frame after the ID3v2 tag */
	private static final int FRAME_SEARCH = 16384;

	private RandomAccessFile raf = null;
	private String fileExt = null;
	private PictureBlock coverArt = null;
	private int totalTracks = 0;

	public DefaultAudioFile(File file)
	{
		this.file = file;

		if (!this.parsed) {
			this.fileLength = this.file.length();
			this.fileExt = Utils.getExtension(this.file).toLowerCase();

			try
			{
				this.raf = new RandomAccessFile(this.file, "r");
				long audioStart = readId3v2();

				byte[] marker = new byte[4];
				this.raf.seek(audioStart);
				if (this.raf.read(marker, 0, 4) == 4 && new String(marker, "ISO-8859-1").equals("fLaC")) {
					readFlac();
				}
				else if (FileTypes.getFileType(this.fileExt) == TagInfo.FILE_TYPE_MPEG) {
					readMpegHeader(audioStart);
				}

				readApeTag();
				readId3v1();
				this.valid = true;
			}
			catch (Exception ex) {
				this.valid = false;
				this.error = ex;
			}
			finally {
				if (this.raf != null) {
					try {
						this.raf.close();
					}
					catch (Exception e) {
						/**/
					}
				}
			}
			this.parsed = true;
		}
	}

	/**
	 * Reads an ID3v2 tag (versions 2.2 to 2.4) at the start of the file.
	 * @return the offset of the first byte after the tag, 0 if there is none
	 * @throws IOException
	 */
	private long readId3v2()
			throws IOException
	{
		byte[] header = new byte[10];

		this.raf.seek(0);
		if (this.raf.read(header, 0, 10) < 10 || header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
			return 0;
		}

		int version = header[3];
		int flags = header[5] & 0xff;
		long size = decodeSynchsafe32(header[6], header[7], header[8], header[9]);
		if (size > this.fileLength - 10) {
			throw new IOException("ID3v2 tag length exceeds file bounds");
		}
		byte[] tag = new byte[(int) size];
		this.raf.readFully(tag);

		// before 2.4, the unsynchronisation flag applies to the whole tag
		if ((flags & 0x80) != 0 && version < 4) {
			tag = resync(tag, 0, tag.length);
		}

		int p = 0;
		if ((flags & 0x40) != 0 && version == 3) {
			p = (int) decodeUInt32(tag[0], tag[1], tag[2], tag[3]) + 4;
		}
		else if ((flags & 0x40) != 0 && version == 4) {
			p = (int) decodeSynchsafe32(tag[0], tag[1], tag[2], tag[3]);
		}

		int headerLen = version == 2 ? 6 : 10;
		while (p >= 0 && p + headerLen <= tag.length) {
			String id;
			int frameSize;
			int frameFlags = 0;

			if (version == 2) {
				id = v22FrameId(new String(tag, p, 3, "ISO-8859-1"));
				frameSize = ((tag[p + 3] & 0xff) << 16) + decodeUInt16(tag[p + 4], tag[p + 5]);
			}
			else {
				id = new String(tag, p, 4, "ISO-8859-1");
				frameSize = (int) (version == 4
						? decodeSynchsafe32(tag[p + 4], tag[p + 5], tag[p + 6], tag[p + 7])
						: decodeUInt32(tag[p + 4], tag[p + 5], tag[p + 6], tag[p + 7]));
				frameFlags = decodeUInt16(tag[p + 8], tag[p + 9]);
			}

			// padding, or a frame that does not fit, ends the tag
			if (tag[p] == 0 || frameSize <= 0 || frameSize > tag.length - p - headerLen) {
				break;
			}
			p += headerLen;

			// compressed or encrypted frames are skipped
			boolean packed = version == 4 ? (frameFlags & 0x0c) != 0 : (frameFlags & 0xc0) != 0;
			if (!packed) {
				byte[] data = new byte[frameSize];
				System.arraycopy(tag, p, data, 0, frameSize);
				if (version == 4 && ((frameFlags & 0x02) != 0 || (flags & 0x80) != 0)) {
					data = resync(data, 0, data.length);
				}
				int start = version == 4 && (frameFlags & 0x01) != 0 ? 4 : 0;
				try {
					applyFrame(id, data, start, version);
				}
				catch (Exception ex) {
					/**/
				}
			}
			p += frameSize;
		}

		return 10 + size + ((flags & 0x10) != 0 && version == 4 ? 10 : 0);
	}

	/**
	 * Maps the three-letter frame names of ID3v2.2 to their later names.
	 */
	private static String v22FrameId(String id)
	{
		final String[] names = {
			"TT2", "TIT2", "TP1", "TPE1", "TAL", "TALB", "TYE", "TYER", "TRK", "TRCK", "TCO", "TCON",
			"COM", "COMM", "TXX", "TXXX", "POP", "POPM", "PIC", "APIC"
		};
		for (int i = 0; i < names.length; i += 2) {
			if (names[i].equals(id)) {
				return names[i + 1];
			}
		}
		return id;
	}

	/**
	 * Applies one ID3v2 frame.
	 * @param id frame name
	 * @param b frame data
	 * @param p offset of the frame content in b
	 * @param version ID3v2 major version
	 */
	private void applyFrame(String id, byte[] b, int p, int version)
			throws UnsupportedEncodingException
	{
		int end = b.length;

		if (id.equals("TIT2")) {
			this.title = readText(b, p, end);
		}
		else if (id.equals("TPE1")) {
			this.artist = readText(b, p, end);
		}
		else if (id.equals("TALB")) {
			this.album = readText(b, p, end);
		}
		else if (id.equals("TYER") || id.equals("TDRC")) {
			this.year = leadingInt(readText(b, p, end));
		}
		else if (id.equals("TRCK")) {
			setTrack(readText(b, p, end));
		}
		else if (id.equals("TCON")) {
			this.genre = genreName(readText(b, p, end));
		}
		else if (id.equals("COMM")) {
			// encoding, language, description, text
			int enc = b[p];
			int desc = p + 4;
			int text = skipString(b, desc, end, enc);
			String name = decode(b, desc, text, enc);
			String value = decode(b, text, end, enc);
			if (name.equalsIgnoreCase("iTunSMPB")) {
				parseITunesInfo(value);
			}
			else if (name.equalsIgnoreCase("iTunNORM")) {
				putTagField("iTunNORM", value);
			}
			else if (this.comment.length() == 0 && !name.startsWith("iTun")) {
				this.comment = value;
				this.rating.parseMetadata(this.comment);
			}
		}
		else if (id.equals("TXXX")) {
			int enc = b[p];
			int value = skipString(b, p + 1, end, enc);
			String name = decode(b, p + 1, value, enc);
			if (name.toLowerCase().startsWith("replaygain") || name.toLowerCase().startsWith("rg_")) {
				putTagField(name.toUpperCase(), decode(b, value, end, enc));
			}
		}
		else if (id.equals("POPM")) {
			// e-mail, rating 0-255, play counter of any length
			int r = skipString(b, p, end, 0);
			if (r < end) {
				this.rating.setPopmRating(b[r] & 0xff);
				long count = 0;
				for (int i = r + 1; i < end; i++) {
					count = (count << 8) + (b[i] & 0xff);
				}
				this.playCount = (int) count;
			}
		}
		else if (id.equals("APIC")) {
			// encoding, MIME type (2.2: 3-letter format), picture type, description, data
			int enc = b[p];
			String mimeType;
			int q;
			if (version == 2) {
				String format = new String(b, p + 1, 3, "ISO-8859-1");
				mimeType = format.equalsIgnoreCase("PNG") ? "image/png" : "image/jpeg";
				q = p + 4;
			}
			else {
				q = skipString(b, p + 1, end, 0);
				mimeType = decode(b, p + 1, q, 0);
			}
			int pictureType = b[q] & 0xff;
			int data = skipString(b, q + 1, end, enc);
			// the front cover wins over any other picture
			if (data < end && (this.coverArt == null || (pictureType == 3 && this.coverArt.pictureType != 3))) {
				PictureBlock picture = new PictureBlock(b, data, end - data);
				picture.mimeType = mimeType;
				picture.pictureType = pictureType;
				picture.description = decode(b, q + 1, data, enc);
				this.coverArt = picture;
			}
		}
	}

	/**
	 * Reads the stream header and the comment and picture blocks of a FLAC file. The file
	 * position must be just past the "fLaC" marker.
	 * @throws IOException
	 */
	private void readFlac()
			throws IOException
	{
		boolean last = false;
		byte[] header = new byte[4];

		while (!last) {
			this.raf.readFully(header);
			last = (header[0] & 0x80) != 0;
			int type = header[0] & 0x7f;
			int len = ((header[1] & 0xff) << 16) + decodeUInt16(header[2], header[3]);
			long next = this.raf.getFilePointer() + len;
			if (next > this.fileLength) {
				throw new IOException("FLAC block length exceeds file bounds");
			}

			if (type == 0 || type == 4 || type == 6) {
				byte[] block = new byte[len];
				this.raf.readFully(block);
				if (type == 0) {
					// STREAMINFO: 20 bits sample rate, 3 bits channels, 5 bits sample size, 36 bits samples
					this.sampleRate = ((block[10] & 0xff) << 12) + ((block[11] & 0xff) << 4) + ((block[12] & 0xff) >> 4);
					long samples = ((long) (block[13] & 0x0f) << 32) + decodeUInt32(block[14], block[15], block[16], block[17]);
					if (this.sampleRate > 0 && samples > 0) {
						this.durationMs = (int) (samples * 1000 / this.sampleRate);
						this.bitrate = (int) (this.fileLength * 8 / this.durationMs);
					}
				}
				else if (type == 4) {
					readVorbisComments(block);
				}
				else if (this.coverArt == null) {
					this.coverArt = PictureBlock.parse(block);
				}
			}
			this.raf.seek(next);
		}
	}

	/**
	 * Applies the comments of a FLAC VORBIS_COMMENT block (little-endian lengths).
	 * @param b the block
	 */
	private void readVorbisComments(byte[] b)
			throws UnsupportedEncodingException
	{
		int p = (int) decodeUInt32(b[3], b[2], b[1], b[0]) + 4;
		int count = (int) decodeUInt32(b[p + 3], b[p + 2], b[p + 1], b[p]);
		p += 4;

		for (int i = 0; i < count && p + 4 <= b.length; i++) {
			int len = (int) decodeUInt32(b[p + 3], b[p + 2], b[p + 1], b[p]);
			p += 4;
			if (len < 0 || len > b.length - p) {
				break;
			}
			String field = new String(b, p, len, "UTF-8");
			p += len;

			int eq = field.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			String key = field.substring(0, eq).trim();
			String value = field.substring(eq + 1).trim();
			try {
				if (key.equalsIgnoreCase("title")) {
					this.title = value;
				}
				else if (key.equalsIgnoreCase("artist")) {
					this.artist = value;
				}
				else if (key.equalsIgnoreCase("album")) {
					this.album = value;
				}
				else if (key.equalsIgnoreCase("genre")) {
					this.genre = value;
				}
				else if (key.equalsIgnoreCase("comment")) {
					this.comment = value;
					if (this.rating.getStars() <= 0) {
						this.rating.parseMetadata(this.comment);
					}
				}
				else if (key.equalsIgnoreCase("date")) {
					this.year = leadingInt(value);
				}
				else if (key.equalsIgnoreCase("tracknumber")) {
					setTrack(value);
				}
				else if (key.equalsIgnoreCase("irating")) {
					this.rating.setIRating(Integer.parseInt(value));
				}
				else if (key.equalsIgnoreCase("rating")) {
					this.rating.setRating(Integer.parseInt(value));
				}
				else if (key.toLowerCase().startsWith("replaygain") || key.toLowerCase().startsWith("rg_")) {
					putTagField(key.toUpperCase(), value);
				}
			}
			catch (Exception ex) {
				/**/
			}
		}
	}

	/**
	 * Finds the first MPEG audio frame and takes the bitrate, sample rate and duration from it,
	 * from its Xing/Info or VBRI header when there is one, and the encoder delay and padding
	 * from a LAME header.
	 * @param start offset of the audio data
	 * @throws IOException
	 */
	private void readMpegHeader(long start)
			throws IOException
	{
		byte[] b = new byte[FRAME_SEARCH];

		this.raf.seek(start);
		int n = this.raf.read(b, 0, FRAME_SEARCH);

		for (int i = 0; i + 4 <= n; i++) {
			if ((b[i] & 0xff) != 0xff || (b[i + 1] & 0xe0) != 0xe0) {
				continue;
			}
			int version = (b[i + 1] >> 3) & 3;     // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
			int layer = (b[i + 1] >> 1) & 3;       // 3: layer I, 2: layer II, 1: layer III
			int bitrateIndex = (b[i + 2] >> 4) & 0x0f;
			int rateIndex = (b[i + 2] >> 2) & 3;
			if (version == 1 || layer == 0 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
				continue;
			}

			boolean mpeg1 = version == 3;
			int kbps = BITRATES[mpeg1 ? 0 : 1][3 - layer][bitrateIndex];
			int samplesPerFrame = layer == 3 ? 384 : (layer == 1 && !mpeg1) ? 576 : 1152;
			boolean mono = ((b[i + 3] >> 6) & 3) == 3;
			this.sampleRate = SAMPLE_RATES[mpeg1 ? 0 : version == 2 ? 1 : 2][rateIndex];
			this.bitrate = kbps;

			long frames = 0;
			int xing = i + 4 + (mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17));
			int vbri = i + 36;
			if (xing + 8 <= n && (new String(b, xing, 4, "ISO-8859-1").equals("Xing") || new String(b, xing, 4, "ISO-8859-1").equals("Info"))) {
				// "Info" marks a constant bitrate file
				this.variableBitrate = b[xing] == 'X';
				long flags = decodeUInt32(b[xing + 4], b[xing + 5], b[xing + 6], b[xing + 7]);
				int p = xing + 8;
				if ((flags & 1) != 0 && p + 4 <= n) {
					frames = decodeUInt32(b[p], b[p + 1], b[p + 2], b[p + 3]);
					p += 4;
				}
				p += ((flags & 2) != 0 ? 4 : 0) + ((flags & 4) != 0 ? 100 : 0) + ((flags & 8) != 0 ? 4 : 0);
				if (p + 24 <= n && new String(b, p, 4, "ISO-8859-1").equals("LAME")) {
					// 12 bits encoder delay, 12 bits padding, in samples
					this.encoder = "LAME";
					this.startPadding = ((b[p + 21] & 0xff) << 4) + ((b[p + 22] & 0xff) >> 4);
					this.endPadding = ((b[p + 22] & 0x0f) << 8) + (b[p + 23] & 0xff);
				}
			}
			else if (vbri + 18 <= n && new String(b, vbri, 4, "ISO-8859-1").equals("VBRI")) {
				this.variableBitrate = true;
				frames = decodeUInt32(b[vbri + 14], b[vbri + 15], b[vbri + 16], b[vbri + 17]);
			}

			long audioLength = this.fileLength - start - i;
			if (frames > 0) {
				this.durationMs = (int) (frames * samplesPerFrame * 1000 / this.sampleRate);
				if (this.durationMs > 0) {
					this.bitrate = (int) (audioLength * 8 / this.durationMs);
				}
			}
			else {
				this.durationMs = (int) (audioLength * 8 / kbps);
			}
			break;
		}
	}

	/**
	 * Reads an APE tag (with header) from the last 1024 bytes and fills the fields still empty.
	 * @throws IOException
	 */
	private void readApeTag()
			throws IOException
	{
		int n = (int) Math.min(this.fileLength, 1024);
		long offset = this.fileLength - n;
		byte[] b = new byte[1024];

		this.raf.seek(offset);
		this.raf.readFully(b, 0, n);
		try {
			this.apeTag = findApeTag(b, offset);
		}
		catch (IndexOutOfBoundsException ex) {
			// a tag cut off by the end of the buffer
			this.apeTag = null;
		}

		if (this.apeTag != null) {
			if (this.title.length() == 0) {
				this.title = apeItem("Title");
			}
			if (this.artist.length() == 0) {
				this.artist = apeItem("Artist");
			}
			if (this.album.length() == 0) {
				this.album = apeItem("Album");
			}
			if (this.genre.length() == 0) {
				this.genre = apeItem("Genre");
			}
			if (this.year <= 0) {
				this.year = leadingInt(apeItem("Year"));
			}
			if (this.track <= 0) {
				setTrack(apeItem("Track"));
			}
			if (this.comment.length() == 0) {
				this.comment = apeItem("Comment");
				this.rating.parseMetadata(this.comment);
			}
		}
	}

	/**
	 * Get an APE item, its key matched regardless of case.
	 * @return the value, or "" if the item does not exist
	 */
	private String apeItem(String key)
	{
		if (this.apeTag.items != null) {
			Enumeration keys = this.apeTag.items.keys();
			while (keys.hasMoreElements()) {
				String k = (String) keys.nextElement();
				if (k.equalsIgnoreCase(key)) {
					return ((String) this.apeTag.items.get(k)).trim();
				}
			}
		}
		return "";
	}

	/**
	 * Reads an ID3v1 (or 1.1) tag from the last 128 bytes and fills the fields still empty.
	 * @throws IOException
	 */
	private void readId3v1()
			throws IOException
	{
		if (this.fileLength < 128) {
			return;
		}
		byte[] b = new byte[128];

		this.raf.seek(this.fileLength - 128);
		this.raf.readFully(b);
		if (b[0] != 'T' || b[1] != 'A' || b[2] != 'G') {
			return;
		}

		if (this.title.length() == 0) {
			this.title = decode(b, 3, 33, 0);
		}
		if (this.artist.length() == 0) {
			this.artist = decode(b, 33, 63, 0);
		}
		if (this.album.length() == 0) {
			this.album = decode(b, 63, 93, 0);
		}
		if (this.year <= 0) {
			this.year = leadingInt(decode(b, 93, 97, 0));
		}
		// ID3v1.1: a zero byte before the last comment byte makes that byte the track number
		boolean v11 = b[125] == 0 && b[126] != 0;
		if (this.comment.length() == 0) {
			this.comment = decode(b, 97, v11 ? 125 : 127, 0);
			this.rating.parseMetadata(this.comment);
		}
		if (this.track <= 0 && v11) {
			this.track = b[126] & 0xff;
		}
		int g = b[127] & 0xff;
		if (this.genre.length() == 0 && g < GENRES.length) {
			this.genre = GENRES[g];
		}
	}

	/**
	 * Sets track and total tracks from "n" or "n/total".
	 */
	private void setTrack(String s)
	{
		this.track = leadingInt(s);
		int slash = s.indexOf('/');
		if (slash >= 0) {
			this.totalTracks = leadingInt(s.substring(slash + 1));
		}
	}

	/**
	 * Genre from a name, a number or "(number)" ("(number)name" gives the name).
	 */
	private static String genreName(String s)
	{
		String n = s;
		int close = n.indexOf(')');
		if (n.startsWith("(") && close > 0) {
			if (close + 1 < n.length()) {
				return n.substring(close + 1).trim();
			}
			n = n.substring(1, close);
		}
		try {
			int g = Integer.parseInt(n.trim());
			if (g >= 0 && g < GENRES.length) {
				return GENRES[g];
			}
		}
		catch (NumberFormatException ex) {
			/**/
		}
		return s;
	}

	/**
	 * The number the text starts with: "2010-05-01" gives 2010, "3/12" gives 3, "" gives 0.
	 */
	static int leadingInt(String s)
	{
		int val = 0;
		String t = s.trim();
		for (int i = 0; i < t.length() && i < 9 && Character.isDigit(t.charAt(i)); i++) {
			val = val * 10 + (t.charAt(i) - '0');
		}
		return val;
	}

	/**
	 * Text of an ID3v2 text frame: encoding byte, then the text.
	 */
	private static String readText(byte[] b, int p, int end)
			throws UnsupportedEncodingException
	{
		return decode(b, p + 1, end, b[p]);
	}

	/**
	 * Decodes ID3 text up to its first terminator.
	 * @param enc 0: ISO-8859-1, 1: UTF-16 with BOM, 2: UTF-16BE, 3: UTF-8
	 */
	private static String decode(byte[] b, int start, int end, int enc)
			throws UnsupportedEncodingException
	{
		if (end <= start) {
			return "";
		}
		String charset = enc == 1 ? "UTF-16" : enc == 2 ? "UTF-16BE" : enc == 3 ? "UTF-8" : "ISO-8859-1";
		String s = new String(b, start, end - start, charset);
		int zero = s.indexOf('\0');
		return (zero >= 0 ? s.substring(0, zero) : s).trim();
	}

	/**
	 * Skips a terminated string.
	 * @return the offset after its terminator, or end if it has none
	 */
	private static int skipString(byte[] b, int start, int end, int enc)
	{
		int step = (enc == 1 || enc == 2) ? 2 : 1;
		for (int i = start; i + step <= end; i += step) {
			if (b[i] == 0 && (step == 1 || b[i + 1] == 0)) {
				return i + step;
			}
		}
		return end;
	}

	/**
	 * Undoes ID3v2 unsynchronisation: every 0xFF 0x00 becomes 0xFF.
	 */
	private static byte[] resync(byte[] b, int start, int end)
	{
		byte[] out = new byte[end - start];
		int n = 0;
		for (int i = start; i < end; i++) {
			out[n++] = b[i];
			if (b[i] == (byte) 0xff && i + 1 < end && b[i + 1] == 0) {
				i++;
			}
		}
		byte[] result = new byte[n];
		System.arraycopy(out, 0, result, 0, n);
		return result;
	}

	@Override
	public final int getTotalTracks()
	{
		return this.totalTracks;
	}

	@Override
	public final String getFileExtension()
	{
		return this.fileExt;
	}

	@Override
	public final boolean hasCover()
	{
		return this.coverArt != null && this.coverArt.data != null && this.coverArt.dataLength > 0;
	}

	@Override
	public final PictureBlock getCoverArt()
	{
		return hasCover() ? this.coverArt : null;
	}

	@Override
	public final String toString()
	{
		final String sep = "\r\n";
		StringBuffer sb = new StringBuffer();
		sb.append("File Type: " + getFileExtension()).append(sep);
		sb.append("  Title: " + getTitle()).append(sep);
		sb.append("  Artist: " + getArtist()).append(sep);
		sb.append("  Album: " + getAlbum()).append(sep);
		sb.append("  Genre: " + getGenre()).append(sep);
		sb.append("  Year: " + getYear()).append(sep);
		sb.append("  Track: " + getTrack()).append(sep);
		sb.append("  Comment: " + getComment()).append(sep);
		sb.append("  Bitrate: " + getBitrateString()).append(sep);
		sb.append("  Rating: " + getStarRating()).append(sep);
		sb.append("  Play Count: " + getPlayCount()).append(sep);
		sb.append("  Duration: " + getDuration()).append(sep);
		sb.append("  File Length: " + getFileLength()).append(sep);
		sb.append("  Track Gain: " + getTrackGain()).append(sep);
		sb.append("  Album Gain: " + getAlbumGain()).append(sep);
		return sb.toString();
	}
}

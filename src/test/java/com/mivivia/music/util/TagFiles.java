package com.mivivia.music.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Small tagged audio files for the tag tests, written byte by byte: MP3 (ID3v2, ID3v1 and MPEG
 * frames), Ogg Vorbis, MP4, ASF and FLAC, with just the parts the readers look at.
 */
public final class TagFiles {
	/** A tiny picture, long enough for every reader to keep it. */
	public static final byte[] PICTURE = cat("\u0089PNG\r\n\u001a\n", new byte[120]);

	/** Joins byte arrays, strings (ISO-8859-1) and ints (one byte each). */
	public static byte[] cat(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object p : parts) {
			if (p instanceof byte[])
				out.writeBytes((byte[]) p);
			else if (p instanceof String)
				out.writeBytes(((String) p).getBytes(StandardCharsets.ISO_8859_1));
			else
				out.write((Integer) p);
		}
		return out.toByteArray();
	}

	public static byte[] be(long v, int n) {
		byte[] b = new byte[n];
		for (int i = n - 1; i >= 0; i--, v >>= 8)
			b[i] = (byte) v;
		return b;
	}

	public static byte[] le(long v, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++, v >>= 8)
			b[i] = (byte) v;
		return b;
	}

	public static byte[] synchsafe(int v) {
		return new byte[] { (byte) (v >> 21 & 0x7f), (byte) (v >> 14 & 0x7f), (byte) (v >> 7 & 0x7f), (byte) (v & 0x7f) };
	}

	public static File write(File file, Object... parts) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), cat(parts));
		return file;
	}

	/** An ID3v2 frame of version 3 or 4 (synchsafe size). */
	public static byte[] frame(int version, String id, Object... body) {
		byte[] b = cat(body);
		return cat(id, version == 4 ? synchsafe(b.length) : be(b.length, 4), 0, 0, b);
	}

	/** A text frame in ISO-8859-1. */
	public static byte[] text(int version, String id, String value) {
		return frame(version, id, 0, value);
	}

	public static byte[] id3v2(int version, byte[]... frames) {
		byte[] b = cat((Object[]) frames);
		return cat("ID3", version, 0, 0, synchsafe(b.length), b);
	}

	public static byte[] id3v1(String title, String artist, String album, String year, String comment, int track, int genre) {
		return cat("TAG", pad(title, 30), pad(artist, 30), pad(album, 30), pad(year, 4), pad(comment, 28), 0, track, genre);
	}

	private static byte[] pad(String s, int n) {
		byte[] b = new byte[n];
		System.arraycopy(s.getBytes(StandardCharsets.ISO_8859_1), 0, b, 0, s.length());
		return b;
	}

	/** MPEG 1 layer III frames, 128 kbit/s at 44.1 kHz, of silence. */
	public static byte[] mpegFrames(int count) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < count; i++)
			out.writeBytes(cat(0xff, 0xfb, 0x90, 0x64, new byte[413]));
		return out.toByteArray();
	}

	/** An MP3 with the usual ID3v2.3 tag. */
	public static File mp3(File file, String title, String artist, String album, byte[]... more) throws IOException {
		byte[] frames = cat(text(3, "TIT2", title), text(3, "TPE1", artist), text(3, "TALB", album), cat((Object[]) more));
		return write(file, id3v2(3, frames), mpegFrames(20));
	}

	/** One Ogg page holding one packet (the CRC is left 0). */
	public static byte[] oggPage(int sequence, byte[] packet) {
		ByteArrayOutputStream lacing = new ByteArrayOutputStream();
		int n = packet.length;
		for (; n >= 255; n -= 255)
			lacing.write(255);
		lacing.write(n);
		return cat("OggS", 0, sequence == 0 ? 2 : 0, new byte[8], le(1, 4), le(sequence, 4), new byte[4],
				lacing.size(), lacing.toByteArray(), packet);
	}

	/** Vorbis comments "KEY=value", with the vendor string in front. */
	public static byte[] vorbisComments(String... comments) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(cat(le(4, 4), "test", le(comments.length, 4)));
		for (String c : comments) {
			byte[] b = c.getBytes(StandardCharsets.UTF_8);
			out.writeBytes(cat(le(b.length, 4), b));
		}
		return out.toByteArray();
	}

	/** A FLAC picture block (also the content of METADATA_BLOCK_PICTURE). */
	public static byte[] pictureBlock(byte[] data) {
		return cat(be(3, 4), be(9, 4), "image/png", be(0, 4), be(1, 4), be(1, 4), be(24, 4), be(0, 4), be(data.length, 4), data);
	}

	/** An MP4 atom. */
	public static byte[] atom(String type, Object... body) {
		byte[] b = cat(body);
		return cat(be(b.length + 8, 4), type, b);
	}

	/** An iTunes list item with one data atom: type 1 text, 0 integer. */
	public static byte[] item(String type, int dataType, Object... value) {
		return atom(type, atom("data", be(dataType, 4), be(0, 4), cat(value)));
	}

	/** An iTunes "----" item. */
	public static byte[] freeform(String name, String value) {
		return atom("----", atom("mean", be(0, 4), "com.apple.iTunes"), atom("name", be(0, 4), name),
				atom("data", be(1, 4), be(0, 4), value));
	}

	public static byte[] mp4(byte[]... items) {
		return cat(atom("ftyp", "M4A ", be(0, 4)), atom("moov", atom("udta", atom("meta", be(0, 4),
				atom("hdlr", new byte[25]), atom("ilst", cat((Object[]) items))))), atom("mdat", new byte[64]));
	}

	/** UTF-16LE with its terminator, as ASF stores strings. */
	public static byte[] utf16(String s) {
		return cat(s.getBytes(StandardCharsets.UTF_16LE), 0, 0);
	}

	/** An ASF object: its GUID, size and body. */
	public static byte[] asfObject(byte[] guid, Object... body) {
		byte[] b = cat(body);
		return cat(guid, le(b.length + 24, 8), b);
	}

	/** An ASF extended content descriptor: 0 text, 1 bytes, 3 DWORD. */
	public static byte[] asfField(String name, int type, Object... value) {
		byte[] n = utf16(name), v = cat(value);
		return cat(le(n.length, 2), n, le(type, 2), le(v.length, 2), v);
	}

	public static byte[] guid(String hex) {
		byte[] b = new byte[16];
		for (int i = 0; i < 16; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** An ASF header object around the given objects. */
	public static byte[] asf(byte[]... objects) {
		byte[] b = cat((Object[]) objects);
		return cat(guid("3026b2758e66cf11a6d900aa0062ce6c"), le(b.length + 30, 8), le(objects.length, 4), 1, 2, b);
	}

	/** A FLAC metadata block. */
	public static byte[] flacBlock(int type, boolean last, byte[] body) {
		return cat(type | (last ? 0x80 : 0), be(body.length, 3), body);
	}

	/** FLAC STREAMINFO for 44.1 kHz stereo 16 bit and the given number of samples. */
	public static byte[] streamInfo(long samples) {
		long packed = (44100L << 44) | (1L << 41) | (15L << 36) | samples;
		return cat(be(4096, 2), be(4096, 2), be(0, 3), be(0, 3), be(packed, 8), new byte[16]);
	}
}

/*
 * Picks an AudioFile parser by the file's extension and parses it once, in the constructor;
 * toString forwards to the parsed result. The static helpers turn byte runs into unsigned
 * integers, little-endian from a stream or big-endian from an array.
 */
package com.mivivia.music.metadata;

import com.mivivia.android.util.Utils;
import com.mivivia.music.util.FileTypes;
import com.mivivia.music.util.StreamReader;
import com.mivivia.music.util.TagInfo;

import java.io.File;
import java.io.IOException;

/**
 * Loads {@link AudioFile} instance based on file path
 */
public final class AudioFileLoader {
	private File file = null;
	AudioFile audioFile = null;
	private String path = null;

	public AudioFileLoader(String filePath)
	{
		this.file = new File(filePath);
		AudioFile af;
		// Any extension not mapped to OGG, MP4 or ASF falls through to DefaultAudioFile.
		switch (FileTypes.getFileType(Utils.getExtension(this.file))) {
			case TagInfo.FILE_TYPE_OGG_VORBIS:
				af = new OggFile(this.file);
				break;
			case TagInfo.FILE_TYPE_MP4:
				af = new Mp4File(this.file);
				break;
			case TagInfo.FILE_TYPE_ASF:
				af = new WmaFile(this.file);
				break;
			default:
				af = new DefaultAudioFile(this.file);
				break;
		}
		this.audioFile = af;
	}

	public static long readLongLE(StreamReader reader, int count) throws IOException
	{
		long val = 0;
		byte[] b = new byte[count];
		reader.read(b, count);
		// Walks bytes from last to first so the last byte ends up most significant; e.g. bytes
		// 0x01 0x02 give 0x0201 = 513.
		for (int i = b.length - 1; i >= 0; i--) {
			int n = b[i];
			if (n < 0) {
				n += 256;
			}
			val *= 256;
			val += n;
		}
		return val;
	}

	public static long readLongBE(byte[] b, int offset, int count)
	{
		long val = 0;
		for (int i = 0; i < count; i++) {
			int n = b[offset + i];
			if (n < 0) {
				n += 256;
			}
			val *= 256;
			val += n;
		}
		return val;
	}

	@Override
	public final String toString()
	{
		return this.audioFile.toString();
	}
}

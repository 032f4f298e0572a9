package com.mivivia.music.metadata;

import com.mivivia.android.util.Utils;
import com.mivivia.music.util.PictureBlock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

/**
 * ITunes/MP4 file
 * @see AudioFile
 * @see AudioFileLoader
 */
public final class Mp4File extends AudioFile {
	private String grouping = "";
	private byte[] coverArt = null;
	private int coverLength = 0;
	private RandomAccessFile raf = null;
	private String customName = "";
	private String fileExt = null;

	public Mp4File(File file)
	{
		this.file = file;
		long atomOffset = 0;

		if (!this.parsed) {
			this.fileLength = this.file.length();
			this.fileExt = Utils.getExtension(this.file).toLowerCase();
			
			try
			{
				this.raf = new RandomAccessFile(this.file, "r");
				Mp4Atom atom = null;

				while (true) {
					atomOffset = this.raf.getFilePointer();
					atom = readAtomHeader(null);

					if (atom == null || atom.type.equals("moov")) {
						break;
					}
					else {
						this.raf.seek(atomOffset + atom.size);
					}
				}

				if (atom != null) {
					readIlst(atom);
				}
				this.valid = true;

				// search for APETAGEX tags in the last 1024 bytes
				atomOffset = this.fileLength - 1024;
				if (atomOffset >= 0) {
					byte[] b = new byte[1024];
					this.raf.seek(atomOffset);
					this.raf.read(b, 0, 1024);
					this.apeTag = super.findApeTag(b, atomOffset);
				}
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
	 * Scans the children of an atom recursively, applying tag information
	 * found on the path to and under 'moov.udta.meta.ilst'.
	 * @param ilst the atom to scan
	 * @throws IOException
	 * @see {@link #applyTag(Mp4Atom)}
	 */
	private void readIlst(Mp4Atom ilst)
			throws IOException
	{
		long childOffset = ilst.offset;
		long maxChildOffset = ilst.offset + ilst.size;

		this.raf.seek(ilst.offset + 8);

		Mp4Atom child = readAtomHeader(ilst);

		if (child != null) {
			while (child != null) {
				if (child.type.startsWith("moov.udta.meta.ilst") || "moov.udta.meta.ilst".startsWith(child.type)) {
					readIlst(child);
				}
				childOffset = child.offset + child.size;
				this.raf.seek(childOffset);
				if (childOffset >= maxChildOffset) {
					break;
				}
				child = readAtomHeader(ilst);
			}
		}
		else {
			applyTag(ilst);
		}
	}

	/**
	 * Applies tag data known by this class from the specified {@link Mp4Atom}.<br />
	 * Handled {@linkplain Mp4Atom#type} names under "moov.udta.meta.ilst" are
	 * &#169;nam, &#169;ART, &#169;art, &#169;alb, &#169;day, trkn, gnre, &#169;cmt, &#169;grp, covr
	 * and the custom "----" name/data atoms.
	 * @param atom atom to identify
	 * @return always false
	 * @see {@link #readStringValue(Mp4Atom)}, {@link #readDataBox(Mp4Atom)}
	 */
	private boolean applyTag(Mp4Atom atom)
	{
		final boolean isTag = atom.type.startsWith("moov.udta.meta.ilst");

		try
		{
			if (isTag) {
				// <Title>
				if (atom.type.equals("moov.udta.meta.ilst.@nam.data")) {
					this.title = readStringValue(atom);
				}

				// <Artist>
				else if (atom.type.equals("moov.udta.meta.ilst.@ART.data")) {
					this.artist = readStringValue(atom);
				}
				else if (atom.type.equals("moov.udta.meta.ilst.@art.data")) {
					this.artist = readStringValue(atom);
				}

				// <Album>
				else if (atom.type.equals("moov.udta.meta.ilst.@alb.data")) {
					this.album = readStringValue(atom);
				}

				// <Year>
				else if (atom.type.equals("moov.udta.meta.ilst.@day.data")) {
					this.year = DefaultAudioFile.leadingInt(readStringValue(atom));
				}

				// <Track Number>
				else if (atom.type.equals("moov.udta.meta.ilst.trkn.data")) {
					this.track = Integer.parseInt(readStringValue(atom));
				}

				// <Genre>
				else if (atom.type.equals("moov.udta.meta.ilst.gnre.data")) {
					this.genre = DefaultAudioFile.GENRES[Integer.parseInt(readStringValue(atom)) - 1];
				}

				// <Comment>
				else if (atom.type.equals("moov.udta.meta.ilst.@cmt.data")) {
					this.comment = readStringValue(atom);
					this.rating.parseMetadata(this.comment);
				}

				// <Grouping>
				else if (atom.type.equals("moov.udta.meta.ilst.@grp.data")) {
					this.grouping = readStringValue(atom);
				}

				// Custom Atoms: ----
				else if (atom.type.equals("moov.udta.meta.ilst.----.name")) {
					this.raf.seek(atom.offset + 12);
					int len = payloadLength(atom, 12);
					byte[] nameBytes = new byte[len];
					this.raf.read(nameBytes, 0, len);
					this.customName = new String(nameBytes, 0, len, "UTF-8");
				}

				// <Cover Art>
				else if (atom.type.equals("moov.udta.meta.ilst.covr.data")) {
					Mp4Data cover = readDataBox(atom);
					this.coverArt = cover.payload;
					this.coverLength = cover.length;
				}

				else if (atom.type.equals("moov.udta.meta.ilst.----.data")) {
					// <Encoding Params>: VBR flag and bitrate
					if (this.customName.equals("Encoding Params")) {
						Hashtable params = readEncodingParams(atom);
						Long val = (Long) params.get("acbf");
						if (val != null) {
							this.variableBitrate = val > 1;
						}
						val = (Long) params.get("brat");
						if (val != null) {
							this.bitrate = (int) (val / 1000);
						}
					}

					else if (this.customName.equalsIgnoreCase("itunnorm")) {
						putTagField("iTunNORM", readStringValue(atom));
					}

					else if (this.customName.equalsIgnoreCase("itunsmpb")) {
						parseITunesInfo(readStringValue(atom));
					}

					// <Replay Gain>
					else if (this.customName.toLowerCase().startsWith("replaygain") || this.customName.toLowerCase().startsWith("rg_")) {
						String field = readStringValue(atom);
						putTagField(this.customName.toUpperCase(), field);
					}
				}
			}
		}
		catch (Exception ex) {
			/**/
		}

		return false;
	}

	private String readStringValue(Mp4Atom dataAtom)
			throws IOException
	{
		String val = "";
		Mp4Data data = readDataBox(dataAtom);

		if (data.dataType == 1) { //1: UTF-8 text
			val = new String(data.payload, 0, data.length, "UTF-8");
		}
		else if (data.dataType == 0) { //0: int
			val = Long.toString(AudioFileLoader.readLongBE(data.payload, 0, Math.min(data.length, 4)));
		}
		return val;
	}

	private Mp4Data readDataBox(Mp4Atom dataAtom)
			throws IOException
	{
		/*
		  Offset 0 4: Box Len
		  Offset 4 4: 'data' label (Assumed)
		  Offset 8 4: Data Type (1: UTF-8 text, 0: Integer)
		  Offset 12 4: Locale
		  Offset 16~(len-16): Data (in UTF-8 for text)
		 */
		byte[] header = new byte[8];

		this.raf.seek(dataAtom.offset + 8);

		this.raf.read(header, 0, 8);
		long dataType = AudioFileLoader.readLongBE(header, 0, 4);
		long locale = AudioFileLoader.readLongBE(header, 4, 4);
		int len = payloadLength(dataAtom, 16);
		byte[] data = new byte[len];

		this.raf.read(data, 0, len);
		return new Mp4Data(this, dataType, locale, data, len);
	}

	private Hashtable readEncodingParams(Mp4Atom eparams)
			throws IOException
	{
		/*
		  From offset 16: 4-byte text labels, each followed by a 4-byte big-endian int
		 */
		Long val = null;

		this.raf.seek(eparams.offset + 16);
		int len = payloadLength(eparams, 16);
		byte[] data = new byte[len];

		this.raf.read(data, 0, len);
		Hashtable map = new Hashtable();
		for (int i = 0; i < data.length; i+=8) {
			String label = new String(data, i, 4, "UTF-8");
			val = AudioFileLoader.readLongBE(data, i + 4, 4);
			map.put(label, val);
		}
		return map;
	}

	/**
	 * Get the length of an atom's payload after the given header length,
	 * checked against the bounds of the file.
	 * @param atom the atom
	 * @param headerLen bytes preceding the payload
	 * @return payload length
	 * @throws IOException if the payload does not fit within the file
	 */
	private int payloadLength(Mp4Atom atom, int headerLen)
			throws IOException
	{
		long len = atom.size - headerLen;
		long available = this.fileLength - (atom.offset + headerLen);
		if (len < 0 || len > available || len > Integer.MAX_VALUE) {
			throw new IOException("Atom length exceeds file bounds: " + atom.type);
		}
		return (int) len;
	}

	private Mp4Atom readAtomHeader(Mp4Atom parent)
			throws IOException
	{
		int idx = 0;
		byte[] header = new byte[8];
		long atomOffset = this.raf.getFilePointer();
		this.raf.read(header, 0, 8);

		long atomLength = AudioFileLoader.readLongBE(header, 0, 4);

		if (atomLength == 0) {
			atomOffset += 4;
			this.raf.seek(atomOffset);
			this.raf.read(header, 0, 8);
			atomLength = AudioFileLoader.readLongBE(header, 0, 4);
		}

		if (atomLength > 0 && (parent == null || atomLength < parent.size)) {
			// read label until null
			idx = 0;
			for (idx = 0; idx < 4 && header[idx + 4] != 0; idx++) { }
			if (idx > 0) {
				if (header[4] < 0) {
					header[4] = 64; // '@'
				}
				String atomType = new String(header, 4, idx, "UTF-8");
				if (parent != null) {
					atomType = new StringBuilder(parent.type).append(".").append(atomType).toString();
				}
				return new Mp4Atom(this, atomType, atomOffset, atomLength);
			}
		}

		// no atom: restore the position
		this.raf.seek(atomOffset);

		return null;
	}

	/**
	 * Get estimated play length.
	 * @return the stored duration, an estimate from bitrate and file length, or 0 if unknown.
	 */
	@Override
	public final long getDuration()
	{
		return (this.durationMs > 0 ? this.durationMs / 1000 : this.bitrate > 0 && this.fileLength > 0 ? this.fileLength / this.bitrate / 125 : 0);
	}

	@Override
	public final String getFileExtension()
	{
		return this.fileExt;
	}

	/**
	 * Determine whether cover art exists
	 * @return (coverArt != null) && (coverLength > 0)
	 */
	@Override
	public final boolean hasCover()
	{
		return this.coverArt != null && this.coverLength > 0;
	}

	/**
	 * Get cover art block
	 * @return a {@linkplain PictureBlock} if {@link #hasCover()}, otherwise null
	 */
	@Override
	public final PictureBlock getCoverArt()
	{
		return hasCover() ? new PictureBlock(this.coverArt, 0, this.coverLength) : null;
	}

	@Override
	public final String toString()
	{
		final String sep = "\r\n";
		StringBuffer sb = new StringBuffer();
		sb.append("File Type: mp4").append(sep);
		sb.append("  Title: " + getDisplayTitle()).append(sep);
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

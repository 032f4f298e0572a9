/*
 * Reads a file's metadata through AudioFileLoader and copies it into a TagInfo, returning null
 * when the file fails to parse or any step throws; writes go to a TagLibService made on the first
 * write.
 */
package com.mivivia.music.metadata;

import com.mivivia.music.util.TagInfo;
import com.mivivia.music.util.TagLibService;
import com.mivivia.music.util.TagStore;

public final class TagReader implements TagStore {
	private TagStore delegate = null;

	@Override
	public final TagInfo readTag(String filePath)
	{
		TagInfo tag = null;
		try
		{
			AudioFileLoader loader = new AudioFileLoader(filePath);
			// Parse errors are stored in the AudioFile rather than thrown, so validity must be
			// checked here instead of relying on the catch.
			if (loader.audioFile.isValid()) {
				tag = new TagInfo();
				tag.title = loader.audioFile.getTitle();
				tag.album = loader.audioFile.getAlbum();
				tag.artist = loader.audioFile.getArtist();
				tag.comment = loader.audioFile.getComment();
				tag.genre = loader.audioFile.getGenre();
				tag.year = loader.audioFile.getYear();
				tag.track = loader.audioFile.getTrack();
				tag.totalTracks = loader.audioFile.getTotalTracks();
				tag.bitrate = loader.audioFile.getBitrate();
				tag.samplerate = ((int) loader.audioFile.getSampleRate());
				tag.channels = 2; //hardcoded
				tag.duration = ((int) loader.audioFile.getDuration());
				tag.starRating = loader.audioFile.getStarRating();
				tag.playCount = loader.audioFile.getPlayCount();
				tag.trackGain = formatGain(loader.audioFile.getTrackGain());
				tag.albumGain = formatGain(loader.audioFile.getAlbumGain());
				tag.startPadding = loader.audioFile.getStartPadding();
				tag.endPadding = loader.audioFile.getEndPadding();
				tag.picture = loader.audioFile.getCoverArt();
				tag.fileExt = loader.audioFile.getFileExtension();
			}
			else {
				tag = null;
			}
		}
		catch (Exception ex) {
			/**/
		}
		return tag;
	}

	private static String formatGain(Float val)
	{
		// A gain of -6.5 becomes "-6.5 db"; a missing gain becomes an empty string.
		return val == null ? "" : new StringBuilder(Float.toString(val)).append(" db").toString();
	}

	@Override
	public final boolean writeTag(String filePath, TagInfo tag)
	{
		// The delegate is created on the first write and reused for later ones.
		if (this.delegate == null) {
			this.delegate = new TagLibService();
		}
		return this.delegate.writeTag(filePath, tag);
	}
}

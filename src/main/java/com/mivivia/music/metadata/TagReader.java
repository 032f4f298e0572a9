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
			AudioFileLoader afl = new AudioFileLoader(filePath);
			if (afl.audioFile.isValid()) {
				tag = new TagInfo();
				tag.title = afl.audioFile.getTitle();
				tag.album = afl.audioFile.getAlbum();
				tag.artist = afl.audioFile.getArtist();
				tag.comment = afl.audioFile.getComment();
				tag.genre = afl.audioFile.getGenre();
				tag.year = afl.audioFile.getYear();
				tag.track = afl.audioFile.getTrack();
				tag.totalTracks = afl.audioFile.getTotalTracks();
				tag.bitrate = afl.audioFile.getBitrate();
				tag.samplerate = ((int) afl.audioFile.getSampleRate());
				tag.channels = 2; //hardcoded
				tag.duration = ((int) afl.audioFile.getDuration());
				tag.starRating = afl.audioFile.getStarRating();
				tag.playCount = afl.audioFile.getPlayCount();
				tag.trackGain = formatGain(afl.audioFile.getTrackGain());
				tag.albumGain = formatGain(afl.audioFile.getAlbumGain());
				tag.startPadding = afl.audioFile.getStartPadding();
				tag.endPadding = afl.audioFile.getEndPadding();
				tag.picture = afl.audioFile.getCoverArt();
				tag.fileExt = afl.audioFile.getFileExtension();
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
		return val == null ? "" : new StringBuilder(String.valueOf(Float.toString(val))).append(" db").toString();
	}

	@Override
	public final boolean writeTag(String filePath, TagInfo tag)
	{
		if (this.delegate == null) {
			this.delegate = new TagLibService();
		}
		return this.delegate.writeTag(filePath, tag);
	}
}

/*
 * Writes the edited tag to the file, copies the changed columns to the media store when the song
 * has a media id, then drops the cached tag entry and reimports the song into the index.
 */
package com.mivivia.view.songinfo;

import android.content.ContentValues;

import com.mivivia.android.util.Utils;
import com.mivivia.music.library.Song;
import com.mivivia.mytunes.MyTunesApp;

import java.util.concurrent.Callable;

final class TagSaveTask implements Callable {

	final TagEditorView editor;
	private final ContentValues values;
	TagSaveTask(TagEditorView editor, ContentValues values) {
		this.editor = editor;
		this.values = values;
	}
	@Override
	public final Object call() {
		if(editor.tagData != null) {
			editor.tagData.tag.saveTags();
		}
		if(editor.song.hasMediaId() && values.size() > 0) {
			MyTunesApp.getLibraryQuery().updateMediaStore( editor.song, values );
		}
		// Remove tag entry from cache.
		// Song must be refreshed to load new tag values.
		Song refresh = new Song();
		// The refresh song carries only id and path, so the import rereads everything else.
		refresh.setMediaId( editor.song.getId() );
		refresh.setPath( editor.song.getPath() );
		MyTunesApp.removeTagEntry( editor.song.getPath() );
		MyTunesApp.getIndexStore().importSong(
				refresh, null, null, Utils.currentTimeMillis(), true);
		// Let activity know user saved changes.
		return Boolean.TRUE;
	}

}

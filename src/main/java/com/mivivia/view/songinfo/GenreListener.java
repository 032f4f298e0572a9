/*
 * Copies the genre name the user picks in the genre list dialog into the tag editor's genre field,
 * and ignores any position past the end of the array.
 */
package com.mivivia.view.songinfo;

import android.content.DialogInterface;
import android.widget.TextView;

final class GenreListener implements DialogInterface.OnClickListener {

	final TagEditorView editor;
	private final String[] genres;
	public GenreListener(TagEditorView editor, String[] genres) {
		this.editor = editor;
		this.genres = genres;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if(genres.length > 0 && which < genres.length) {
			editor.genreEdit.setText( genres[ which ], TextView.BufferType.EDITABLE );
		}
	}

}

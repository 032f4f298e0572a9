/*
 * Handles the save-bookmark dialog buttons. The dialog is dismissed first on any button. Only the
 * positive button saves a bookmark, named by the trimmed text field, with the update checkbox's
 * state as saveBookmark's second argument.
 */
package com.mivivia.view.player;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mivivia.mytunes.R;

final class BookmarkSaveListener implements DialogInterface.OnClickListener {
    final MyTunesPlayerView view;

    BookmarkSaveListener(MyTunesPlayerView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        view.dismissDialog(dialog);

        if (which == DialogInterface.BUTTON_POSITIVE && view.saveBookmarkDialog != null) {
            view.asActivity();

            EditText textBox = (EditText) view.saveBookmarkDialog.findViewById(R.id.EditText);
            CheckBox updateBox = (CheckBox) view.saveBookmarkDialog.findViewById(R.id.CheckBoxUpdate);

            view.saveBookmark(textBox.getText().toString().trim(), updateBox.isChecked());
        }

    }
}

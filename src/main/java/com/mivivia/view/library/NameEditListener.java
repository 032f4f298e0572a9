/*
 * On the positive button, reads the trimmed text from the rename dialog and renames the current
 * list as a playlist. An empty name is ignored. If the current list is not a PlaylistDisplay, the
 * cast throws and the exception is swallowed, so nothing changes.
 */
package com.mivivia.view.library;

import android.content.DialogInterface;
import android.widget.EditText;

import com.mivivia.mytunes.R;

final class NameEditListener implements DialogInterface.OnClickListener {
    final BrowseLibraryView view;

    NameEditListener(BrowseLibraryView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        if (button == DialogInterface.BUTTON_POSITIVE && view.renameDialog != null) {
            EditText editText = (EditText) view.renameDialog.findViewById(R.id.EditText);
            String name = editText.getText().toString().trim();
            if (name.length() > 0) {
                try {
                    ((PlaylistDisplay) view.currentList).renamePlaylist(name);
                } catch (Exception e) { }
            }
        }
    }
}

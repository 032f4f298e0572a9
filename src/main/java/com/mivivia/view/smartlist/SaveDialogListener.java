/*
 * Reads the name typed into the save dialog and rejects a blank one with a message. Otherwise it
 * titles the smartlist and asks IndexActions to create it, and the view receives the outcome
 * through onError under the request id "create_smartlist".
 */
package com.mivivia.view.smartlist;

import android.content.DialogInterface;
import android.widget.EditText;

import com.mivivia.music.index.IndexActions;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

final class SaveDialogListener implements DialogInterface.OnClickListener {
	
	final SmartlistView view;
	
	SaveDialogListener(SmartlistView view) {
		this.view = view;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		String title;
		
		if ((which == DialogInterface.BUTTON1) && (view.saveDialog != null)) {
			
			title = ((EditText)view.saveDialog.findViewById(R.id.EditText)).
				getText().toString().trim();
			// The text was trimmed first, so a name made only of spaces counts as empty.
			if (title.length() <= 0) {
				view.showMessage(R.string.smartlist_error, R.string.invalid_name);
			}
			else {
				// The title is set before saving, so the title and later plain Save use this
				// name.
				view.smartlist.setTitle(title);
				// Same call sequence as the plain Save button in SmartlistView.
				MyTunesApp.takeSmartlist();
    			MyTunesApp.getSearchIndex();
				IndexActions.createSmartlist(view.smartlist, 
					view, view,
					MyTunesApp.getLibraryQuery());    				
			}
		}
	}
}

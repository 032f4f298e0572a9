package com.mivivia.view.player;

import android.content.DialogInterface;
import android.widget.EditText;

import com.mivivia.mytunes.R;

/**
 * Puts the policy for the results of this
 * dialog.
 */
final class PresetSaveListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {

		view.dismissDialog(dialog);
		
		// Only the positive button saves. Any other button just closes the dialog.
		if (which == DialogInterface.BUTTON_POSITIVE && view.savePresetDialog != null) {
			EditText edit = (EditText) view.savePresetDialog.findViewById(R.id.EditText);
			// The input is trimmed, and blank names are ignored.
			String name = edit.getText().toString().trim();
			if (name.length() > 0) {
				
				if (view.preset != null) {
					
					try {
						// saveAs also renames the current preset object, and an existing file with
						// the same name is replaced. A failed save is ignored.
						view.preset.saveAs(name);
					} catch (Exception ex) {
						// preset could not be saved
					}
					
				}	
			}
		}
		
	} // End onClick
	
	/**
	 * Initializes the event listener. All that is needed
	 * is to pass the view this listener is part of.
	 * @param view The view this listener is part of.
	 */
	PresetSaveListener(EqualizerView view) {
		this.view = view;
	} // End constructor

	/** The view this listener class is part of */
	final EqualizerView view;

} // End PresetSaveListener

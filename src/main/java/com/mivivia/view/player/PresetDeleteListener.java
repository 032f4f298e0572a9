package com.mivivia.view.player;

import android.content.DialogInterface;

/**
 * Puts the policy for the event handling of the
 * list of presets displayed to be deleted
 * by the user.
 */
final class PresetDeleteListener implements DialogInterface.OnClickListener {

	public PresetDeleteListener(EqualizerView view, String[] presetNames) {
		this.view = view;
		this.presetNames = presetNames;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		// Dialog 3 is dropped before deleting, so the next list is built afresh.
		view.dismissDialog(dialog);
		view.removeDialog(3);
		view.deletePresetDialog = null;
		
		try {
			// which is the list index into presetNames. A failed delete is ignored and the dialog
			// stays closed.
			EqualizerView.deletePreset(presetNames[which]);
		} catch (Exception ex) {
			// preset removal failed
		}
		
	} // End onClick

	/** The view this listener class is part of */
	final EqualizerView view;
	
	/** The name of the presets to be chosen from */
	private String[] presetNames = null;
	
	
} // End PresetDeleteListener

package com.mivivia.view.player;

import android.content.DialogInterface;

/**
 * Puts the policy for the event handling of the
 * list of presets displayed to be loaded
 * by the user.
 */
final class PresetLoadListener implements DialogInterface.OnClickListener {

	public PresetLoadListener(EqualizerView view, String[] presetNames) {
		this.view = view;
		this.presetNames = presetNames;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		view.dismissDialog(dialog);
		// Dialog 2 is dropped before loading, so the next list is built afresh.
		view.removeDialog(2);
		view.loadPresetDialog = null;
		
		try {
			// which is the list index into presetNames. A failed load is ignored and the dialog
			// stays closed.
			view.loadPreset(presetNames[which]);
		} catch (Exception ex) {
			// loading the preset failed
		}
		
	} // End onClick

	/** The view this listener class is part of */
	final EqualizerView view;
	
	/** The name of the presets to be chosen from */
	private String[] presetNames = null;
	
	
} // End PresetLoadListener

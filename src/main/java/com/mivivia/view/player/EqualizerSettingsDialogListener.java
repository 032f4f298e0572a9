package com.mivivia.view.player;

import android.content.DialogInterface;

import com.mivivia.mytunes.MyTunesApp;

/**
 * Puts the policy for the results of this
 * dialog.
 */
final class EqualizerSettingsDialogListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

	public EqualizerSettingsDialogListener(EqualizerView view) {
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// Every button dismisses the dialog first. The cleanup at the end runs for every outcome,
		// so the next open rebuilds dialog 4.
		view.dismissDialog(dialog);
	
		if (which == DialogInterface.BUTTON_POSITIVE &&
				view.settingsDialog != null) {
			
			if (view.settings.frequenciesAdjustable) {
				for (int i = 0; i < view.preset.bandCount; i++) {
					// A non-positive parse result leaves that band's frequency unchanged.
					int frequency = EqualizerView.parseFrequency(view.freqSpinners[i].getSelectedItem().toString());
					if (frequency > 0) {
						view.preset.bands[i].frequency = frequency;
					}
				}
			}
			if (view.settings.widthsAdjustable) {
				for (int i = 0; i < view.preset.bandCount; i++) {
					// The spinner position indexes qualityPresets directly, so the spinner must list
					// the same 8 values in the same order.
					view.preset.bands[i].quality = 
						EqualizerSettings.qualityPresets[view.widthSpinners[i].getSelectedItemPosition()];
				}
			}
			
			// Bands are marked active before the views and the player are refreshed.
			view.preset.activate();
			view.updateViews();
			MyTunesApp.getPlayer().refreshEngine(true);
			
		}
		view.settingsDialog = null;
		view.removeDialog(4);
		
	} // End onClick
	
	
	@Override
	public void onCancel(DialogInterface dialog) {
		view.settingsDialog = null;
		view.removeDialog(4);
	} // End onCancel


	/** The view this listener class is part of */
	final EqualizerView view;

} // End EqualizerSettingsDialogListener

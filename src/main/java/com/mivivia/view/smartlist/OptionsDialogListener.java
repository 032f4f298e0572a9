/*
 * Copies the options dialog's limit and shuffle controls into the smartlist when OK is pressed,
 * then refreshes the summary text. Toggling the limit checkbox enables or disables the limit
 * controls through setOptionsEnabled.
 */
package com.mivivia.view.smartlist;

import android.content.DialogInterface;
import android.widget.CompoundButton;

final class OptionsDialogListener 
	implements DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	final SmartlistView view;
	
	OptionsDialogListener(SmartlistView view) {
		this.view = view;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		// The optionsDialog check ensures that onCreateDialog has already assigned the control
		// fields read below.
		if ((which == DialogInterface.BUTTON1) && (view.optionsDialog != null)) {
			view.smartlist.setLimit(view.limitCheck.isChecked(), view.limitEdit.getText().toString(), 
				view.unitSpinner.getSelectedItemPosition(), view.selectionSpinner.getSelectedItemPosition());
			view.smartlist.setShuffle(view.shuffleCheck.isChecked());
			
			// Redrawn from describe() so the summary matches the new limit and shuffle settings.
			view.optionsText.setText(view.smartlist.describe());
		}
	}
	
	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		view.setOptionsEnabled(isChecked);
	}    	
}

/*
 * Applies the tapped entry of the group dialog's operator list to the selected group, using id as
 * the item index, and refreshes the adapter so the row redraws.
 */
package com.mivivia.view.smartlist;

import android.content.DialogInterface;

final class GroupDialogListener implements DialogInterface.OnClickListener {
	
	final SmartlistView view;
	
	GroupDialogListener(SmartlistView view) {
		this.view = view;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int id) {
    	
		if (view.selectedItem instanceof SmartlistGroup) {
			((SmartlistGroup)view.selectedItem).setOperatorIndex(id);
			view.adapter.notifyDataSetChanged();
		}    		
	}
}

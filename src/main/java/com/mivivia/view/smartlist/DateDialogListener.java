/*
 * Fills the rule dialog's pending date box. It takes the date either from the DatePicker when the
 * positive button is pressed or from a tapped entry in the list of date choices. SmartlistView
 * sets dateTarget before showing this dialog and assigns dialog, listView and datePicker after
 * creating the listener. Both paths clear dateTarget afterwards, so each new date dialog needs a
 * fresh target.
 */
package com.mivivia.view.smartlist;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

final class DateDialogListener 
	implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener
{
	final SmartlistView view;
	
	public ListView listView								= null;
	public DatePicker datePicker							= null;
	public Dialog dialog									= null;  
	
	DateDialogListener(SmartlistView view) {
		this.view = view;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON1) {
			if ((datePicker != null) && (view.dateTarget != null)) {
				StringBuilder date = new StringBuilder();
				
				// getMonth() is zero-based, so adding 1 gives month/day/year text with months 1 to
				// 12.
				date.append(datePicker.getMonth() + 1).append('/').
					append(datePicker.getDayOfMonth()).append('/').
					append(datePicker.getYear());
				view.dateTarget.setText(date);
			}
		}
		// Cleared for every button, cancel included, so a stale target never receives a later
		// date.
		view.dateTarget = null;	
	}
   	   		
   	@Override
   	public final void onItemClick(AdapterView parent, View v, int position, long id) {

   		String value;
   		
   		if (view.dateTarget != null) {
   			try {
   				value = ((TextView)v).getText().toString();
				if ((value != null) && (value.length() > 0)) {
		   			view.dateTarget.setText(value);
				}
   			}
   			catch (Exception e) {}
   		}
   		
   		// The list has no button of its own, so the dialog is dismissed here after a choice.
   		if (dialog != null) {
   			dialog.dismiss();
   		}
   		view.dateTarget = null;	   		
   	}    	
}

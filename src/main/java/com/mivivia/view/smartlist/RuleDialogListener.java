/*
 * Drives the rule editing dialog. OK writes the field, operator, value and range end back into the
 * selected condition. Choosing a field adapts the value label and the key listeners of both edit
 * boxes, and choosing an operator toggles the range views. The calendar buttons open the date
 * dialog aimed at one edit box. All state lives on the shared SmartlistView, and the dateTarget
 * set here is consumed and cleared by DateDialogListener.
 */
package com.mivivia.view.smartlist;

import android.content.DialogInterface;
import android.text.method.BaseKeyListener;
import android.text.method.DateTimeKeyListener;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.view.View;
import android.widget.AdapterView;

import com.mivivia.mytunes.R;

final class RuleDialogListener 
	implements DialogInterface.OnClickListener, View.OnClickListener, 
		AdapterView.OnItemSelectedListener
{
	final SmartlistView view;
	
	private String[] valueLabels			= null;
	private SmartlistView activity			= null;
   	
   	public RuleDialogListener(SmartlistView view, SmartlistView activity) {
   		this.view = view;
   		this.activity = activity;
   		// Looked up by field spinner position in onItemSelected, so the array needs an entry for
   		// every field position.
   		valueLabels =  view.getResources().getStringArray(R.array.smartlist_value_labels);
   	}
   	
   	@Override
   	public final void onClick(DialogInterface dialog, int id) {
   		
   		SmartlistCondition condition;
   		
   		if ((id == DialogInterface.BUTTON1) && 
   			(view.ruleDialog != null) &&
   			(view.selectedItem instanceof SmartlistCondition)) 
   		{
   			condition = (SmartlistCondition)view.selectedItem;
   			condition.setFieldIndex(view.fieldSpinner.getSelectedItemPosition());
   			condition.setOperatorIndex(view.conditionSpinner.getSelectedItemPosition());
   			condition.setValue(view.valueEdit.getText().toString());
   			condition.setRangeEnd(view.rangeEndEdit.getText().toString());
   			// Redraws the list so the edited row's description shows the new values.
   			view.adapter.notifyDataSetChanged();	   			
   		}
   	}
   	
   	@Override
   	public final void onItemSelected(AdapterView parent, View v, int position, long id) {
   		
   		int valueType;
   		BaseKeyListener keyListener;
   		
   		if (parent.equals(view.fieldSpinner)) {

   			view.valueLabel.setText(valueLabels[position]);
   			
   			valueType = SmartlistView.conditionValueType(position);
   			
   			// Type 1 accepts only digits, type 2 accepts date and time characters, and anything
   			// else accepts free text. Both edit boxes share the same listener.
   			if (valueType == 1) {
   				keyListener = DigitsKeyListener.getInstance();
   			}	 
   			else if (valueType == 2) {
   				keyListener = DateTimeKeyListener.getInstance();
   			}
   			else {
   				keyListener = TextKeyListener.getInstance();
   			}
   			view.valueEdit.setKeyListener(keyListener);
   			view.rangeEndEdit.setKeyListener(keyListener);
   			
   			// Boxes are cleared only on a real type change after the first selection. Because
   			// onPrepareDialog resets lastValueType to -1, the first field callback keeps the
   			// condition's stored text.
   			if ((view.lastValueType >= 0) && (valueType != view.lastValueType)) {
   				view.valueEdit.setText("");
   				view.rangeEndEdit.setText("");
   			}
   			
   			view.lastValueType = valueType;
   			
   			// Passes the current operator together with the new field so the range and calendar
   			// views match both.
   			view.updateConditionViews(view.conditionSpinner.getSelectedItemPosition(), position);
   		}
   		else if (parent.equals(view.conditionSpinner)) {
   			view.updateConditionViews(position, view.fieldSpinner.getSelectedItemPosition());
   		}
   	}
   	
   	@Override
   	public final void onNothingSelected(AdapterView parent) {} 
   	
   	@Override
   	public final void onClick(View v) {
   		
   		if (v.equals(view.calendarButton)) {
   			// Tells DateDialogListener which edit box receives the chosen date.
   			view.dateTarget = view.valueEdit;
   			activity.showDialog(SmartlistView.DIALOG_DATE);
   		}
   		else if (v.equals(view.rangeEndCalendarButton)) {
   			view.dateTarget = view.rangeEndEdit;
   			activity.showDialog(SmartlistView.DIALOG_DATE);
   		}
   	}
}

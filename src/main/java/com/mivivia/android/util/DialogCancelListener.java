/*
 * Dialog cancel handler that stops and clears the activity's running task, then asks the activity
 * to cancel.
 */
package com.mivivia.android.util;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
	final BaseActivity activity;
	
	protected DialogCancelListener(BaseActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		if (activity.task != null) {
			activity.task.stop();
			activity.task = null;
		}
		activity.requestCancel();
	}
}

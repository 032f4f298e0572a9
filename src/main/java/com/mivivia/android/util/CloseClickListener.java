/*
 * Button handler that dismisses its dialog and swallows any exception thrown while dismissing.
 */
package com.mivivia.android.util;

import android.content.DialogInterface;

final class CloseClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            dialog.dismiss();
		}
		catch (Exception ex) {
			// ignore
		}
    }
}

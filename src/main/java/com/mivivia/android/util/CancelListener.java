/*
 * Reports the stored dialog id to the OptionsDialogListener when the dialog is cancelled. With a
 * null listener, cancelling reports nothing.
 */
package com.mivivia.android.util;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {
    private final OptionsDialogListener listener;
    private final int dialogId;

    
    CancelListener(OptionsDialogListener listener, int dialogId) {
        this.listener=listener;
        this.dialogId=dialogId;
    }

        
    @Override
    public final void onCancel(DialogInterface dialog) {
        if (listener!=null)
            listener.onOptionsDialogClosed(dialogId);
    }
}

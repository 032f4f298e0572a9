package com.mivivia.android.util;

import android.content.DialogInterface;

/**
 * Reports the stored dialog id when its button is clicked; a null listener is ignored.
 */
final class CallbackClickListener implements DialogInterface.OnClickListener {
    private final OptionsDialogListener listener;
    private final int dialogId;

    
    CallbackClickListener(OptionsDialogListener listener, int dialogId) {
        this.listener=listener;
        this.dialogId=dialogId;
    }
    
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (listener!=null)
            listener.onOptionsDialogClosed(dialogId);
    }
}

package com.mivivia.android.util;

import android.content.DialogInterface;

/**
 * Reports the same value when the dialog is cancelled instead of closed by a button.
 */
final class CancelListener implements DialogInterface.OnCancelListener {
    private final ProgressListener listener;
    private final int position;

    
    CancelListener(ProgressListener listener, int position) {
        this.listener=listener;
        this.position=position;
    }

        
    @Override
    public final void onCancel(DialogInterface dialog) {
        if (listener!=null)
            listener.onProgress(position);
    }
}

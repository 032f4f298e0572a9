package com.mivivia.android.util;

import android.content.DialogInterface;

/**
 * Reports the stored position when its button is clicked; a null listener is ignored.
 */
final class CallbackClickListener implements DialogInterface.OnClickListener {
    private final ProgressListener listener;
    private final int position;

    
    CallbackClickListener(ProgressListener listener, int position) {
        this.listener=listener;
        this.position=position;
    }
    
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (listener!=null)
            listener.onProgress(position);
    }
}

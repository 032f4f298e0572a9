package com.mivivia.android.util;

import android.content.Context;
import android.content.DialogInterface;

import com.mivivia.mytunes.MyTunesApp;

/**
 * Opens help, then reports the stored position to the listener if one is set. position holds the
 * meta value given to showOptionsDialog.
 */
final class MoreClickListener implements DialogInterface.OnClickListener {
    private final Context context;
    private final int position;
    private final ProgressListener listener;

    
    MoreClickListener(Context context, ProgressListener listener, int position) {
        this.context=context;
        this.listener = listener;
        this.position=position;
    }
    
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MyTunesApp.openHelp(context);
        // callback
        if (listener!=null)
            listener.onProgress(position);
    }
}

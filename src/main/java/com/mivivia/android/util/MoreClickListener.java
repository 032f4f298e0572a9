package com.mivivia.android.util;

import android.content.Context;
import android.content.DialogInterface;

import com.mivivia.mytunes.MyTunesApp;

/**
 * Opens help, then reports the stored dialog id to the listener if one is set. dialogId holds the
 * id given to showOptionsDialog.
 */
final class MoreClickListener implements DialogInterface.OnClickListener {
    private final Context context;
    private final int dialogId;
    private final OptionsDialogListener listener;

    
    MoreClickListener(Context context, OptionsDialogListener listener, int dialogId) {
        this.context=context;
        this.listener = listener;
        this.dialogId=dialogId;
    }
    
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MyTunesApp.openHelp(context);
        // callback
        if (listener!=null)
            listener.onOptionsDialogClosed(dialogId);
    }
}

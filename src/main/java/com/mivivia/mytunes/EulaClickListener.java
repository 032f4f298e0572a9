package com.mivivia.mytunes;

import android.content.DialogInterface;

final class EulaClickListener implements DialogInterface.OnClickListener {

    final EulaDialog dialog;

    private EulaClickListener(EulaDialog dialog) {
        this.dialog = dialog;
    }

    EulaClickListener(EulaDialog dialog, byte unused) {
        this(dialog);
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Boolean custom = Boolean.valueOf(false);
        final boolean accepted = which == -1;
        if (accepted) {
            MyTunesApp.setEulaAccepted(true);
            custom = Boolean.valueOf(true);
        }
        if (this.dialog.tracker != null) {
            this.dialog.tracker.onError("eula_processed", custom, null);
        }
    }
}

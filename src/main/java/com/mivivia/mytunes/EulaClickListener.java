/*
 * Handles both EULA buttons. Only the positive button records acceptance; any other which value
 * counts as refusal. Either way, "eula_processed" is then reported with TRUE or FALSE through the
 * dialog's callback, when one is set.
 */
package com.mivivia.mytunes;

import android.content.DialogInterface;

final class EulaClickListener implements DialogInterface.OnClickListener {

    final EulaDialog dialog;

    EulaClickListener(EulaDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Boolean result = Boolean.valueOf(false);
        final boolean accepted = which == DialogInterface.BUTTON_POSITIVE;
        if (accepted) {
            MyTunesApp.setEulaAccepted(true);
            result = Boolean.valueOf(true);
        }
        if (this.dialog.callback != null) {
            this.dialog.callback.onError("eula_processed", result, null);
        }
    }
}

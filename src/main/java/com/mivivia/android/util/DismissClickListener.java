/*
 * Button handler that closes the dialog it belongs to. Any exception from dismiss is caught and
 * ignored.
 */
package com.mivivia.android.util;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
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

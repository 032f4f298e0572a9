/*
 * Button handler that does nothing; the AlertDialog still dismisses itself after the click.
 */
package com.mivivia.android.util;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // no-op
    }
}

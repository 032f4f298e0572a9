/*
 * Builds and shows the license dialog. It inflates the eula layout and fills its text view from an
 * HTML asset. One EulaClickListener is attached to both buttons, so the outcome reaches the
 * callback given at construction. show returns the displayed dialog so the caller can dismiss it.
 * callback is package-private because the listener reads it.
 */
package com.mivivia.mytunes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mivivia.android.util.ErrorCallback;
import com.mivivia.android.util.Utils;

public final class EulaDialog {

    private Activity activity = null;
    ErrorCallback callback = null;

    public EulaDialog(Activity activity, ErrorCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public final Dialog show() {
        View eulaView = LayoutInflater.from(this.activity).inflate(R.layout.eula, null);
        TextView eula = (TextView)eulaView.findViewById(R.id.TextEula);

        EulaClickListener listener = new EulaClickListener(this);
        Dialog dialog = new AlertDialog.Builder(this.activity)
            .setView(eulaView)
            .setPositiveButton(R.string.eula_accept, listener)
            .setNegativeButton(R.string.eula_refuse, listener)
            .create();

        Utils.loadHtmlAsset(this.activity, eula, "eula", false);

        dialog.show();

        return dialog;
    }
}

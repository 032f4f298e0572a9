package com.mivivia.mytunes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mivivia.android.util.ErrorCallback;
import com.mivivia.android.util.SafeMovementMethod;
import com.mivivia.android.util.Utils;

/**
 * Class for a startup dialog.
 *
 */
public final class StartupDialog {
  
  private Activity activity = null;
  /**
   * May be null; the dialog listener checks before using it.
   */
  ErrorCallback callback = null;

  /**
   * Constructor.
   * 
   * @param activity the activity that is creating the dialog
   */
  public StartupDialog(Activity activity, ErrorCallback callback) {
    this.activity = activity;
    this.callback = callback;
  }

  /**
   * Creates and displays a dialog.
   * 
   * @return the dialog created
   */
  public final Dialog createDialog() {
    View layout = LayoutInflater.from(this.activity).inflate(R.layout.startup_message, null);
    TextView helpArea = (TextView)layout.findViewById(R.id.TextStartup);
    TextView marketLink = (TextView)layout.findViewById(R.id.TextMarketLink);
    StartupDialogListener dlgListener = new StartupDialogListener(this);
    // One listener handles both the close button and cancellation, so both paths end in the same
    // dismissal.
    AlertDialog dialog = new AlertDialog.Builder(this.activity)
      .setView(layout)
      .setPositiveButton(R.string.close, dlgListener)
      .setOnCancelListener(dlgListener)
      .create();
    // dialog created, now populate the message text
    Utils.loadHtmlAsset(this.activity, helpArea, "startup_message", false);
    // Text is set after the dialog is built but before it is shown.
    marketLink.setText(MyTunesApp.getProLink());
    marketLink.setMovementMethod(new SafeMovementMethod());
    // display the dialog and return
    dialog.show();
    return dialog;
  }

}

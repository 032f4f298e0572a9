package com.mivivia.mytunes;

import android.content.DialogInterface;

/**
 * Class to handle interactions with the startup message dialog (button clicks).
 * 
 * @see StartupDialog
 * 
 */
final class StartupDialogListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
  
  final StartupDialog parent;

  /**
   * Constructor.
   */
  StartupDialogListener(StartupDialog parent) {
    super();
    this.parent = parent;
  }

  public final void onClick(DialogInterface dlgInterface, int listButton) {
    dismiss();
  }

  public final void onCancel(DialogInterface dlgInterface) {
    dismiss();
  }
  
  /**
   * Reached both from the close button and from cancel, so the message is always marked shown
   * once the dialog goes away.
   */
  private void dismiss() {
    MyTunesApp.setStartupMessageShown(true);
    // The callback is optional; without it the message is only marked shown.
    if (this.parent.callback != null) {
      this.parent.callback.onError("startup_message", Boolean.TRUE, null);
    }
  }
  
}

/*
 * Callback interface told the id of an options dialog once it closes.
 */
package com.mivivia.android.util;

public interface OptionsDialogListener {

	public void onOptionsDialogClosed(final int dialogId);
}

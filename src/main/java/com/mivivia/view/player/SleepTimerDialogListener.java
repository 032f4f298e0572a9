/*
 * Handles the sleep timer dialog. The positive button turns the three spinner selections into
 * values and starts the timer. The neutral button cancels the timer. Every button ends by removing
 * dialog 16.
 */
package com.mivivia.view.player;

import android.content.DialogInterface;
import android.widget.Spinner;

import com.mivivia.mytunes.MyTunesApp;

final class SleepTimerDialogListener implements DialogInterface.OnClickListener {
    final MyTunesPlayerView view;
    private final int[] sleepTimes = { 0, 15, 30, 45, 60, 90, 120, 180 };
    private final int[] updateIntervals = { 0, 5, 10, 15, 20, 30, 60 };
    private final int[] seekSteps = { 0, 1, 2, 5, 10 };
    /**
     * These must be set before a click; a null spinner makes the positive path throw, and that
     * exception is caught and ignored.
     */
    public Spinner timerSpinner = null;
    public Spinner intervalSpinner = null;
    public Spinner stepSpinner = null;

    SleepTimerDialogListener(MyTunesPlayerView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            try {
                // Spinner positions index the arrays above: positions 2, 5 and 3 start the timer
                // with 30, 30 and 5. The positions, not the values, are saved.
                int timerIndex = timerSpinner.getSelectedItemPosition();
                int updateIndex = intervalSpinner.getSelectedItemPosition();
                int stepIndex = stepSpinner.getSelectedItemPosition();

                MyTunesApp.getPlayer().startSleepTimer(sleepTimes[timerIndex], updateIntervals[updateIndex],
                        seekSteps[stepIndex]);

                view.saveSleepTimerSettings(timerIndex, updateIndex, stepIndex);
            } catch (Exception ex) {

            }
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            try {
                MyTunesApp.getPlayer().cancelSleepTimer();
            } catch (Exception ex) {

            }
        }

        view.removeDialog(16);
    }
}

/*
 * Runnable posted by ScanProgressView.setStage. On the Handler's thread it sets the step text and
 * the stage title, hides the progress bar and percent text during stage 2, and shows them for any
 * other stage.
 */
package com.mivivia.view.library;

import android.view.View;

final class ScanStepUpdater implements Runnable {
    final ScanProgressView owner;
    private final String stepText;
    private final int titleResId;
    private final int step;

    ScanStepUpdater(ScanProgressView view, String stepText, int resId, int step) {
        this.owner = view;
        this.stepText = stepText;
        this.titleResId = resId;
        this.step = step;
    }

    @Override
    public final void run() {
        owner.stepView.setText(stepText);
        owner.subMessageView.setText(titleResId);
        owner.progressBar.setVisibility(step == 2 ?
                View.GONE : View.VISIBLE);
        owner.percentView.setVisibility(step == 2 ?
                View.GONE : View.VISIBLE);
    }
}

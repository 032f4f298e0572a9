/*
 * Runnable posted by ScanProgressView to its Handler; it writes text already computed into the
 * owner's percent and progress views on the Handler's thread.
 */
package com.mivivia.view.library;

final class ScanPercentUpdater implements Runnable {
    final ScanProgressView owner;
    private final String percentText;
    private final String progressText;

    ScanPercentUpdater(ScanProgressView view, String percentText, String progressText) {
        this.owner = view;
        this.percentText = percentText;
        this.progressText = progressText;
    }

    @Override
    public final void run() {
        owner.percentView.setText(percentText);
        owner.progressTextView.setText(progressText);
    }
}

/*
 * Shows index scan progress in a dialog and answers the indexer through IndexingCallback. The
 * indexer pushes the current count through setTrackCount, the bar maximum through setPercent, and
 * the stage through setStage. Each change recomputes the text and posts a ScanPercentUpdater or
 * ScanStepUpdater to a Handler made in the constructor, so the text views are set on that
 * Handler's thread. The indexer polls isFinished, which returns the cancelled flag set from
 * outside, and isActive, which asks the host whether it is still created.
 */
package com.mivivia.view.library;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivivia.android.util.TaskHost;
import com.mivivia.mytunes.IndexingCallback;
import com.mivivia.mytunes.R;

public final class ScanProgressView implements IndexingCallback {
    private TaskHost helper = null;
    private Dialog dialog = null;
    private TextView messageView = null;
    TextView stepView = null;
    TextView subMessageView = null;
    TextView percentView = null;
    TextView progressTextView = null;
    ProgressBar progressBar = null;
    private String stepFormat = null;
    private Handler handler = null;
    /**
     * Last maximum and count applied to the bar; repeating the same value skips the redraw.
     */
    private int maxProgress = 0;
    private int currentProgress = 0;
    private int scanStep = 0;
    /**
     * Package field, set by other classes and returned by isFinished.
     */
    boolean cancelled = false;

    public ScanProgressView(
            TaskHost helper, Dialog dialog, View progressView) {
        this.helper = helper;
        this.dialog = dialog;
        messageView = 
            (TextView) progressView.findViewById(R.id.TextMessage);
        subMessageView =
            (TextView) progressView.findViewById(R.id.TextSubMessage);
        percentView =
            (TextView) progressView.findViewById(R.id.TextPercent);
        stepView =
            (TextView) progressView.findViewById(R.id.TextStep);
        progressTextView =
            (TextView) progressView.findViewById(R.id.TextProgress);
        progressBar =
            (ProgressBar) progressView.findViewById(R.id.ProgressBar);
        stepFormat = helper.getResourceString(R.string.scan_step);
        // A Handler built without a Looper binds to the constructing thread's Looper, so this
        // object must be created on the thread that owns the views.
        handler = new Handler();
    }

    // IndexingCallback members.

    @Override
    public final boolean isFinished() {
        return cancelled;
    }

    @Override
    public final boolean isActive() {
        return helper.isCreated();
    }

    @Override
    public final void setTrackCount(int count) {
        // Only a changed count moves the bar and refreshes the text.
        if (count != currentProgress) {
            progressBar.setProgress(count);
            currentProgress = count;
            refreshDisplay();
        }
    }

    @Override
    public final void setPercent(int percent) {
        // The argument becomes the bar maximum and the denominator of the percentage, not a
        // percentage itself.
        if (percent != maxProgress) {
            progressBar.setMax(percent);
            maxProgress = percent;
            refreshDisplay();
        }
    }

    private void refreshDisplay() {
        int percent = 0;
        // A zero maximum keeps 0% and avoids dividing by zero. Otherwise the value is rounded half
        // up: 1 of 3 is 33.3, giving 33%, and 2 of 3 is 66.7, giving 67%.
        if (maxProgress > 0) {
            float percentF = currentProgress * 100.0f / maxProgress;
            percent = (int) (percentF + 0.5f);
        }
        String percentText = 
            Integer.toString(percent) + "%";
        String progressText;
        // Other stages show count over maximum, e.g. "120 / 480".
        if (scanStep == 2) {
            // Don't show progress maximum during folder scan.
            progressText = "Folders scanned: " + currentProgress;
        } else {
            progressText = 
                Integer.toString(currentProgress) + " / " + 
                    Integer.toString(maxProgress);
        }
        ScanPercentUpdater updater = 
            new ScanPercentUpdater(this, percentText, progressText);
        handler.post(updater);
    }

    @Override
    public final void setStage(int step) {
        scanStep = step;
        // Stage 2 picks the folder scan title; any other stage picks the media library title.
        int textResourceId = step == 2 ?
                R.string.scanning_music_folders :
                    R.string.scanning_media_library;
        // The {step} and {total} placeholders in the scan_step string are filled in, with the
        // total fixed at 2.
        String stepText = stepFormat.replace("{step}", Integer.toString(step));
        stepText = stepText.replace("{total}", "2");
        ScanStepUpdater updater = 
            new ScanStepUpdater(this, stepText, textResourceId, step);
        handler.post(updater);
    }
}

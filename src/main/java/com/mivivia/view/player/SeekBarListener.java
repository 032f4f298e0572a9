/*
 * Turns seek bar drags into seeks: a touch stops the view's progress updates, user moves record a
 * position, and release sends that position to the player controller.
 */
package com.mivivia.view.player;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final MyTunesPlayerView view;
    private int progress;

    SeekBarListener(MyTunesPlayerView view) {
        this.view = view;
        this.progress = 0;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Values below 10000 snap to 0, so 9500 seeks to 0 while 12000 stays 12000; changes
            // not made by the user leave the stored value.
            this.progress = (progress < 10000 ? 0 : progress);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        view.updateProgress = false;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        view.playerController.seekToMs(progress);
        // In player state 4 playback is also started after the seek.
        if (view.playerState == 4) {
            view.playerController.play();
        }
    }
}

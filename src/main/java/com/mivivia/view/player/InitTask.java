/*
 * Background startup step: it builds the equalizer presets, calls MyTunesApp.getPlayer, then marks
 * setup done. Any exception skips the mark and is swallowed.
 */
package com.mivivia.view.player;

import com.mivivia.mytunes.MyTunesApp;

final class InitTask implements Runnable {
    final PlayerBackgroundProcessor processor;

    InitTask(PlayerBackgroundProcessor processor) {
        super();
        this.processor = processor;
    }

    @Override
    public final void run() {
        try {
            EqualizerSettings.createPresets();
            MyTunesApp.getPlayer();
            PlaybackController.markSetupDone();
        } catch (Exception ex) {

        }
    }
}

/*
 * Runnable that saves the given equalizer settings as the defaults when it runs. The processor
 * reference is kept, but run does not use it.
 */
package com.mivivia.view.player;

final class SaveEqualizerTask implements Runnable {
    final PlayerBackgroundProcessor processor;
    
    private final EqualizerSettings settings;

    SaveEqualizerTask(PlayerBackgroundProcessor processor, EqualizerSettings settings) {
        super();
        this.processor = processor;
        this.settings = settings;
    }

    @Override
    public final void run() {
        try {
            // Failures are swallowed, leaving the default equalizer settings unsaved.
            settings.saveToDefault();
        } catch (Exception ex) {

        }
    }
}

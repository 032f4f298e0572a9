package com.mivivia.view.player;

final class SaveProfileTask implements Runnable {
    final PlayerBackgroundProcessor processor;
    
    private final EqualizerSettings task;

    SaveProfileTask(PlayerBackgroundProcessor processor, EqualizerSettings task) {
        super();
        this.processor = processor;
        this.task = task;
    }

    @Override
    public final void run() {
        try {
            // Failures are swallowed, leaving the default equalizer settings unsaved.
            task.saveToDefault();
        } catch (Exception ex) {

        }
    }
}

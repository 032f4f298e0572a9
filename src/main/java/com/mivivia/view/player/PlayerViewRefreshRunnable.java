package com.mivivia.view.player;

/**
 * Forwards run() to MyTunesPlayerView.restartActivity so the update can be posted as a Runnable.
 */
final class PlayerViewRefreshRunnable implements Runnable {
    final MyTunesPlayerView view;

    PlayerViewRefreshRunnable(MyTunesPlayerView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        view.restartActivity();
    }
}

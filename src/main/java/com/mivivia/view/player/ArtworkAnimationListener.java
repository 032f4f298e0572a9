/*
 * Reacts to the artwork animation on the player view. At start it turns on progress updates and
 * refreshes the song info with false. At end it clears the artwork image only if the view is still
 * waiting for artwork.
 */
package com.mivivia.view.player;

import android.view.animation.Animation;

final class ArtworkAnimationListener implements Animation.AnimationListener {
    final MyTunesPlayerView view;

    ArtworkAnimationListener(MyTunesPlayerView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        if (view.waitingArtwork) {
            view.artworkView.setImageBitmap(null);
        }
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {

    }

    @Override
    public final void onAnimationStart(Animation animation) {
        view.updateProgress = true;
        view.updateSongInfo(false);
    }
}

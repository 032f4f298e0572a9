/*
 * Hides the artwork button row when its animation ends, using GONE so it takes no layout space;
 * the start and repeat callbacks do nothing.
 */
package com.mivivia.view.player;

import android.view.View;
import android.view.animation.Animation;

final class HideAnimationListener implements Animation.AnimationListener {
    final MyTunesPlayerView view;

    HideAnimationListener(MyTunesPlayerView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        view.artworkButtonsLayout.setVisibility(View.GONE);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}

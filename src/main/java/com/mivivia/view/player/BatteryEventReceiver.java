/*
 * Compares each power broadcast with the service's stored plug state and, on a change that passes
 * the player's canShowLyrics check, plays when charging starts or stops and refreshes the widget
 * when it ends.
 */
package com.mivivia.view.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivivia.mytunes.MyTunesApp;

final class BatteryEventReceiver extends BroadcastReceiver {
    final MyTunesPlayerService service;

    BatteryEventReceiver(MyTunesPlayerService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        boolean isCharging = MyTunesPlayerService.isPluggedIn(intent);
        // A broadcast repeating the stored state skips this block.
        if (service.powerConnected != isCharging) {
            PlaybackController playback = MyTunesApp.getPlayer();

            if (playback.canShowLyrics()) {
                if (isCharging) {
                    playback.play();
                } else {
                    playback.stop();
                    service.updateWidget();
                }
            }
        }

        String logMsg = "BatteryEventReceiver invoked: " + intent.getDataString();
        // Written on every broadcast, so the next one compares against this state.
        service.powerConnected = isCharging;
    }
}

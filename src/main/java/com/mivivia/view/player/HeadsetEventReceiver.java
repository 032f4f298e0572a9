/*
 * Tracks headset plug broadcasts for the service, acting only when the plugged state differs from
 * service.headsetPlugged, then storing the new state.
 */
package com.mivivia.view.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivivia.mytunes.MyTunesApp;

final class HeadsetEventReceiver extends BroadcastReceiver {
    final MyTunesPlayerService service;

    HeadsetEventReceiver(MyTunesPlayerService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        boolean connected = MyTunesPlayerService.isHeadsetPlugged(intent);
        // An unchanged state skips play and stop, but the state is still written below.
        if (service.headsetPlugged != connected) {
            PlaybackController playback = MyTunesApp.getPlayer();

            // Connecting plays only with play-on-plug on; disconnecting stops only with
            // stop-on-unplug on.
            if (connected) {
                if (playback.shouldPlayOnHeadsetPlug()) {
                    playback.play();
                }
            } else if (playback.shouldStopOnHeadsetUnplug()) {
                playback.stop();
            }
        }

        String logMsg = "HeadsetEventReceiver invoked: " + intent.getDataString();
        // Stored after the play or stop step, so the comparison above always uses the previous
        // broadcast's state.
        service.headsetPlugged = connected;
    }
}

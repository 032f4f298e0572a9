/*
 * Watches call-state broadcasts and sets the service's resumePending flag: true while the phone
 * rings or is off the hook, false once it is idle.
 */
package com.mivivia.view.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

final class PhoneEventReceiver extends BroadcastReceiver {
    final MyTunesPlayerService service;

    PhoneEventReceiver(MyTunesPlayerService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // A broadcast without extras leaves the flag unchanged.
        if (extras != null) {
            String state = extras.getString("state");
            String logMsg = "Phone state: " + state;

            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING) ||
                    state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                service.resumePending = true;
            } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                service.resumePending = false;
            }
        }

        String logMsg2 = "PhoneEventReceiver invoked: " + intent.getDataString();
    }
}

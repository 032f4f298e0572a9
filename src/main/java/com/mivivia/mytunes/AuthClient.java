/*
 * Starts and binds a service in another package to ask for an access level. state holds 0 (not
 * connected), 1 (bindService refused) or 2 (connected, set by AuthServiceConnection).
 * getAccessLevel calls the remote service only in state 2, and returns -1 otherwise or on a remote
 * error. The level arrives asynchronously through the connection callback, not from bind.
 */
package com.mivivia.mytunes;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.mivivia.mytunes.auth.IAuthService;

import java.util.concurrent.atomic.AtomicInteger;

public final class AuthClient {

    Context context = null;
    IAuthService authService = null;
    AtomicInteger state = new AtomicInteger(0);
    ServiceConnection connection = new AuthServiceConnection(this);

    public final boolean bind(Context context) {
        boolean bound = false;
        this.context = context;
        try {
            Intent authIntent = new Intent();
            authIntent.setClassName("com.mivivia.mytunes.full", "com.mivivia.mytunes.full.AuthService");
            // The service is started before binding. A false bindService return sets state 1,
            // while an exception leaves state unchanged and returns false.
            context.startService(authIntent);

            bound = context.bindService(authIntent, this.connection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                this.state.set(1);
            }
        } catch (Exception e) {
            bound = false;
        }
        return bound;
    }

    public final int getAccessLevel() {
        int level = -1;
        if (this.state.get() == 2) {
            try {
                level = this.authService.getVersion();
            } catch (Exception e) {
                Logger.logError("AuthService", "Remote service error.", e);
            }
        }
        return level;
    }
}

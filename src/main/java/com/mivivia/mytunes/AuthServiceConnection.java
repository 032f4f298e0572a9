/*
 * Receives AuthClient's binding events. On connect it wraps the binder and sets state 2, which
 * getAccessLevel requires. It then passes the level to the app lifecycle with saving enabled and
 * unbinds at once, so the connection serves a single query. An unexpected disconnect resets state
 * to 0 and drops the interface.
 */
package com.mivivia.mytunes;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.mivivia.mytunes.auth.AuthServiceStub;

final class AuthServiceConnection implements ServiceConnection {

    final AuthClient owner;

    AuthServiceConnection(AuthClient owner) {
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        this.owner.authService = AuthServiceStub.asInterface(service);
        this.owner.state.set(2);
        int level = this.owner.getAccessLevel();
        final String msg = "Access level: " + level;
        MyTunesApp.getLifecycle().setAccessLevel(level, true);
        this.owner.context.unbindService(this.owner.connection);
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        this.owner.state.set(0);
        this.owner.authService = null;
        Logger.logError("AuthService", "Remote service has unexpectedly disconnected.");
    }
}

/*
 * Client side of IAuthService for a binder in another process. getVersion writes the interface
 * token, sends transaction code 1, rethrows any exception the service sent back, then reads the
 * int result.
 */
package com.mivivia.mytunes.auth;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy version of the IAuthService interface.
 * 
 */
final class AuthServiceProxy implements IAuthService {
  
  private IBinder binder;

  /**
   * Constructor.
   */
  AuthServiceProxy(IBinder o) {
    this.binder = o;
  }

  public final IBinder asBinder() {
    return this.binder;
  }

  public final int getVersion() throws RemoteException {
    int result;
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.mivivia.mytunes.full.IAuthService");
      this.binder.transact(1, data, reply, 0);
      // This must come before readInt, because the stub writes its no-exception marker ahead of
      // the value.
      reply.readException();
      result = reply.readInt();
    } finally {
      // The finally block returns both parcels to the pool even when transact throws.
      reply.recycle();
      data.recycle();
    }
    return result;
  }

}

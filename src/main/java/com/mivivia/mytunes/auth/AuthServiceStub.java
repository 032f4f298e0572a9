/*
 * Service-side base for IAuthService: a subclass supplies getVersion, and onTransact decodes the
 * calls that come in. Code 1 checks the token, calls getVersion, then writes a no-exception marker
 * followed by the int, which is the order AuthServiceProxy reads. asInterface gives the local
 * object for an in-process binder and a proxy otherwise.
 */
package com.mivivia.mytunes.auth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base implementation of the IAuthService interface.
 * 
 */
public abstract class AuthServiceStub extends Binder implements IAuthService {

  /**
   * Returns IAuthService object from the given object.
   * 
   * @param o Binder object to use
   * 
   * @return IAuthService object
   */
  public static IAuthService asInterface(IBinder o) {
    IAuthService result = null;
    // A null binder yields null.
    if (o != null) {
      IInterface in = o.queryLocalInterface("com.mivivia.mytunes.full.IAuthService");
      // A local object is returned only for a binder registered under this descriptor in the same
      // process.
      if (in != null && in instanceof IAuthService) {
        result = (IAuthService)in;
      } else {
        result = new AuthServiceProxy(o);
      }
    }
    return result;
  }

  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    boolean result = true;
    switch (code) {
    // Answers descriptor queries with the same string the proxy sends as its token.
    case INTERFACE_TRANSACTION:
      reply.writeString("com.mivivia.mytunes.full.IAuthService");
      break;
    case 1:
      // This throws when the caller's token differs from this descriptor, so getVersion is not
      // run.
      data.enforceInterface("com.mivivia.mytunes.full.IAuthService");
      int serviceVersion = this.getVersion();
      reply.writeNoException();
      reply.writeInt(serviceVersion);
      break;
    default:
      // Unknown codes go to Binder's default handling.
      result = super.onTransact(code, data, reply, flags);
      break;
    }
    return result;
  }

}

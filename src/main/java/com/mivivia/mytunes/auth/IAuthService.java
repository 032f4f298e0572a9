package com.mivivia.mytunes.auth;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Interface definition for IAuthService.
 * 
 */
public interface IAuthService extends IInterface {

  /**
   * Gets an integer value from the service.
   * 
   * @return the integer returned by the service
   */
  public abstract int getVersion() throws RemoteException;

}

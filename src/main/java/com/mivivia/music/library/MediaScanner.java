/*
 * Turns the asynchronous MediaScannerConnection into a blocking call. scanFile connects if needed,
 * starts a scan and waits on scanLock until onScanCompleted stores the resulting Uri. connect
 * likewise waits on connectLock for onMediaScannerConnected. Each wait is capped at 3 seconds, so
 * one scan blocks its thread for at most roughly six seconds. The connection is kept between scans
 * and dropped by disconnect, reset or finalize.
 */
package com.mivivia.music.library;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.mivivia.android.util.BaseActivity;
import com.mivivia.android.util.BaseCleanup;
import com.mivivia.android.util.ErrorCallback;

import java.io.File;

public final class MediaScanner extends BaseCleanup implements MediaScannerConnection.MediaScannerConnectionClient, ErrorCallback
{
  private Context context = null;
  private MediaScannerConnection connection = null;
  private Object connectLock = new Object();
  private Object scanLock = new Object();
  private Object errorLock = new Object();
  private Uri scannedUri = null;
  
  public MediaScanner(final Context c)
  {
    context = c;
    if (context instanceof BaseActivity)
    {
      ((BaseActivity) context).addListener(this);
    }
  }
  
  @Override
  protected final void reset()
  {
    disconnect();
  }
  
  @Override
  protected final void finalize() throws Throwable
  {
    disconnect();
    super.finalize();
  }
  
  @Override
  public final void onMediaScannerConnected()
  {
    synchronized (connectLock)
    {
      connectLock.notifyAll();
    }
  }
  
  @Override
  public final void onScanCompleted(final String path, final Uri uri)
  {
    synchronized (scanLock)
    {
      scannedUri = uri;
      scanLock.notifyAll();
    }
  }
  
  @SuppressWarnings("unused")
  @Override
  public final void onError(final String action, final Object target, final Exception ex)
  {
    synchronized (errorLock)
    {
      errorLock.notifyAll();
    }
  }
  
  private MediaScannerConnection connect()
  {
    if (connection == null)
    {
      connection = new MediaScannerConnection(context, this);
    }
    if (!connection.isConnected())
    {
      connection.connect();
      synchronized (connectLock)
      {
        // Rechecked under the lock because the connected callback can fire between connect() and
        // this block. Without the check, that notify would be missed and the wait would run the
        // full 3 seconds.
        if (!connection.isConnected())
        {
          try
          {
            connectLock.wait(3000L);
          }
          catch (final InterruptedException e)
          {
          }
        }
      }
      // On timeout null is returned but the connection object is kept, so a later call retries
      // connect on it.
      return connection.isConnected() ? connection : null;
    }
    return connection;
  }
  
  public final void disconnect()
  {
    if ((connection != null) && connection.isConnected())
    {
      connection.disconnect();
    }
    connection = null;
  }
  
  public final Uri scanFile(final File file)
  {
    // Cleared first so that a Uri left from an earlier scan is not returned when this one fails or
    // times out.
    scannedUri = null;
    MediaScannerConnection conn = connect();
    if (conn != null)
    {
      // A null MIME type lets the scanner infer the type from the file extension.
      conn.scanFile(file.getPath(), null);
      synchronized (scanLock)
      {
        if (scannedUri == null)
        {
          try
          {
            scanLock.wait(3000L);
          }
          catch (final InterruptedException e)
          {
          }
        }
      }
    }
    // Null when no connection could be made, the scan did not finish within 3 seconds, or the
    // scanner reported no Uri.
    return scannedUri;
  }
}

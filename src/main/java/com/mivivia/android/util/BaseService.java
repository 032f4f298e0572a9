/*
 * Service-side task host with no user interface: progress, phase and notification calls are
 * ignored, getResourceString returns null and cancellation is never reported.
 */
package com.mivivia.android.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * TaskHost whose methods do nothing. Only isCreated carries state, true between onCreate
 * and onDestroy.
 */
public class BaseService extends Service implements TaskHost
{
	/**
	 * Set in onCreate and cleared before the superclass onDestroy runs.
	 */
	private boolean created = false;

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		created = true;
	}
	
	@Override
	public void onDestroy()
	{
		created = false;
		
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind( Intent intent )
	{
		// Returning null means clients cannot bind to this service.
		return null;
	}

	@Override
	public final void setTaskQueue( BackgroundProcessor processor )
	{
		
	}
	
	@Override
	public final void hideProgress()
	{
	
	}
	
	@Override
	public final String getResourceString( int resId )
	{
		return null;
	}
	
	@Override
	public boolean isCancelRequested()
	{
		return false;
	}
	
	@Override
	public final boolean isCreated()
	{
		return created;
	}
	
	@Override
	public final void showProgress( String title, String text, boolean allowCancel )
	{	
	
	}
	
	@Override
	public void stepProgress()
	{
	
	}
	
	@Override
	public void setProgressMax( int max )
	{
	
	}
	
	@Override
	public void setPhase( int phase )
	{
	
	}
	
	@Override
	public final void onNotify( int type )
	{
	
	}
}

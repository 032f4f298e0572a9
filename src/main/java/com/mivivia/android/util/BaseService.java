package com.mivivia.android.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * PlaybackController whose methods do nothing. Only isLoading carries state, true between onCreate
 * and onDestroy.
 */
public class BaseService extends Service implements PlaybackController
{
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
	public final String getTrackName( int index )
	{
		return null;
	}
	
	@Override
	public boolean isPlaying()
	{
		return false;
	}
	
	@Override
	public final boolean isLoading()
	{
		return created;
	}
	
	@Override
	public final void showProgress( String title, String text, boolean allowCancel )
	{	
	
	}
	
	@Override
	public void stop()
	{
	
	}
	
	@Override
	public void setPosition( int position )
	{
	
	}
	
	@Override
	public void setIndex( int index )
	{
	
	}
	
	@Override
	public final void seekTo( int position )
	{
	
	}
}

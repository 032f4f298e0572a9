/*
 * Android activity base that records its lifecycle phase in atomic flags and acts as a task host.
 * Background work can ask whether the screen still exists, read strings, poll for cancellation and
 * drive one progress dialog. A task calls showProgress first, which clears any cancel request and
 * builds either a horizontal bar or an indeterminate spinner; setProgressMax and stepProgress then
 * act only while that dialog exists. Pausing hides the dialog and resets every registered cleanup
 * listener, so progress never outlives the visible screen.
 */
package com.mivivia.android.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import com.mivivia.mytunes.MyTunesApp;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tracks lifecycle state in atomic flags and drives a single progress dialog. setProgressMax sets the
 * dialog maximum, stepProgress advances progress by one, and hideProgress dismisses it.
 */
public class BaseActivity extends Activity implements TaskHost
{
	/**
	 * Holds at most one dialog; hideProgress nulls it, so setProgressMax and stepProgress do
	 * nothing until showProgress runs again.
	 */
	protected ProgressDialog progressDialog = null;
	
	/**
	 * Starts true, so isCreated reports true even before onCreate runs.
	 */
	protected AtomicBoolean created = new AtomicBoolean( true );
	protected AtomicBoolean started = new AtomicBoolean( false );
	protected AtomicBoolean resumed = new AtomicBoolean( false );
	protected AtomicBoolean cancelRequested = new AtomicBoolean( false );
	/**
	 * Created on the first addListener and filled only through it, which is why onPause can cast
	 * each element to BaseCleanup.
	 */
	protected ArrayList listeners = null;
	
	protected BackgroundProcessor task = null;
	/**
	 * -1 means no dialog is shown; showProgress sets 99, and requestCancel and hideProgress put it
	 * back to -1.
	 */
	protected int progressState = -1;
	
	/**
	 * Sets the flag that tasks poll through isCancelRequested; dismissing the dialog is left to
	 * hideProgress.
	 */
	protected final void requestCancel()
	{		
		cancelRequested.set( true );
		progressState = -1;
	}
	
	@Override
	public final void setTaskQueue( BackgroundProcessor processor )
	{
		task = processor;
	}
	
	public final void addListener( BaseCleanup listener )
	{
		if( listeners == null )
		{
			listeners = new ArrayList();
		}
		listeners.add( listener );
	}
	
	
	@Override
	protected void onCreate( Bundle bundle )
	{
		super.onCreate( bundle );
		created.set( true );
		
		if( listeners != null )
			for( var item : listeners );
	}
	
	@Override
	protected void onStart()
	{		
		super.onStart();		
		started.set( true );
		// Publishes this instance as the application class's startedActivity reference.
		MyTunesApp.startedActivity.set( this );
		
		if( listeners != null )
			for( var item : listeners );
	}
	
	@Override
	protected void onResume()
	{		
		super.onResume();		
		resumed.set( true );
		
		if( listeners != null )
			for( var item : listeners );
	}
	
	@Override
	protected void onPause()
	{
		// Dismisses the dialog before the superclass pause, so no progress window stays on a
		// screen leaving the foreground.
		hideProgress();
		super.onPause();
		resumed.set( false );
		
		if( listeners != null )
			for( var o : listeners )
			{
				// The cast holds because addListener accepts only BaseCleanup.
				var item = (BaseCleanup) o;
				item.reset();
			}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();		
		started.set( false );
		
		if( listeners != null )
			for( var item : listeners );
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();		
		created.set( false );
		
		if( listeners != null )
			for( var item : listeners );
	}
	
	
	@Override
	public final boolean isCreated()
	{
		return created.get();
	}
	
	public final boolean isStarted()
	{
		return started.get();
	}
	
	public final void markStarted()
	{
		started.set( true );
	}
	
	@Override
	public final void hideProgress()
	{
		// Any exception from dismiss is swallowed so the field resets below always run.
		try
		{
			if( progressDialog != null )
			{
				progressDialog.dismiss();
			}
		}
		catch( Exception e )
		{
		}
		progressDialog = null;
		progressState = -1;
	}
	
	public final void showMessage( int title, int message )
	{		
		// Dialogs are shown only while resumed; otherwise the message is dropped.
		if( resumed.get() )
		{
			Utils.showMessageDialog( this, title, message );
		}
	}
	
	public final void showToast( int res, int duration )
	{
		Toast.makeText( this, res, duration ).show();
	}
	
	@Override
	public final String getResourceString( int resId )
	{
		// After onDestroy an empty string is returned.
		return created.get() 
				? getString( resId ) 
				: "";
	}
	
	@Override
	public final boolean isCancelRequested()
	{
		return cancelRequested.get();
	}
	
	@Override
	public final void setPhase( int phase )
	{
	
	}
	
	@Override
	public final void setProgressMax( int max )
	{
		if( progressDialog != null )
		{
			// A max of zero or less is ignored, and the dialog keeps its earlier maximum.
			if( max > 0 )
			{
				progressDialog.setMax( max );
			}
		}
	}
	
	@Override
	public void onNotify( int type )
	{

	}
	
	@Override
	public final void stepProgress()
	{
		if( progressDialog != null )
		{
			progressDialog.incrementProgressBy( 1 );
		}
	}
	
	@Override
	public final void showProgress( String title, String text, boolean allowCancel )
	{
		// The cancel flag is cleared even when the activity is not started and no dialog appears.
		cancelRequested.set( false );
		
		if( started.get() )
		{
			// Dismisses any earlier dialog first, so only one is ever shown.
			hideProgress();
			
			// Cancellable work gets a determinate horizontal bar that setProgressMax and
			// stepProgress fill. Otherwise it gets an indeterminate spinner, which is still
			// cancellable through the same listener.
			if( allowCancel )
			{
				progressDialog = new ProgressDialog( this );
				progressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
				progressDialog.setTitle( title );
				progressDialog.setMessage( text );
				progressDialog.setCancelable( true );
				progressDialog.setOnCancelListener( new DialogCancelListener( this ) );
				progressDialog.setIndeterminate( false );
			}
			else
			{
				progressDialog = new ProgressDialog( this );
				progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
				progressDialog.setTitle( title );
				progressDialog.setMessage( text );
				progressDialog.setCancelable( true );
				progressDialog.setOnCancelListener( new DialogCancelListener( this ) );
				progressDialog.setIndeterminate( true );				
			}
			
			progressState = 99;
			progressDialog.show();
		}	
	}
}

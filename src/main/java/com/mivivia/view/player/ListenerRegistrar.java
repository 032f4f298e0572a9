package com.mivivia.view.player;

import com.mivivia.android.util.ActivityCallback;
import com.mivivia.android.util.ResultCallback2;

/**
 * Adds the listener at most once, applies the activity request, then calls refreshState.
 */
final class ListenerRegistrar implements Runnable
{
	private final ResultCallback2 listener;
	private final ActivityCallback request;
	final PlaybackController controller;

	
	ListenerRegistrar(PlaybackController controller, ResultCallback2 listener, ActivityCallback request) 
	{
		this.controller = controller;
		this.listener = listener;
		this.request = request;
	}

	
	@Override
	public final void run() 
	{
		if (! controller.listeners.contains(listener)) {
			controller.listeners.add(listener);
		}
		controller.applyRequest(request);
		controller.refreshState();
	}

}

package com.mivivia.view.player;

import com.mivivia.android.util.PlayerStateListener;

/**
 * Adds the listener at most once, applies the activity request, then starts the tick loop.
 */
final class ListenerRegistrar implements Runnable
{
	private final PlayerStateListener listener;
	private final com.mivivia.android.util.TaskHost request;
	final PlaybackController controller;

	
	ListenerRegistrar(PlaybackController controller, PlayerStateListener listener, com.mivivia.android.util.TaskHost request) 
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
		controller.attachActivity(request);
		PlaybackController.scheduleTick(controller);
	}

}

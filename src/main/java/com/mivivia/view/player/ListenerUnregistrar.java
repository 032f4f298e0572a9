package com.mivivia.view.player;

import com.mivivia.android.util.PlayerStateListener;

/**
 * Clears the stored activity if it is this listener, removes every copy, and
 * stops the tick loop once none remain.
 */
final class ListenerUnregistrar implements Runnable
{
	private final PlayerStateListener listener;
	final PlaybackController controller;

	
	ListenerUnregistrar(PlaybackController controller, PlayerStateListener listener) 
	{
		this.controller = controller;
		this.listener = listener;
	}

	
	@Override
	public final void run() 
	{
		com.mivivia.android.util.TaskHost activity = (com.mivivia.android.util.TaskHost) controller.activity.get();
		if (activity != null && activity.equals(listener)) {
			controller.activity.set(null);
		}
		while (controller.listeners.remove(listener)) { };
		if (controller.listeners.size() <= 0) {
			PlaybackController.cancelTick(controller);
		}
	}

}

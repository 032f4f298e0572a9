/*
 * Releases the controller's players when its state is 4 and no load is in progress.
 */
package com.mivivia.view.player;

final class PlayStateChecker implements Runnable
{
	final PlaybackController controller;

	
	PlayStateChecker(PlaybackController controller) 
	{
		this.controller = controller;
	}

	
	@Override
	public final void run() 
	{
		if ((Integer) controller.state.get() == 4 && ! (Boolean) controller.loading.get()) {
			controller.releasePlayers();
		}
	}

}

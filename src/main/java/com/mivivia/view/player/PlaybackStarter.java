package com.mivivia.view.player;

/**
 * Posted task that resumes playback, then cancels the sleep timer.
 */
final class PlaybackStarter implements Runnable
{
	final PlaybackController controller;

	
	PlaybackStarter(PlaybackController controller) 
	{
		this.controller = controller;
	}

	
	@Override
	public final void run() 
	{
		controller.stop();
		controller.cancelSleepTimer();
	}

}

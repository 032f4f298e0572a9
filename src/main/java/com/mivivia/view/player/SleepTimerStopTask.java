package com.mivivia.view.player;

/**
 * Posted task that stops playback, then cancels the sleep timer.
 */
final class SleepTimerStopTask implements Runnable
{
	final PlaybackController controller;

	
	SleepTimerStopTask(PlaybackController controller) 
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

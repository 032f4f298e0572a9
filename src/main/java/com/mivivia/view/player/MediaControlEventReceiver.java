/*
 * Turns media-button broadcasts into numbered commands for the player service. Only key-down
 * events of the media button action are handled, so a press with its release yields one command.
 * Play, pause, play/pause and the headset hook all send the same toggle, and other keys are
 * ignored.
 */
package com.mivivia.view.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class MediaControlEventReceiver extends BroadcastReceiver
{
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if(!action.equals(Intent.ACTION_MEDIA_BUTTON))
			return;
		
		KeyEvent event = (KeyEvent)intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
		if(event.getAction() != KeyEvent.ACTION_DOWN)
			return;

		// Remote commands: 1 = play/pause, 2 = previous, 3 = next, 4 = stop
		switch(event.getKeyCode())
		{
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_PLAY:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_HEADSETHOOK:
			sendRemoteCommand(context, 1);
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			sendRemoteCommand(context, 2);
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			sendRemoteCommand(context, 3);
			break;
		case KeyEvent.KEYCODE_MEDIA_STOP:
			sendRemoteCommand(context, 4);
			break;
		}
	}

	/**
	 * Starts MyTunesPlayerService with the command in the remote_command extra, naming the service
	 * through the application context.
	 */
	private static void sendRemoteCommand(Context context, int cmd)
	{
		Intent i = new Intent(context.getApplicationContext(), MyTunesPlayerService.class);
		i.putExtra("remote_command", cmd);
		context.startService(i);
	}
}

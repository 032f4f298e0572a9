/*
 * Runs as a service that mirrors the shared player's state into a foreground notification, the
 * widget, the lock-screen remote control client and device power settings. It registers itself as
 * a player listener in onCreate, and each type 0 result carries a PlayQueue from which onResult
 * decides whether to show, refresh or hide the notification, then sets wake locks, keyguard and
 * screen timeout from the queue's options while the app reports being recently paused.
 * onStartCommand takes either a numbered remote command or content to play (a URI, song id,
 * playlist id or bookmark). Battery and headset receivers keep powerConnected and headsetPlugged
 * current, while the phone-state receiver is registered only while the notification exists.
 */
package com.mivivia.view.player;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.mivivia.android.util.AudioFocusCallback;
import com.mivivia.android.util.AudioFocusHelper;
import com.mivivia.android.util.BaseService;
import com.mivivia.android.util.ErrorCallback;
import com.mivivia.android.util.PlayerStateListener;
import com.mivivia.android.util.Utils;
import com.mivivia.music.library.Song;
import com.mivivia.mytunes.ArtworkItem;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
import com.mivivia.widget.LockScreenView;
import com.mivivia.widget.WidgetState;

/**
 * Acts as its own artwork-load callback (onError), its own audio-focus callback and a player
 * listener.
 */
public class MyTunesPlayerService extends BaseService implements ErrorCallback, AudioFocusCallback, PlayerStateListener
{
	/**
	 * The same id goes to startForeground and to later notify calls, so an update replaces the
	 * foreground notification instead of adding a second one.
	 */
	private static final int NOTIFY_ID = 2;
	
	/**
	 * Non-null exactly while the service is in the foreground: showNotification builds it on first
	 * show and hideNotification clears it, and both use it to tell a first show from an update.
	 */
	private Notification notification = null;
	private NotificationManager notificationManager = null;
	private PendingIntent contentIntent = null;
	private AudioFocusHelper mediaControl;

	/**
	 * Registered on the first showNotification and unregistered in hideNotification, so phone
	 * events are only received while the notification is up.
	 */
	private PhoneEventReceiver phoneStateReceiver = new PhoneEventReceiver(this);
	private BatteryEventReceiver batteryReceiver = new BatteryEventReceiver(this);
	private HeadsetEventReceiver headsetReceiver = new HeadsetEventReceiver(this);
	
	/**
	 * While true, an update with player state 2 makes onResult pause the player; it is cleared
	 * when the service enters play state 1 from another state, before that check runs.
	 */
	boolean resumePending = false;
	/**
	 * 0 when hidden, 1 after showing player state 2, 2 after showing player state 3; onResult
	 * compares it with the new state to skip redundant refreshes.
	 */
	private int playState = 0;
	private Song currentSong = null;
	/**
	 * Last player status seen, from onResult or a remote command, and -1 until then; it feeds the
	 * widget and the remote client.
	 */
	private int currentStatus = -1;
	/**
	 * One-based for the widget, and 0 when there is no queue.
	 */
	private int queuePosition = 0;
	private int queueSize = 0;
	private int repeatMode = 0;
	
	private PowerManager.WakeLock wakeLock = null;
	int pendingFlag = 0;
	/**
	 * Only one of the two screen locks is held at a time; wakeLock points at whichever setDimMode
	 * took last, so setDimMode(0) releases that one.
	 */
	private PowerManager.WakeLock dimWakeLock = null;
	private PowerManager.WakeLock brightWakeLock = null;
	private KeyguardManager.KeyguardLock keyguardLock = null;
	private boolean keyguardDisabled = false;
	boolean powerConnected = false;
	boolean headsetPlugged = false;
	/**
	 * savedScreenTimeout holds the system screen-off timeout read before the first override, or
	 * -1; screenTimeoutSetting is the last value applied from the queue, in seconds, or -1 for
	 * none.
	 */
	private int savedScreenTimeout = -1;
	private int screenTimeoutSetting = -1;
	
	/**
	 * Version of the last queue shown; a different version forces a notification refresh in
	 * onResult.
	 */
	private int queueVersion = -1;
	private AudioManager audioManager = null;
	private Boolean notificationsMuted = null;
	private ComponentName mediaButtonReceiver;
	private RemoteControlClient remoteClient = null;
	/**
	 * Set to 2 by a granted request or onFocusGained, and to 1 or 0 by onFocusLost;
	 * hideNotification resets it to 0 only when abandonFocus succeeds.
	 */
	private int focusState = 0;
	private Bitmap artwork = null;
	
	static final String UPDATE_WIDGET = "com.mivivia.mytunes.UPDATE_WIDGET";
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		IntentFilter filter;
		
		MyTunesApp.getPlayer().addListener(this);
		filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// For sticky broadcasts such as battery and headset changes, registerReceiver returns the
		// last broadcast intent, so the current plug state is read at once; a null return gives
		// false.
		powerConnected = isPluggedIn(registerReceiver(batteryReceiver, filter));
		filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		headsetPlugged = isHeadsetPlugged(registerReceiver(headsetReceiver, filter));
		sendBroadcast(new Intent(UPDATE_WIDGET));
		// Below API 8 there is no focus helper. focusState starts at 2, so showNotification never
		// asks for focus.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mediaControl = new AudioFocusHelper(MyTunesApp.getContext(), this);
		} else {
			focusState = 2;
		}
		// registerMediaButton checks the API level and the setting itself, so this may do nothing.
		registerMediaButton();
	}
	
	@Override
	public void onDestroy()
	{
		// Teardown releases the wake lock, re-enables the keyguard and puts back the screen
		// timeout before the notification goes, so nothing set by onResult outlives the service.
		unregisterReceiver(headsetReceiver);
		unregisterReceiver(batteryReceiver);
		
		// Releases whichever screen lock is held and records 0 in requestCode.
		setDimMode(0);
		setKeyguardDisabled(false);
		// A non-negative screenTimeoutSetting means an override is in place, so the saved system
		// value is written back.
		if (screenTimeoutSetting >= 0) Settings.System.putInt(getContentResolver(), 
				Settings.System.SCREEN_OFF_TIMEOUT, savedScreenTimeout);
		// Passing null resets queue position, size and repeat mode to 0 and pushes that to the
		// widget.
		hideNotification(null);
		// After the widget refresh of hideNotification, which would register a new remote client.
		unregisterMediaButton();
		MyTunesApp.getPlayer().removeListener(this);
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		super.onStartCommand(intent, flags, startId);

		boolean success = false;
		
		if (intent != null) {
			// Any positive command, including unknown ones that reach default, marks success, so
			// the content extras are then not read.
			int command = intent.getIntExtra("remote_command", 0);
			if (command > 0) {
				success = true;
				switch (command) {
				case 1:
					// resumeLastSession returns true when it started playback itself, and status 2 is then
					// reported directly. Otherwise the toggle's result is used.
					if (! MyTunesApp.getPlayer().resumeLastSession(true)) {
						currentStatus = MyTunesApp.getPlayer().togglePlayPause();
					} else {
						currentStatus = 2;
					}
					updateWidget();
					break;
				case 2:
					MyTunesApp.getPlayer().playPrevious();
					break;
				case 3:
					MyTunesApp.getPlayer().playNext();
					break;
				case 4:
					MyTunesApp.getPlayer().stop();
					updateWidget();
					break;
				case 5:
					repeatMode = MyTunesApp.getPlayer().cycleRepeatMode();
					updateWidget();
					break;
				case 6:
					updateWidget();
					break;
				// Reapplies the remote-control setting: when on, it registers the button receiver,
				// builds the client and pushes the current status; when off, it drops both.
				case 9:
					if (MyTunesApp.hasApi14) {
						if (PlayerSettings.useRemoteControl) {
							registerMediaButton();
							updateRemoteClient();
							setRemotePlaybackState(currentStatus);
						} else {
							unregisterMediaButton();
						}
					}
					break;
				default:
					break;
				}
			}
			if (! success) {
				// Both default to 0 and are passed unchanged to the player.
				int insertMode = intent.getIntExtra("insert_songs", 0);
				int startPos = intent.getIntExtra("start_song", 0);
				Uri uri = intent.getData();
				// Only the first source present is tried, in the order data URI, song, playlist,
				// bookmark; a present extra that does not parse to a valid id ends the search and
				// leads to the fallback.
				if (uri != null) {
					MyTunesApp.getPlayer().playUri(uri, insertMode);
					success = true;
				} else {
					int songId;
					String extra = intent.getStringExtra("song");
					if (extra != null) {
						songId = 0;
						try {
							// A non-numeric string leaves songId at 0, which fails the test below.
							songId = Integer.parseInt(extra);
						} catch (Exception ex) {
							// ignore
						}
						if (songId > 0) {
							MyTunesApp.getPlayer().playSongById(songId, insertMode);
							success = true;
						}
					} else {
						extra = intent.getStringExtra("playlist");
						if (extra != null) {
							int playlistId = 0;
							try {
								playlistId = Integer.parseInt(extra);
							} catch (Exception ex) {
								// ignore
							}
							// Besides positive ids, -99 is accepted; any other value, including 0
							// from a failed parse, falls through to the fallback.
							if (playlistId > 0 || playlistId == -99) {
								MyTunesApp.getPlayer().playPlaylist(playlistId, insertMode, startPos);
								success = true;
							}
						} else {
							extra = intent.getStringExtra("bookmark");
							if (extra != null && extra.length() > 0) {
								// The bookmark load's own return value decides success.
								success = MyTunesApp.getPlayer().loadBookmark(extra, true);
							}
						}
					}
				}
				// If no content could be started, resumeLastSession(false) is the fallback.
				if (! success) {
					MyTunesApp.getPlayer().resumeLastSession(false);
				}
			}
		}
		return START_STICKY; 
	}
	
	/**
	 * Sends a snapshot of the five cached fields to the widget, then refreshes the remote client
	 * from the same currentSong.
	 */
	void updateWidget() 
	{
		MyTunesApp.loadWidgetArtwork(new WidgetState(currentSong, currentStatus, queuePosition, queueSize, repeatMode));
		updateRemoteClient();
	}
	
	@SuppressWarnings("deprecation")
	private void showNotification(PlayQueue state)
	{
		boolean doStart = false;
		if (notification == null) {
			Intent intent = new Intent(this, MyTunesPlayerView.class);
			intent.putExtra("player_loaded", Boolean.TRUE);
			// Tapping the notification opens the player view with player_loaded set.
			contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
			notification = new Notification(R.drawable.notify_play, getString(R.string.player_title), System.currentTimeMillis());
			// Ongoing and no-clear flags stop the user from dismissing it while the service is in
			// the foreground.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;;
			notification.flags |= Notification.FLAG_NO_CLEAR;

			doStart = true;
		}
		// Audio focus is requested only when it is not already held (focusState 2).
		if (focusState != 2 && mediaControl != null) {
			if (mediaControl.requestFocus()) focusState = 2;
		}
		// State 3 gets the pause icon and playState 2, state 2 the play icon and playState 1; the
		// mute and remote state calls follow the same split.
		if (state.playerState == 3) {
			notification.icon = R.drawable.notify_pause;
			playState = 2;
			setStreamMuted(true);
			setRemotePlaybackState(3);
		} else {
			notification.icon = R.drawable.notify_play;
			playState = 1;
			setStreamMuted(false);
			setRemotePlaybackState(2);
		}
		currentSong = state.currentSong;
		queueVersion = state.version;
		notification.setLatestEventInfo(this, currentSong.getTitle(), currentSong.getDisplayText(false), contentIntent);
		// A first show promotes the service with startForeground; later calls repost under the
		// same id through the notification manager, fetched once and cached.
		if (doStart) {
			startForeground(NOTIFY_ID, notification);
			IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			registerReceiver(phoneStateReceiver, filter);
		} else {
			if (notificationManager == null) {
				notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			}
			notificationManager.notify(NOTIFY_ID, notification);
		}
		updateQueueInfo(state);
	}
	
	private void hideNotification(PlayQueue state)
	{
		playState = 0;
		if (notification != null) {
			unregisterReceiver(phoneStateReceiver);
			stopForeground(true);
			// Clearing these makes the next showNotification build a new notification and call
			// startForeground again.
			notificationManager = null;
			notification = null;
			contentIntent = null;
		}
		// If abandonFocus fails, focusState stays 2 and the next hide tries again.
		if (focusState == 2 && mediaControl != null) {
			if (mediaControl.abandonFocus()) focusState = 0;
		}
		setStreamMuted(true);
		updateQueueInfo(state);
	}

	/**
	 * Acts only while muteNotifications is on. notificationsMuted caches the last applied value, so the
	 * audio manager is called only on change. When muteNotifications is off, the stream is unmuted once and
	 * the cache goes back to null.
	 */
	private void setStreamMuted(Boolean mute)
	{
		if (MyTunesApp.getPlayer().shouldMuteNotifications()) {
			if (notificationsMuted != mute) {
				getAudioManager().setStreamMute(AudioManager.STREAM_NOTIFICATION, ! mute);
				notificationsMuted = mute;
			}
		} else if (notificationsMuted != null) {
			getAudioManager().setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
			notificationsMuted = null;
		}
	}

	/**
	 * Fetched on first use and cached; every audio call in this class goes through it.
	 */
	private AudioManager getAudioManager() 
	{
		if (audioManager == null) {
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}
		return audioManager;
	}
	
	private void registerMediaButton()
	{
		// The null check keeps registration to once until unregisterMediaButton clears the
		// receiver.
		if (MyTunesApp.hasApi14 && PlayerSettings.useRemoteControl && mediaButtonReceiver == null) {
			mediaButtonReceiver = new ComponentName(this, MediaControlEventReceiver.class);
			getAudioManager().registerMediaButtonEventReceiver(mediaButtonReceiver);
		}
	}
	
	private void unregisterMediaButton() 
	{
		// Each handle is released only if held and then nulled, so repeated calls, from onDestroy
		// or command 9, do nothing more.
		if (mediaButtonReceiver != null) {
			getAudioManager().unregisterMediaButtonEventReceiver(mediaButtonReceiver);
			mediaButtonReceiver = null;
		}
		if (remoteClient != null) {
			getAudioManager().unregisterRemoteControlClient(remoteClient);
			remoteClient = null;
		}
	}
	
	@Override 
	public final void onResult(int type, Object what) 
	{
		// Updates are ignored while isCreated() is false.
		if (! isCreated()) return;
		if (type == 0) {
			PlayQueue pl = (PlayQueue) what;
			currentStatus = pl.playerState;
			int changed = 0;
			// changed becomes 1 when the song object or queue version changed. That forces a
			// notification refresh even if the play state is unchanged.
			if (currentSong != pl.currentSong || queueVersion != pl.version) changed = 1;
			// A missing current song, or any state besides 2 and 3, hides the notification, but
			// only if one is shown.
			if (pl.playerState == 3 && pl.currentSong != null) {
				if (playState != 2 || changed != 0) {
					showNotification(pl);
				}
			} else if (pl.playerState == 2 && pl.currentSong != null) {
				if (playState != 1 || changed != 0) {
					if (playState != 1) resumePending = false;
					showNotification(pl);
				}
			} else if (playState != 0) {
				hideNotification(pl);
			}
			boolean recentlyPaused = MyTunesApp.isRecentlyPaused();
			// Dimming applies only while recently paused: on power the button level is used,
			// otherwise the screen level. Example: recently paused, plugged in, buttonDimLevel 2
			// takes a bright lock; not recently paused gives 0, which releases the lock.
			int dimMode = (recentlyPaused ? (powerConnected ? pl.buttonDimLevel : pl.screenDimLevel) : 0);
			// requestCode holds the last applied mode, so setDimMode runs only on a change.
			if (dimMode != MyTunesApp.requestCode.get()) {
				setDimMode(dimMode);
			}
			// The keyguard is kept off only while recently paused, with status 2 or 3 and the
			// queue's keepScreenOn set.
			boolean keyguardOff = (recentlyPaused && (currentStatus == 2 
					|| currentStatus == 3) ? pl.keepScreenOn : false);
			if (keyguardOff != keyguardDisabled) {
				setKeyguardDisabled(keyguardOff);
			}
			// screenOption is a timeout in seconds, and -1 means restore. The system value is
			// saved once, on the first override, so it can be put back. Example: 30 writes 30000
			// ms.
			int screenTimeout = (recentlyPaused ? pl.screenOption : -1);
			if (screenTimeout != screenTimeoutSetting) {
				if (screenTimeout >= 0) {
					if (savedScreenTimeout < 0) {
						// If the setting cannot be read, screenTimeout itself is the default that
						// gets saved.
						savedScreenTimeout = Settings.System.getInt(getContentResolver(), 
								Settings.System.SCREEN_OFF_TIMEOUT, screenTimeout);
					}
					Settings.System.putInt(getContentResolver(), 
							Settings.System.SCREEN_OFF_TIMEOUT, screenTimeout * 1000);
				} else if (savedScreenTimeout >= 0) {
					Settings.System.putInt(getContentResolver(), 
							Settings.System.SCREEN_OFF_TIMEOUT, savedScreenTimeout);
				}
				// Recorded even when nothing was written, so a repeat of the same value is
				// skipped.
				screenTimeoutSetting = screenTimeout;
			}
			if (resumePending && pl.playerState == 2) {
				MyTunesApp.getPlayer().pause();
			}
		}
	}
	
	/**
	 * Example: position 0 in a 5-item queue is stored as 1 of 5; a null state zeroes all three.
	 * Each call ends with a widget refresh.
	 */
	private void updateQueueInfo(PlayQueue state) 
	{
		if (state != null) {
			queuePosition = state.position + 1;
			queueSize = state.items.size();
			repeatMode = state.repeatMode;
		} else {
			queuePosition = 0;
			queueSize = 0;
			repeatMode = 0;
		}
		updateWidget();
	}
	
	/**
	 * 1 takes a dim lock and any larger value a bright one, both waking the screen, and taking one
	 * releases the other; 0 or below releases the lock taken last.
	 */
	private void setDimMode(int which)
	{
		if (which > 0) {
			if (which == 1) {
				dimWakeLock = Utils.acquireWakeLock(dimWakeLock, 
						PowerManager.SCREEN_DIM_WAKE_LOCK 
						| PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyTunesDim");
				Utils.releaseWakeLock(brightWakeLock);
				wakeLock = dimWakeLock;
			} else {
				brightWakeLock = Utils.acquireWakeLock(brightWakeLock, 
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK 
						| PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyTunesBright");
				Utils.releaseWakeLock(dimWakeLock);
				wakeLock = brightWakeLock;
			}
		} else {
			Utils.releaseWakeLock(wakeLock);
		}
		// Stored so onResult can compare before calling again.
		MyTunesApp.requestCode.set(which);
	}

	
	private void setKeyguardDisabled(boolean val)
	{
		if (val) {
			// The lock returned by Utils.disableKeyguard is kept so the false branch re-enables
			// the same one.
			keyguardLock = Utils.disableKeyguard(keyguardLock, "MyTunesKeyguard");
			// Where the keyguard still shows, the lock screen view stands above it until unlock.
			if (((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode())
				startActivity(new Intent(this, LockScreenView.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else {
			Utils.reenableKeyguard(keyguardLock);
		}
		keyguardDisabled = val;
	}
	
	/**
	 * The battery plugged extra is 0 on battery and non-zero for any power source, so any source
	 * counts; a null intent or missing extras give false.
	 */
	static boolean isPluggedIn(Intent intent) 
	{
		boolean plugged = false;
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null && bundle.getInt("plugged", 0) > 0) plugged = true;
		}
		return plugged;
	}
	
	/**
	 * The headset state extra is 1 when plugged; a null intent or missing extras give false.
	 */
	static boolean isHeadsetPlugged(Intent intent) 
	{
		boolean plugged = false;
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null && bundle.getInt("state", 0) > 0) plugged = true;
		}
		return plugged;
	}
	
	/**
	 * Maps status 2 to playing, 3 to paused, 5 to error and anything else to stopped; without a
	 * client it does nothing.
	 */
	private void setRemotePlaybackState(int status)
	{
		if (remoteClient != null) {
			int state = RemoteControlClient.PLAYSTATE_STOPPED;
			switch (status) {
			case 2:
				state = RemoteControlClient.PLAYSTATE_PLAYING;
				break;
			case 3:
				state = RemoteControlClient.PLAYSTATE_PAUSED;
				break;
			case 5:
				state = RemoteControlClient.PLAYSTATE_ERROR;
				break;
			}
			remoteClient.setPlaybackState(state);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateRemoteClient()
	{
		// The client is built at most once, wired to a media button broadcast aimed at
		// mediaButtonReceiver, and offered previous, rewind, play/pause, fast-forward and next
		// keys.
		if (MyTunesApp.hasApi14 && PlayerSettings.useRemoteControl) {
			if (remoteClient == null) {
				if (MyTunesApp.hasApi14 && PlayerSettings.useRemoteControl) {
					if (remoteClient == null) {
						Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
						intent.setComponent(mediaButtonReceiver);
						PendingIntent mediaIntent = 
								PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
						remoteClient = new RemoteControlClient(mediaIntent);

						getAudioManager().registerRemoteControlClient(remoteClient);
						remoteClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS 
								| RemoteControlClient.FLAG_KEY_MEDIA_REWIND 
								| RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
								| RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD
								| RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
					}
				}
			}
			// Text metadata is sent now; ArtworkLoader gets this service as callback and onError
			// attaches the bitmap. The size is screen width capped at 540, so a 720-wide screen
			// asks for 540 by 540.
			if (currentSong != null) {
				if (artwork == null) {
					artwork = BitmapFactory.decodeResource(getResources(), R.drawable.playing);
				}
				remoteClient.editMetadata(false)
						.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, currentSong.getArtist())
						.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, currentSong.getAlbum())
						.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentSong.getTitle())
						.apply();
				int artSize = Math.min(MyTunesApp.screenWidth, 540);
				ArtworkLoader.loadArtwork(currentSong, this, artSize, artSize);
			}
		}
	}

	@Override
	public final void onError(String src, Object result, Exception ex) 	
	{
		if (src.equals("load_artwork") && ex == null && result != null) {
			ArtworkItem item = (ArtworkItem) result;
			// Skipped if the client was dropped or no bitmap was loaded.
			if (remoteClient != null && item.bitmap != null) {
				remoteClient.editMetadata(false)
						.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, item.bitmap)
						.apply();
			}
		}
	}
	
	@Override
	public final void onFocusGained() 
	{
		focusState = 2;
	}


	/**
	 * 1 when the loss is marked controlled, else 0; either way the next showNotification requests
	 * focus again.
	 */
	@Override
	public final void onFocusLost(boolean controlled) 
	{
		focusState = (controlled ? 1 : 0);
	}
	
}

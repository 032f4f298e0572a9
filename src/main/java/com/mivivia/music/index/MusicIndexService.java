/*
 * Background service that runs one index rebuild at a time and reports its progress. onStart
 * queues a RebuildIndexTask with the service acting as both progress host and error callback, then
 * builds an ongoing notification and takes a partial wake lock. The host methods count steps per
 * phase and push them to the indexer controller and the notification. onError is the completion
 * path for both the rebuild and the cleanup that follows it: it reports the outcome, releases the
 * wake lock, starts cleanup once, and stops the service when neither job is running.
 */
package com.mivivia.music.index;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.PowerManager;

import com.mivivia.android.util.AsyncAction;
import com.mivivia.android.util.BaseService;
import com.mivivia.android.util.ErrorCallback;
import com.mivivia.android.util.Utils;
import com.mivivia.mytunes.BrowserView;
import com.mivivia.mytunes.IndexingCallback;
import com.mivivia.mytunes.MusicIndexController;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
import com.mivivia.music.library.MediaStoreUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class MusicIndexService extends BaseService implements ErrorCallback {
	public MusicIndexService(){}
	
	private IndexActions tasks = null;
	private MediaStoreUtil library = null;
	/**
	 * True from the start of a rebuild until its completion reaches onError.
	 */
	private AtomicBoolean indexing = new AtomicBoolean(false);
	/**
	 * True while a cleanup job is running; onStart marks the index store busy if a new rebuild
	 * begins meanwhile.
	 */
	private AtomicBoolean cleaning = new AtomicBoolean(false);

	private int totalCount = 0;
	private int doneCount = 0;
	private int mode = 0;
	private int operation = 1;

	private Notification notification = null;
	private NotificationManager notificationManager = null;
	private PendingIntent contentIntent = null;
	
	private String title = null;
	private String statusText = null;	
	private PowerManager.WakeLock wakeLock = null;

	public void onCreate() {
		super.onCreate();
		tasks = new IndexActions();
		library = new MediaStoreUtil(this);
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A null intent, or a start while a rebuild is running, is ignored.
		if (intent != null && !indexing.get()) {
			indexing.set(true);
			this.operation = intent.getIntExtra("MusicIndexService_IndexingOperation", 1);
			MusicIndexController mediaScanner = MyTunesApp.getIndexer();
			mediaScanner.setRebuildRunning(true, this.operation);

			this.totalCount = 0;
			this.doneCount = 0;
			
			if (cleaning.get()) {
				MyTunesApp.getIndexStore().busy.set(true);
			}
			new AsyncAction(this, this).executeWithPriority("rebuild_index", 
				new RebuildIndexTask(tasks, this, library, this.operation),
				(this != null) ? getResourceString(R.string.waiting) : null, 
				(this != null) ? getResourceString((operation == 2) ? R.string.updating_index : R.string.rebuilding_index) : null, 
				true, 1);
			// The notification is created only after the task is queued; updateNotification does
			// nothing until it exists.
			String title = getString((this.operation == 2) ? R.string.updating_index : R.string.rebuilding_index);

			Intent notificationIntent = new Intent(this, BrowserView.class);
			notificationIntent.putExtra("initial_display", "index_build");
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			
			this.contentIntent = contentIntent;
			this.title = title;
			this.updateStatusText();

			this.notification = new Notification(R.drawable.scan_notify, title, System.currentTimeMillis());
			this.notification.flags |= Notification.FLAG_ONGOING_EVENT;
			this.notification.flags |= Notification.FLAG_NO_CLEAR;

			this.wakeLock = Utils.acquireWakeLock(this.wakeLock, PowerManager.PARTIAL_WAKE_LOCK, "MusicIndexService");
		}
	}

	private void updateStatusText() {
		// Mode comes from setPhase: phase 2 shows the folder status text and every other phase
		// shows the library text.
		switch (this.mode) {
		case 2:
			this.statusText = getString(R.string.index_rebuild_folder_status);
			break;
		default:
			this.statusText = getString(R.string.index_rebuild_library_status);
			break;
		}
	}
	
	private void updateNotification() {
		if (this.notification != null) {
			String text = this.statusText;
		    // For a status text such as "{current} of {max}", doneCount 30 and totalCount 200 give
		    // "30 of 200".
		    text = text.replace("{current}", Integer.toString(this.doneCount));
		    text = text.replace("{max}", Integer.toString(this.totalCount));
			this.notification.setLatestEventInfo(this, this.title, text, this.contentIntent);
			getNotificationManager().notify(1, this.notification);
		}
	}
	
	private NotificationManager getNotificationManager() {
		if (this.notificationManager == null) {
			this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		}
		return this.notificationManager;
	}
	
	public final void stepProgress() {
		// With totalCount 23, the controller is told at 5, 10, 15, 20 and 23, and the notification
		// is refreshed at 10, 20 and 23.
		this.doneCount++;
		if (this.doneCount % 5 == 0 || this.doneCount == this.totalCount) {
			MyTunesApp.getIndexer().notifyProgress(mode, this.doneCount, this.totalCount);
		}
		if ((this.doneCount % 10 == 0) || (this.doneCount == this.totalCount)) {
			updateNotification();
		}
	}
	
	public final void setProgressMax(int pos) {
		this.totalCount = pos;
		MyTunesApp.getIndexer().notifyProgress(mode, this.doneCount, this.totalCount);
		// A maximum of 0 still reaches the controller but leaves the notification unchanged.
		if (pos > 0) {
			updateNotification();
		}
	}
	
	/**
	 * Starting a phase resets both counters, so each phase counts from zero.
	 */
	public final void setPhase(int index) {
		this.mode = index;
		this.doneCount = 0;
		this.totalCount = 0;
		MyTunesApp.getIndexer().notifyProgress(mode, 0, 0);
		
		updateStatusText();
		updateNotification();
	}
	
	public final boolean isCancelRequested() {
		MusicIndexController mediaScanner = MyTunesApp.getIndexer();
		boolean cancelled;
		// The controller's cancel flag wins; otherwise an active listener that reports itself
		// finished also counts as a cancel request.
		if (mediaScanner.cancelRequested.get()) {
			cancelled = true;
		} else {
			IndexingCallback listener = (IndexingCallback)mediaScanner.listener.get();
			cancelled = (listener != null && listener.isActive()) ? listener.isFinished() : false;
		}
		return cancelled;
	}

	public final void onError(String action, Object data, Exception e) {
		if (e != null) {
	        String msg = "Action '" + action + "' returned an error.";
		}
		// Clears all notification state so a later onStart builds fresh objects.
		if (action.equals("rebuild_index")) {
			getNotificationManager().cancel(1);
			this.notificationManager = null;
			this.notification = null;
			this.contentIntent = null;
			this.title = null;
			this.statusText = null;

			Utils.releaseWakeLock(this.wakeLock);
			
			// An exception or a negative Integer counts as failure; a non-negative result is
			// reported as success.
			boolean error = e != null || ((data != null) && ((Integer)data).intValue() < 0);
			// Both outcomes are passed to an active listener's callback as the
			// IndexRebuildComplete action, with false for failure and true for success.
			if (error) {
				MusicIndexController mediaScanner = MyTunesApp.getIndexer();
				IndexingCallback listener = (IndexingCallback)mediaScanner.listener.get();
				if (listener != null && listener.isActive()) {
					ErrorCallback callback = (ErrorCallback)mediaScanner.callback.get();
					if (callback != null) {
						callback.onError("IndexRebuildComplete", false, null);
					}
				}
			} else {
				MusicIndexController mediaScanner = MyTunesApp.getIndexer();
				IndexingCallback listener = (IndexingCallback)mediaScanner.listener.get();
				if (listener != null && listener.isActive()) {
					ErrorCallback callback = (ErrorCallback)mediaScanner.callback.get();
					if (callback != null) {
						callback.onError("IndexRebuildComplete", true, null);
					}
				}
			}
			// Cleanup is started only if one is not already running.
			if (!this.cleaning.get()) {
				this.cleaning.set(true);
				new AsyncAction(this, this).execute("cleanup_index", new IndexCleanupTask(tasks, library));
			}
			MyTunesApp.getIndexer().setRebuildRunning(false, -1);
			this.indexing.set(false);
		} else if (action.equals("cleanup_index")) {
			cleaning.set(false);
		}
		// Reached after either job completes, and stops the service only when both are idle.
		if (!indexing.get() && !cleaning.get()) {
			stopSelf();
		}
	}
}

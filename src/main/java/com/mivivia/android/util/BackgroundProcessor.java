/*
 * Runs posted Runnables on one lazily started HandlerThread with the configured name and priority.
 * The first post or postDelayed creates the thread and its Handler, and stop quits the looper,
 * which drops queued work. A later post starts a fresh thread.
 */
package com.mivivia.android.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

public class BackgroundProcessor {

	private String name = "BackgroundProcessor";
	private int priority = Process.THREAD_PRIORITY_DEFAULT;
	private HandlerThread thread = null;
	private Handler handler = null;
	private boolean running = false;
	
	
	public BackgroundProcessor() {
		
	}

	
	public BackgroundProcessor(String name, int priority) {
		this.name = name;
		this.priority = priority;
	}
	
	
	@Override
	protected void finalize() throws Throwable {
		// Quits the thread if the object is collected while still running.
		stop();
		super.finalize();
	}
	
	
	private void startThread() {
		thread = new HandlerThread(name, priority);
		thread.start();
		handler = new Handler(thread.getLooper());
		running = true;
	}
	
	
	public final void stop() {
		if (thread != null) {
			thread.quit();
			handler = null;
			thread = null;
		}
		running = false;
	}
	

	public final void post(Runnable runnable) {
		// The running flag, not a null check, decides when a new thread is made, so stop must
		// reset it.
		if (!running) {
			startThread();
		}	
		handler.post(runnable);
	}
	

	public final void postDelayed(Runnable runnable, long delayMillis) {
		if (!running) {
			startThread();
		}
		handler.postDelayed(runnable, delayMillis);
	}
}

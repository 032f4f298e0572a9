package com.mivivia.android.util;

/**
 * Runnable holding one value and, when run, passing it to dispatchResult on the stored
 * AsyncAction.
 */
final class SuccessDispatcher implements Runnable {	
	final AsyncAction dispatcher;
	private final Object value;
	
	SuccessDispatcher(AsyncAction dispatcher, Object value) {
		this.dispatcher = dispatcher;
		this.value = value;
	}
	
	@Override
	public final void run() {
		dispatcher.dispatchResult(value);
	}
}

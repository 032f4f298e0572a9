package com.mivivia.android.util;

/**
 * Runnable that hands a result or error to task.owner through AsyncAction.finishAction when run.
 */
final class ResultDispatcher implements Runnable {	
	final ActionTask task;
	private final Object result;
	private final Exception error;
	
	ResultDispatcher(ActionTask task, Object result, Exception error) {
		this.task = task;
		this.result = result;
		this.error = error;
	}
	
	@Override
	public final void run() {
		task.owner.finishAction(result, error);
	}
}

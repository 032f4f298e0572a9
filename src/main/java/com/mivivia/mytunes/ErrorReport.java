/*
 * Wraps error text in a Callable whose call() sends it through a new ErrorReporter and returns
 * that result.
 */
package com.mivivia.mytunes;

import java.util.concurrent.Callable;

/**
 * Sends an error report when called.
 */
 final class ErrorReport implements Callable
{
	private final String errorText;
	
	ErrorReport(String errorText){
		this.errorText = errorText;
	}
	
	@Override
	public final Object call() throws Exception {
		return (new ErrorReporter()).sendErrorReport(errorText);
	}
}

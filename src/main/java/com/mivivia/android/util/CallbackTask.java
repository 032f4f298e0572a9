package com.mivivia.android.util;

import java.util.concurrent.Callable;

/**
 * <p>{@link Callable} wrapper that allows setting a post-execution {@linkplain #setListener(AsyncAction) listener}.</p>
 * @see AsyncAction
 */
public abstract class CallbackTask implements Callable {
	
	/**
	 * The callback.
	 */
	protected AsyncAction listener = null;

	/**
	 * Set a callback object. Replaces any existing object.
	 * @param listener callback
	 */
	public final void setListener(AsyncAction listener)
	{
		this.listener = listener;
	}

	/**
	 * Call {@linkplain AsyncAction#deliverResult(Object)} iff {@linkplain #listener} != null
	 * @param result parameter
	 */
	protected final void deliverResult(Object result)
	{
		if (listener != null) {
			listener.deliverResult(result);
		}
	}
}

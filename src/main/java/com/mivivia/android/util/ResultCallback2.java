package com.mivivia.android.util;

public interface ResultCallback2 {

	public void onResult(final int actionId, final Object result);

}

package com.mivivia.android.util;

public interface ProgressListener {

	public void onProgress(final int progress);
}

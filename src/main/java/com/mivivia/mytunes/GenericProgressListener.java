package com.mivivia.mytunes;

public interface GenericProgressListener {

	public void onProgress(final boolean success);
}

package com.mivivia.android.util;

import java.io.File;

import org.apache.http.HttpResponse;

/**
 * Lets a caller vet a response and choose where its body is saved.
 */
public interface DownloadHandler {

	public boolean accept(final HttpResponse response);
	public File getOutputFile();	
	
}

/*
 * Download filter for artwork: it hands back a fixed output file and accepts an HTTP response only
 * when it is JPEG or PNG and does not declare too small a size.
 */
package com.mivivia.music.util;

import java.io.File;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import com.mivivia.android.util.DownloadHandler;

final class ImageDownloadHandler implements DownloadHandler {
    private File file = null;
    final ArtworkProvider owner;

	public ImageDownloadHandler(final ArtworkProvider owner, final File outputFile) {
        this.owner = owner;
		file = outputFile;
	}

	@Override
	public final File getOutputFile() {
		return file;
	}

	@Override
	public final boolean accept(final HttpResponse response) {
		boolean result = false;
		Header typeHeader = response.getFirstHeader("Content-Type");
		if (typeHeader != null) {
			String contentType = typeHeader.getValue().trim().toLowerCase();
			if (contentType.startsWith("image/jpeg") || contentType.startsWith("image/png")) {
				Header sizeHeader = response.getFirstHeader("Content-Length");
				if (sizeHeader == null) {
					result = true;
				} else {
					// Compares the number of characters in Content-Length, not its value, so
					// "1024" passes and "512" is rejected; a response with no Content-Length at
					// all is accepted above.
					if (sizeHeader.getValue().trim().toLowerCase().length() >= 4)
						result = true;
				}
			}
		}
		return result;
	}
	
}

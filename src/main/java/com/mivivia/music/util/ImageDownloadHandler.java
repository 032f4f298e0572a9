package com.mivivia.music.util;

import java.io.File;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import com.mivivia.android.util.DownloadHandler;

/**
 * Accepts a download only if the server reports a JPEG or PNG body. Small bodies are turned away
 * by the length of the Content-Length text.
 */
final class ImageDownloadHandler implements DownloadHandler {
    private File file = null;
    final ArtworkProvider owner;

	public ImageDownloadHandler(final ArtworkProvider owner0, final File output_file) {
        owner = owner0;
		file = output_file;
	}

	@Override
	public final File getOutputFile() {
		return file;
	}

	@Override
	public final boolean accept(final HttpResponse response) {
		boolean result = false;
		Header h_type = response.getFirstHeader("Content-Type");
		if (h_type != null) {
			String content_type = h_type.getValue().trim().toLowerCase();
			if (content_type.startsWith("image/jpeg") || content_type.startsWith("image/png")) {
				Header h_size = response.getFirstHeader("Content-Length");
				if (h_size == null) {
					result = true;
				} else {
					// This counts digits, not bytes. "1000" has 4 digits and passes; "999" has 3
					// and fails. A missing header is accepted.
					if (h_size.getValue().trim().toLowerCase().length() >= 4)
						result = true;
				}
			}
		}
		return result;
	}
	
}

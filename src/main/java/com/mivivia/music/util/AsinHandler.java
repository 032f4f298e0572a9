/*
 * Keeps the text found at metadata.release.asin and returns it as the parse result; the last match
 * wins, and the result is null if there is none.
 */
package com.mivivia.music.util;

import com.mivivia.android.util.ParserCallbackAdapter;

final class AsinHandler extends ParserCallbackAdapter {
	public String asin = null;
	
	@Override
	public final void onText(String path, String value) {
		if (path.equalsIgnoreCase("metadata.release.asin")) {
			asin = value;
		} 
	}
	
	@Override
	public final String getResult() {
		return asin;
	}
}

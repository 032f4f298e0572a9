package com.mivivia.view.player;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * This filter class only allows letters, digits and the
 * characters " _-$#" for the preset name.
 */
final class PresetNameFilter implements InputFilter {
		
	@Override
	public CharSequence filter(CharSequence source, int start, int end, 
		Spanned dest, int dstart, int dend) {
		
		// One disallowed character rejects the whole inserted chunk, so pasting "Rock/Pop" inserts
		// nothing. Returning null keeps the input as typed.
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if (!Character.isLetterOrDigit(c) &&
				!" _-$#".contains("" + c)) {
				// Rejecting "/" keeps the file name built by fileName free of path separators.
				return "";
			}
		}
		
		return null;
		
	} // End filter

	/**
	 * Initializes the filter. All that is needed
	 * is to pass the view this filter is part of.
	 * @param view The view this filter is part of.
	 */
	PresetNameFilter(EqualizerView view) {
		this.view = view;
	} // End constructor
	
	/** The view this filter class is part of */
	final EqualizerView view;

} // End PresetNameFilter

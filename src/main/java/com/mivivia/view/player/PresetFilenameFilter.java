package com.mivivia.view.player;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The filename filter for equalizer preset files.
 */
final class PresetFilenameFilter implements FilenameFilter {

	private String extension = ".meq";
	
	public PresetFilenameFilter(boolean sequence) {
		
		// Filters the list depending on the operation mode.
		this.extension = sequence ? ".seq" : ".meq";
		
	} // End constuctor
	
	@Override
	public boolean accept(File dir, String filename) {
		// The mode picks .seq or .meq files, and "eq_$$MyTunes" files are left out so only named
		// presets are listed.
		return filename.startsWith("eq_") && filename.endsWith(extension) && 
			!filename.contains("$$MyTunes");
	} // End accept

} // End PresetFilenameFilter

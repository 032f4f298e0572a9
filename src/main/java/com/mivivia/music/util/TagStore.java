package com.mivivia.music.util;

/** 
 * Interface implemented by utility classes for reading and writing tag information to files.
 */
public interface TagStore {
	/** 
	 * Reads tag information from the specified file.
	 * 
	 * @param path the absolute path of the file
	 * @return the tag information
	 */
	public TagInfo readTag(String path);
	
	/** 
	 * Writes tag information to disk.
	 * 
	 * @param path the absolute path of the file
	 * @param track the tag information
	 * @return true if operation succeeded
	 */
	public boolean writeTag(String path, TagInfo track);
}

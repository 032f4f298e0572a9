/*
 * Listing options; the byte constructor turns file entries off so only directories are listed.
 */
package com.mivivia.filebrowser;

public final class BrowseOptions
{
	boolean showFiles = true;
	
	public BrowseOptions( byte x ){ showFiles = false; }
	
	public BrowseOptions(){  }
}
